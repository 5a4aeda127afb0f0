package kd.bos.form;

/**
 * Stand-in for the host platform's configuration of a form: the entity it shows (here the form's
 * own id, as forms and entities share their numbers in the data store).
 */
public class FormConfig {

    private final String entityTypeId;

    public FormConfig(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }
}
