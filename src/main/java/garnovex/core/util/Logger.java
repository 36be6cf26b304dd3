/*
 * Tags every line with one fixed tag and formats messages before handing them to android.util.Log;
 * each get call makes a new instance.
 */
package garnovex.core.util;

import android.util.Log;

/**
 * A tagged logger on android.util.Log. A message with arguments is a String.format pattern; one
 * without arguments is logged as it is.
 */
public final class Logger {
    public final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger get(String tag) {
        return new Logger(tag);
    }

    public boolean isTraceEnabled() {
        return Log.isLoggable(tag, Log.VERBOSE);
    }

    public boolean isInfoEnabled() {
        return Log.isLoggable(tag, Log.INFO);
    }

    public boolean isErrorEnabled() {
        return Log.isLoggable(tag, Log.ERROR);
    }

    public void trace(String format, Object... args) {
        // Does not check isTraceEnabled itself; callers can check first to skip building
        // arguments.
        Log.v(tag, format(format, args));
    }

    public void debug(String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public void info(String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    public void error(String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    private static String format(String format, Object... args) {
        // Without arguments a literal % is kept; with any, it must be written %% or String.format
        // throws.
        return args.length == 0 ? format : String.format(format, args);
    }
}
