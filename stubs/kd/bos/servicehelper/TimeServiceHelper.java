package kd.bos.servicehelper;

import java.util.Calendar;
import java.util.Date;

/**
 * Stand-in for the host platform's time service: the server's clock.
 */
public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }

    public static Date today() {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTime();
    }
}
