/*
 * Uncaught exception handler that logs the crash, records its time and ends the process with
 * status -1. The times go into three preference slots that BootloaderRunnable checks on the next
 * boot. It clears caches after three quick crashes and resets the slots.
 */
package com.quavador.aios;

import com.quavador.aios.storage.KeysPreferences;
import com.quavador.log.AILog;

class CrashExitHandler implements Thread.UncaughtExceptionHandler {
    final AIOSApplication application;

    CrashExitHandler(AIOSApplication application) {
        this.application = application;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        AILog.errorText("AIOSApplication",t.getName() + ": " + e.getMessage());
        e.printStackTrace();
        long time_1 = KeysPreferences.getInstance(AIOSApplication.getInstance()).getLong("crashtime_1",0);
        long time_2 = KeysPreferences.getInstance(AIOSApplication.getInstance()).getLong("crashtime_2",0);
        long time_3 = KeysPreferences.getInstance(AIOSApplication.getInstance()).getLong("crashtime_3",0);
        // store the crash time in the first free slot
        if (time_1 == 0) {
            KeysPreferences.getInstance(AIOSApplication.getInstance()).putLong("crashtime_1",System.currentTimeMillis());
        } else if (time_2 == 0) {
            KeysPreferences.getInstance(AIOSApplication.getInstance()).putLong("crashtime_2",System.currentTimeMillis());
        } else if (time_3 == 0) {
            KeysPreferences.getInstance(AIOSApplication.getInstance()).putLong("crashtime_3",System.currentTimeMillis());
        }
        System.exit(-1);
    }
}
