package com.quavador.aios;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app with the stand-ins of stubs/ and keeps it running, logcat on stdout:
 * mvn -B test -Dtest=AppStart -Dstart.seconds=60
 */
@RunWith(AiosTestRunner.class)
public class AppStart {

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        AiosHost.startDaemonService();
        AiosHost.runFor(Long.getLong("start.seconds", 60) * 1000);
        AiosHost.shutdown();
    }
}
