package com.quavador.aios;

import com.tencent.bugly.crashreport.CrashReport;

final class BusStarterThread extends Thread {

    BusStarterThread(String name) {
        super(name);
    }

    @Override
    public void run() {
        int attempts = 0;
        // Tries every 100 ms, up to 200 attempts (about 20 s), to create the "__police" client
        // with buffer size 4096.
        while (attempts != 200) {
            try {
                Thread.sleep(100);
                Bootloader.bus = new BusClient("__police", 1024 * 4);
                break;
            } catch (Exception e) {
                attempts++;
            }
        }
        // After 200 failures startLock is never notified from here.
        if (attempts == 200) {
            CrashReport.postCatchedException(new Throwable("start bus server failed."));
            AIOSApplication.getInstance().showRebootNotice();
            return;
        }
        synchronized (Bootloader.startLock) {
            Bootloader.startLock.notify();
        }
        Bootloader.appendLog("bus ok");
        // The "bus" note removes bus from startedNodes so other nodes may start; it follows the
        // subscription, so no node joins before its join event can be seen.
        Bootloader.bus.subscribe("bus.event");
        Bootloader.readyQueue.offer("bus");
        // Blocks until the client stops or the connection fails.
        Bootloader.bus.serve(new BusEventHandler(this));
        Bootloader.bus.close();
    }

}
