/*
 * Static logger with one process-wide level. A message passes only if its priority is at least
 * that level, and priority 7 is also dropped whenever the level is above 3. Priorities 1 to 6 go
 * to LogSink with an AIHF- or AIN- tag prefix, priority 7 is printed as a box by BoxLog, and
 * wtfText skips the filter by calling android.util.Log directly.
 */
package com.quavador.log;

import android.util.Log;

import com.quavador.aios.BusClient;

public class AILog extends LogBase {
    /**
     * The default of 1 lets every priority through.
     */
    private static int level = 1;

    public static void setLevel(int level) {
        // Values above 5 are refused with an error line. Any other value, including 0 or a
        // negative, is stored and copied to BusClient.logLevel.
        if (AILog.level != level) {
            if(level > 5){
                emit(5, "AILog", "Set log level failed . wrong log level");
                return;
            }
            warnText("AILog", "log.level " + AILog.level + "->" + level);
            AILog.level = level;
            BusClient.logLevel = level;
        }
    }

    /**
     * The only public method on the HF path, which tags lines AIHF- instead of AIN-.
     */
    public static void traceText(String tag, String msg) {
        if (msg != null) {
            logWith(1, tag, msg);
        }
    }

    private synchronized static void logWith(int priority, String tag, String msg) {
        logMessage(priority, tag, msg, true);
    }

    private synchronized static void logMessage(int priority, String tag, String msg, boolean hf) {
        // Example: at level 3, infoText (2) is dropped while debugText (3) and fatalText (7) pass;
        // at level 4, fatalText is dropped here even though 7 is above 4.
        if (priority == 7 && level > 3) {
            return;
        }

        if (level > priority) {
            return;
        }

        if (msg == null) {
            msg = "(null)";
        }

        // at level 1 every line is prefixed with a timestamp in seconds
        String line;
        if (level == 1) {
            // nanoTime divided by one billion gives float seconds from an arbitrary origin.
            line = (System.nanoTime() / 1000000000f) + "\t" + msg;
        } else {
            line = "\t" + msg;
        }

        switch (priority) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                LogSink.write(priority, "AI" + (hf ? "HF-" : "N-") + tag, line);
                break;
            case 7:
                if (level == 1) {
                    BoxLog.printBox("AIHF-" + tag, (System.nanoTime() / 1000000000f) + "\t" + msg, "");
                } else {
                    BoxLog.printBox("AIHF-" + tag, msg, "");
                }
                break;
        }
    }

    public static void verboseText(String tag, String msg) {
        if (msg != null) {
            emit(1, tag, msg);
        }
    }

    public static void verboseObject(Object msg) {
        if (msg != null) {
            emit(2, "", msg.toString());
        }
    }

    public static void infoText(String tag, String msg) {
        if (msg != null) {
            emit(2, tag, msg);
        }
    }

    public static void debugText(String tag, String msg) {
        if (msg != null) {
            emit(3, tag, msg);
        }
    }

    public static void warnText(String tag, String msg) {
        if (msg != null) {
            emit(4, tag, msg);
        }
    }

    public static void errorText(String tag, String msg) {
        if (msg != null) {
            emit(5, tag, msg);
        }
    }

    public static void wtfText(String tag, String msg) {
        if (msg != null) {
            Log.wtf(tag, msg);
        }
    }

    public static void fatalText(String tag, String msg) {
        emit(7, tag, msg);
    }

    public static void errorWithStack(String tag, String msg, Throwable tr) {
        if (msg != null) {
            emit(5, tag, msg + "\n" + Log.getStackTraceString(tr));
        }
    }

    public static void debugObject(Object msg) {
        if (msg != null) {
            emit(3, "", msg.toString());
        }
    }

    public static void warnObject(String tag, Object msg) {
        if (msg != null) {
            emit(4, tag, msg.toString());
        }
    }

    public static void errorObject(Object msg) {
        if (msg != null) {
            emit(5, "", msg.toString());
        }
    }

    public static void fatalMessage(String msg) {
        emit(7, "", msg);
    }

    private synchronized static void emit(int priority, String tag, String msg) {
        logMessage(priority, tag, msg, false);
    }

    /**
     * Each array is decoded with the platform default charset and appended on its own line. For
     * example, two arrays give msg, an args[0] line and an args[1] line, all emitted at debug
     * priority 3.
     */
    public static void dumpBytes(String tag, String msg, byte[]... args) {
        for (int i = 0; i < args.length; i++) {
            msg += "\nargs["+i+"]: " + new String(args[i]);
        }
        emit(3, tag, msg);
    }
}
