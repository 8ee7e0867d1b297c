// Stand-in for the platform's kd.bos.dataentity.resource.ResManager: localized texts are the texts the code passes in (one language), with {0}/%s arguments applied.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;
import java.util.IllegalFormatException;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    private static final Pattern INDEXED = Pattern.compile("\\{\\d+}");

    public static LocaleString getLocaleString(String text, String resourceId, String projectId) {
        return new LocaleString(text);
    }

    /** Returns the text; when arguments are given they are applied as in {@link #loadResFormat}. */
    public static String loadKDString(String text, String resourceId, String projectId, Object... args) {
        return format(text, args);
    }

    public static String loadResFormat(String text, String resourceId, String projectId, Object... args) {
        return format(text, args);
    }

    static String format(String text, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        if (INDEXED.matcher(text).find()) {
            // MessageFormat treats a single quote as an escape; double it so texts keep their quotes.
            return new MessageFormat(text.replace("'", "''")).format(args);
        }
        if (text.indexOf('%') >= 0) {
            try {
                return String.format(text, args);
            } catch (IllegalFormatException e) {
                return text;
            }
        }
        return text;
    }
}
