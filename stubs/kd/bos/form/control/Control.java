package kd.bos.form.control;

/**
 * Stand-in for the host platform's form control: a control of a form, by its key.
 */
public class Control {

    private final String key;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
