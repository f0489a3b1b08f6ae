/*
 * Bugly crash callback that logs each report's message and, for ANR reports only, starts a thread
 * that ends the process.
 */
package com.quavador.aios;

import com.quavador.log.AILog;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Map;

class CrashCallback extends CrashReport.CrashHandleCallback {
    final AIOSApplication application;

    CrashCallback(AIOSApplication application) {
        this.application = application;
    }

    @Override
    public synchronized Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
        AILog.infoText("AIOSApplication",errorMessage);
        if (crashType == CRASHTYPE_ANR) {
            // exits the process after a short pause
            Thread thread = new Thread(new ExitRunnable(this), "AiosSystemExitThread");
            thread.start();
        }
        // ExitRunnable sleeps 100 ms first, which leaves this call time to return the base class
        // result to Bugly.
        return super.onCrashHandleStart(crashType, errorType, errorMessage, errorStack);
    }
}
