/*
 * Timer task that watches a logcat started by LogcatStarter. Each run first checks free space,
 * then whether the output file still exists and is writable, and finally the file's size. Every
 * outcome except "all fine" cancels the timer and destroys the process. When the file grows past
 * 300 MiB, it sends LOG_RESTART, which StorageEventThread handles by starting a new numbered file.
 */
package com.quavador.aios.receiver;

import android.content.Intent;
import android.os.SystemClock;

import com.quavador.aios.AIOSApplication;
import com.quavador.aios.storage.FileUtil;
import com.quavador.log.AILog;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 周期相隔5s监视logcat文件的大小（核心）
 */
class LogcatSizeMonitor extends TimerTask {
    final LogcatStarter logcatStarter;
    final Timer timer;
    final Process logcatProcess;

    LogcatSizeMonitor(LogcatStarter logcatStarter, Timer timer, Process logcatProcess) {
        this.logcatStarter = logcatStarter;
        this.timer = timer;
        this.logcatProcess = logcatProcess;
    }

    @Override
    public void run() {

        // 5s检查一下SD卡剩余空间
        long availableBytes_SD = FileUtil.getAvailableBytes();

        // 内存不足
        if (availableBytes_SD < 300 * 1024 * 1024) {
            // 先停掉定时器
            timer.cancel();
            AILog.errorText("ExternalStorageListener",
                    "[error] logcat stopped. 外置SD卡内存不足! 当前"
                            + "剩余空间：" + availableBytes_SD);
            if (0 != availableBytes_SD)                // 剩余空间为0时不弹框
                AIOSApplication.getInstance().showSdCardDialog(1);
            SystemClock.sleep(2000);
            logcatProcess.destroy();
            // Returning here keeps the file checks below from running on a process that has
            // already been destroyed.
            return;
        }

        // 判断文件大小
        File logcat = new File(logcatStarter.filepath);
        if (!(logcat.exists() && logcat.canWrite())) {
            timer.cancel();
            AILog.errorText("ExternalStorageListener",
                    "[error] logcat stopped. 空间不可写！");
            // A missing or read-only output file shows dialog type 4, not the low-space dialog.
            AIOSApplication.getInstance().showSdCardDialog(4);
            SystemClock.sleep(2000);
            logcatProcess.destroy();
        } else {
            if (ExternalStorageListener.getFileSize(logcat) > 300 * 1024 * 1024) {
                // 停掉定时器
                timer.cancel();
                AILog.errorText("ExternalStorageListener",
                        "[hint] logcat stopped. LOG切割 --END！");
                // Cleared here and set back to true by the LOG_RESTART handler just before it
                // restarts logging, so the start dialog stays hidden for this rotation.
                ExternalStorageListener.logcatRestarting = false;
                SystemClock.sleep(2000);
                logcatProcess.destroy();
                // Waits 5 s after destroying the old process before asking for a new one.
                SystemClock.sleep(5000);
                // AIOS发出消息，SD卡监听器接到消息激发startLogcat
                Intent i = new Intent("aios.intent.action.LOG_RESTART");
                AIOSApplication.getContext().sendBroadcast(i);
            }
        }

    }
}
