package kd.scm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Dates to text and back in a given pattern ("yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", ...).
 */
public class DateUtil {

    public static String date2str(Date date, String pattern) {
        // Each call makes its own formatter, because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date string2date(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            // The text that would not parse becomes the exception's message.
            throw new IllegalArgumentException(text, e);
        }
    }

    /** The date that many months later (earlier when negative). */
    public static Date addMonth(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // When the target month is shorter, the day is clamped to its last day: the 31st plus one
        // month in a 30-day month gives the 30th.
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }
}
