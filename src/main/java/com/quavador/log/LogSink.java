package com.quavador.log;

import android.util.Log;

/**
 * Writes to android.util.Log. Priorities are AILog's: 1 verbose, 2 info, 3 debug, 4 warn, 5 error,
 * 6 assert.
 */
public class LogSink extends LogBase {
    private static final int[] PRIORITIES = {Log.VERBOSE, Log.VERBOSE, Log.INFO, Log.DEBUG, Log.WARN, Log.ERROR, Log.ASSERT};

    public static void write(int priority, String tag, String msg) {
        Log.println(PRIORITIES[priority], tag, msg);
    }

    /**
     * Prints the top (true) or bottom (false) edge of the box whose lines start with "║ ".
     */
    protected static void setBoxed(String tag, boolean open) {
        Log.d(tag, (open ? "╔" : "╚") + "════════════════════════════════════════════════════════════");
    }
}
