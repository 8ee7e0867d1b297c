// Stand-in for the platform's kd.bos.logging.Log: writes to stderr at or above the level named by the system property stubs.log (off|error|warn|info|debug; off when unset).
package kd.bos.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {
    static final int OFF = 0, ERROR = 1, WARN = 2, INFO = 3, DEBUG = 4;

    private final String name;

    public Log() {
        this("");
    }

    Log(String name) {
        this.name = name;
    }

    public void debug(String message) {
        write(DEBUG, message, (Object[]) null);
    }

    /** Logs an exception or a message. */
    public Object error(Object messageOrThrowable) {
        if (messageOrThrowable instanceof Throwable) {
            Throwable t = (Throwable) messageOrThrowable;
            write(ERROR, String.valueOf(t.getMessage()), t);
        } else {
            write(ERROR, String.valueOf(messageOrThrowable), (Object[]) null);
        }
        return null;
    }

    public void error(String message, Object throwableOrArg) {
        write(ERROR, message, throwableOrArg);
    }

    public void info(String message) {
        write(INFO, message, (Object[]) null);
    }

    public void info(String message, Object arg) {
        write(INFO, message, arg);
    }

    public void info(String message, Object arg1, Object arg2) {
        write(INFO, message, arg1, arg2);
    }

    public void info(String message, String arg1, Long arg2, java.util.Set<Long> arg3, String arg4) {
        write(INFO, message, arg1, arg2, arg3, arg4);
    }

    public void warn(String message) {
        write(WARN, message, (Object[]) null);
    }

    static int level() {
        String value = System.getProperty("stubs.log", "off").trim().toLowerCase();
        switch (value) {
            case "debug": return DEBUG;
            case "info": return INFO;
            case "warn": return WARN;
            case "error": return ERROR;
            default: return OFF;
        }
    }

    private void write(int level, String message, Object... args) {
        // With stubs.log unset this returns at once for every level, so nothing is written; the
        // platform logger writes according to its own logging configuration and ignores this
        // property.
        if (level > level()) {
            return;
        }
        Throwable thrown = null;
        StringBuilder text = new StringBuilder();
        String pattern = message == null ? "null" : message;
        int argIndex = 0;
        int from = 0;
        int at;
        while (args != null && argIndex < args.length && (at = pattern.indexOf("{}", from)) >= 0) {
            text.append(pattern, from, at).append(args[argIndex++]);
            from = at + 2;
        }
        text.append(pattern.substring(from));
        if (args != null) {
            for (; argIndex < args.length; argIndex++) {
                if (args[argIndex] instanceof Throwable && argIndex == args.length - 1) {
                    thrown = (Throwable) args[argIndex];
                } else {
                    text.append(' ').append(args[argIndex]);
                }
            }
        }
        String levelName = level == ERROR ? "ERROR" : level == WARN ? "WARN" : level == INFO ? "INFO" : "DEBUG";
        PrintStream err = System.err;
        synchronized (err) {
            err.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + levelName + " [" + name + "] " + text);
            if (thrown != null) {
                thrown.printStackTrace(err);
            }
        }
    }
}
