package kd.bos.util;

/**
 * Stand-in for the host platform's string helpers.
 */
public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(Object text) {
        return text == null || text.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object text) {
        return !isBlank(text);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Whether the text is missing or is the word null (a value written out from nothing). */
    public static boolean isNull(String text) {
        return text == null || "null".equalsIgnoreCase(text.trim());
    }

    /** A mainland mobile number: 11 digits starting with 1. */
    public static boolean isPhoneNumberValid(String text) {
        return text != null && text.matches("1\\d{10}");
    }

    /** An e-mail address: a name, "@", and a domain with a dot. */
    public static boolean isEmail(String text) {
        return text != null && text.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }
}
