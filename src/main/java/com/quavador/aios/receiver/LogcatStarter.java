/*
 * Launches the logcat command and schedules a LogcatSizeMonitor for it: first check after 1 s,
 * then every 5 s. The monitor reads filepath from this object to find the output file.
 */
package com.quavador.aios.receiver;

import java.util.Timer;

class LogcatStarter implements Runnable {
    final ExternalStorageListener externalStorageListener;
    final String cmd;
    final String filepath;

    LogcatStarter(ExternalStorageListener externalStorageListener, String cmd, String filepath) {
        this.externalStorageListener = externalStorageListener;
        this.cmd = cmd;
        this.filepath = filepath;
    }

    @Override
    public void run() {
        try {
            Process logcatProcess = Runtime.getRuntime().exec(cmd);
            Timer timer = new Timer();    //相隔5s再监视logcat文件的大小
            timer.schedule(new LogcatSizeMonitor(this, timer, logcatProcess), 1000, 5000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
