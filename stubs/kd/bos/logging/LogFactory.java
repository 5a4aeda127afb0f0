package kd.bos.logging;

/**
 * Stand-in for the host platform's log factory: lines go to standard error.
 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getSimpleName());
    }

    /** A log under the name (a plug-in may name its log by its class's full name). */
    public static Log getLog(String name) {
        return new Log() {
            public void info(String message) {
                System.err.println("INFO  " + name + ": " + message);
            }

            public void warn(String message) {
                System.err.println("WARN  " + name + ": " + message);
            }

            public void error(String message) {
                System.err.println("ERROR " + name + ": " + message);
            }

            public void error(String message, Throwable e) {
                error(message + ": " + e);
            }

            public void error(Throwable e) {
                error(String.valueOf(e));
            }
        };
    }
}
