package kd.bos.form;

/**
 * Stand-in for the host platform's cache of form metadata: a form's configuration by its id.
 */
public class FormMetadataCache {

    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(formId);
    }
}
