/*
 * Timer task for a logcat that was already running, which it can only reach by pid. Each run
 * checks free external space. Below 300 MiB it cancels its own timer, shows the low-space dialog
 * unless free space is exactly 0, waits 2 s and kills the pid.
 */
package com.quavador.aios.receiver;

import android.os.SystemClock;

import com.quavador.aios.AIOSApplication;
import com.quavador.aios.storage.FileUtil;
import com.quavador.log.AILog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 方法功能：每5s检查SD卡剩余空间，不足时结束logcat进程
 */
class LogcatPidMonitor extends TimerTask {
    final ExternalStorageListener externalStorageListener;
    final Timer timer;
    final int pid;

    LogcatPidMonitor(ExternalStorageListener externalStorageListener, Timer timer, int pid) {
        this.externalStorageListener = externalStorageListener;
        this.timer = timer;
        this.pid = pid;
    }


    @Override
    public void run() {

        // 5s检查一下SD卡剩余空间
        long availableBytes_SD = FileUtil.getAvailableBytes();

        // 内存不足
        if (availableBytes_SD < 300 * 1024 * 1024) {
            // 先停掉定时器
            timer.cancel();
            AILog.errorText("ExternalStorageListener", "[error] logcat stopped." +
                    " 外置SD卡内存不足! 当前" +
                    "剩余空间：" + availableBytes_SD);
            if (0 != availableBytes_SD)                // 剩余空间为0时不弹框
                AIOSApplication.getInstance().showSdCardDialog(1);
            SystemClock.sleep(2000);
            // This task has no Process handle, only the pid, so it ends logcat through
            // killProcess.
            android.os.Process.killProcess(pid);
        }
    }

}
