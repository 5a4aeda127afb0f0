package kd.bos.form.control;

/**
 * Stand-in for the host platform's form control: a control of a form (the form finds it by its key).
 */
public class Control {
}
