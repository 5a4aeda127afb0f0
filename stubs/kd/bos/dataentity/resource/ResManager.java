package kd.bos.dataentity.resource;

/**
 * Stand-in for the host platform's resource manager: the text itself, formatted with its
 * arguments when there are any.
 */
public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
