/*
 * Checks AILog through Robolectric's ShadowLog. App start writes an info line, and setLevel
 * decides which calls get written. A rejected level leaves the old level in place, and the level
 * in force shows in BusClient.logLevel. JSON text sent through fatalText is written as a boxed,
 * indented block under its own tag.
 */
package com.quavador.aios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.quavador.log.AILog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(AiosTestRunner.class)
public class LoggingTest {

    @After
    public void resetLevel() {
        // Sets the level back to 1 after each test, so the levels set here don't carry over.
        AILog.setLevel(1);
    }

    @Test
    public void appStartLogsThroughLogSink() {
        RuntimeEnvironment.getApplication();
        // The first line under the application's prefixed tag is an info line ending in the
        // developer-mode flag.
        assertEquals(Log.INFO, ShadowLog.getLogsForTag("AIN-AIOSApplication").get(0).type);
        assertTrue(ShadowLog.getLogsForTag("AIN-AIOSApplication").get(0).msg.endsWith("\tDEVELOPER_MODE:false"));
    }

    @Test
    public void levelFiltersAndBoxesJson() {
        AILog.setLevel(4);
        // Level 6 is rejected with an error line, so level 4 stays: info and debug are dropped,
        // warn and error pass, and the fatal JSON adds nothing under AIN-t.
        AILog.setLevel(6);
        AILog.infoText("t", "info");
        AILog.debugText("t", "debug");
        AILog.warnText("t", "warn");
        AILog.errorText("t", "error");
        AILog.fatalText("t", "{\"a\":1}");
        assertEquals(List.of("W\twarn", "E\terror"), lines("AIN-t"));
        assertTrue(lines("AIN-AILog").contains("E\tSet log level failed . wrong log level"));
        assertEquals(4, BusClient.logLevel);

        // At level 3, debug passes while info still does not; the fatal JSON goes to AIHF-t as
        // debug lines, pretty-printed with a four-space indent between a top and a bottom border
        // line.
        AILog.setLevel(3);
        AILog.infoText("t", "info");
        AILog.debugText("t", "debug");
        AILog.fatalText("t", "{\"a\":1}");
        assertEquals(List.of("W\twarn", "E\terror", "D\tdebug"), lines("AIN-t"));
        List<String> box = lines("AIHF-t");
        assertEquals(List.of("D║ ", "D║ {", "D║     \"a\": 1", "D║ }"), box.subList(1, 5));
        assertTrue(box.get(0).startsWith("D╔") && box.get(5).startsWith("D╚"));
    }

    /** Logcat lines of the tag as priority letter and message. */
    private static List<String> lines(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // The Android priority indexes the string: 3 gives D, 4 gives I, 5 gives W and 6 gives
            // E.
            lines.add("?VVDIWEA".charAt(item.type) + item.msg);
        }
        return lines;
    }
}
