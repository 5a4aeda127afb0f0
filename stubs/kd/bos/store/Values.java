package kd.bos.store;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Part of the host platform's stand-in: converts and compares field values the way the
 * platform's typed getters and its database do (a reference compares as its id, an unset number
 * as 0, "1" and true alike).
 */
public final class Values {

    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private Values() {
    }

    public static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    public static String toStringValue(Object value) {
        value = plain(value);
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat(DATE_FORMAT).format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    public static long toLong(Object value) {
        BigDecimal number = toBigDecimal(value);
        return number.longValue();
    }

    public static BigDecimal toBigDecimal(Object value) {
        value = plain(value);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    public static boolean toBoolean(Object value) {
        value = plain(value);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        String pattern = text.length() <= 10 ? "yyyy-MM-dd" : DATE_FORMAT;
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    private static boolean isNumeric(Object value) {
        if (value instanceof Number) {
            return true;
        }
        if (value instanceof String) {
            try {
                new BigDecimal(((String) value).trim());
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    /** Equality as the database sees it. */
    public static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            return other == null || "".equals(other.toString().trim())
                    || (isNumeric(other) && toBigDecimal(other).signum() == 0)
                    || Boolean.FALSE.equals(other);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return toBoolean(a) == toBoolean(b);
        }
        return compare(a, b) == 0;
    }

    /** Order as the database sees it: numbers by value, dates by time, the rest as text. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null && b == null) {
            return 0;
        }
        if ((a == null || isNumeric(a)) && (b == null || isNumeric(b))) {
            return toBigDecimal(a).compareTo(toBigDecimal(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = toDate(a);
            Date y = toDate(b);
            if (x == null || y == null) {
                return x == null ? (y == null ? 0 : -1) : 1;
            }
            return x.compareTo(y);
        }
        if (a == null || b == null) {
            return a == null ? -1 : 1;
        }
        return a.toString().compareTo(b.toString());
    }
}
