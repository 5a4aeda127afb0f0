package kd.bos.exception;

/**
 * Stand-in for the host platform's business exception: its message is shown to the user.
 */
public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
