/*
 * Small date and time helpers used for task timing and display. Durations come from
 * getMilliSecond, and getSecond truncates its result to whole seconds.
 */
package kd.macc.sca.algox.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.utils.DateUtils;

public class TimeUtils {

    public static String formatDate(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // A new SimpleDateFormat on each call keeps format instances from being shared between
        // threads.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 秒数转为“x小时x分x秒”显示，不足一小时不显示小时，不足一分钟只显示秒
     */
    public static String formatSecondToTime(long seconds) {
        // Example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds, and 65 gives only minutes
        // and seconds. 3600 still shows 0 minutes and 0 seconds after the hour.
        long hour = seconds / 3600;
        long minute = (seconds % 3600) / 60;
        long second = seconds % 60;
        StringBuilder time = new StringBuilder();
        if (hour > 0) {
            time.append(String.format(ResManager.loadKDString("%s小时", "TimeUtils_0", "macc-sca-algox"), hour));
        }
        if (hour > 0 || minute > 0) {
            time.append(String.format(ResManager.loadKDString("%s分", "TimeUtils_1", "macc-sca-algox"), minute));
        }
        time.append(String.format(ResManager.loadKDString("%s秒", "TimeUtils_2", "macc-sca-algox"), second));
        return time.toString();
    }

    public static Date getDayStartTime(Date date) {
        return DateUtils.getDayStartTime(date);
    }

    /**
     * 两个时间相差的秒数；任一时间为空时为 0
     */
    public static long getSecond(Date start, Date end) {
        // Division truncates, so 1999 ms gives 1 second; an end before the start gives a negative
        // value.
        return getMilliSecond(start, end) / 1000;
    }

    /**
     * 两个时间相差的毫秒数；任一时间为空时为 0
     */
    public static long getMilliSecond(Date start, Date end) {
        if (start == null || end == null) {
            return 0L;
        }
        return end.getTime() - start.getTime();
    }
}
