package kd.bos.form;

/**
 * Stand-in for the host platform's form view; operations run by the host have none.
 */
public interface IFormView {
}
