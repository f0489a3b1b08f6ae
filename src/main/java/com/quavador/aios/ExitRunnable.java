/*
 * Sleeps 100 ms, ignoring interruption, then ends the process with status -1; CrashCallback runs
 * it for ANR reports.
 */
package com.quavador.aios;

class ExitRunnable implements Runnable {
    final CrashCallback crashCallback;
    ExitRunnable(CrashCallback crashCallback) {
        this.crashCallback = crashCallback;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) { }
        System.exit(-1);
    }
}
