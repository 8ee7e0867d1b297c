// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.utils.DateUtils (date helpers).
package kd.macc.cad.common.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /** 00:00:00.000 of the day of the date. */
    public static Date getDayStartTime(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** 23:59:59.999 of the day of the date. */
    public static Date getDayEndTime(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }

    /** The day before the date. */
    public static Date getLastDay(Date date) {
        return getLastSeveralDay(date, -1);
    }

    /** The date moved by the given number of days (negative: earlier). */
    public static Date getLastSeveralDay(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    public static Date getThisMonthFirstDay() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        return getDayStartTime(c.getTime());
    }

    public static Date getThisMonthEndDay() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return getDayStartTime(c.getTime());
    }

    /** Default effective date of allocation standards: 1900-01-01. */
    public static Date getDefaultEffectDate() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(1900, Calendar.JANUARY, 1);
        return c.getTime();
    }

    /** Default expiry date of allocation standards: 2999-12-31. */
    public static Date getDeFaultExpDate() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2999, Calendar.DECEMBER, 31);
        return c.getTime();
    }
}
