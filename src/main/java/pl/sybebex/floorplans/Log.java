/*
 * A static-only wrapper over android.util.Log. Each method checks its own fixed priority through
 * loggable and, if that passes, forwards the tag, message and throwable unchanged. The private
 * constructor keeps the class from being instantiated.
 */
package pl.sybebex.floorplans;

/**
 * Forwards to android.util.Log only messages at or above Configuration.LOG_LEVEL.
 */
public final class Log {

    private Log() {
    }

    /**
     * Android's priorities rise from VERBOSE to ERROR, so a LOG_LEVEL of WARN, for example, lets
     * only w and e through, and a level above ERROR silences everything.
     */
    private static boolean loggable(int priority) {
        return priority >= Configuration.LOG_LEVEL;
    }

    public static void v(String tag, String msg) {
        if (loggable(android.util.Log.VERBOSE)) android.util.Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (loggable(android.util.Log.DEBUG)) android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (loggable(android.util.Log.INFO)) android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (loggable(android.util.Log.WARN)) android.util.Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (loggable(android.util.Log.WARN)) android.util.Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        if (loggable(android.util.Log.ERROR)) android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (loggable(android.util.Log.ERROR)) android.util.Log.e(tag, msg, tr);
    }
}
