package kd.bos.logging;

/**
 * Stand-in for the host platform's business log: lines go to standard error.
 */
public class BizLog {

    public static void log(String message) {
        System.err.println("BIZLOG " + message);
    }
}
