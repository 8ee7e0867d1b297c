// Stand-in for the platform's kd.bos.login.utils.DateUtils: formats a date with the pattern given first among the arguments (yyyy-MM-dd when none).
package kd.bos.login.utils;

import java.text.SimpleDateFormat;

public class DateUtils {
    public static String formatDate(java.util.Date date, Object[] args) {
        if (date == null) {
            return null;
        }
        String pattern = args != null && args.length > 0 && args[0] != null ? String.valueOf(args[0]) : "yyyy-MM-dd";
        return new SimpleDateFormat(pattern).format(date);
    }
}
