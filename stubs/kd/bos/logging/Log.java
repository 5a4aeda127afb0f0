package kd.bos.logging;

/**
 * Stand-in for the host platform's logger.
 */
public interface Log {

    void info(String message);

    void warn(String message);

    void error(String message);

    void error(String message, Throwable e);

    void error(Throwable e);

    /** The message with each "{}" in turn replaced by the next argument. */
    default void info(String format, Object... args) {
        String message = format;
        for (Object arg : args) {
            message = message.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
        }
        info(message);
    }
}
