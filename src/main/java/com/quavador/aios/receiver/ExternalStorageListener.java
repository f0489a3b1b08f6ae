/*
 * Captures logcat output to external storage. Each broadcast is handed to a StorageEventThread,
 * which calls startLogcatIfNeeded or onStorageEjected off the main thread. startLogcatIfNeeded
 * combines the "is_store_log" switch with the pid found by findLogcatPid: with no pid and the
 * switch on it starts a new logcat into a numbered file; with a pid and the switch on it monitors
 * free space; with a pid and the switch off it kills the logcat. The static logcatRestarting flag
 * is shared with StorageEventThread and LogcatSizeMonitor to skip the start dialog during log
 * rotation.
 */
package com.quavador.aios.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.quavador.aios.AIOSApplication;
import com.quavador.aios.storage.DateUtil;
import com.quavador.aios.storage.FileUtil;
import com.quavador.aios.storage.PrefUtil;
import com.quavador.log.AILog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

/**
 * 监听外置SD卡的广播
 */
public class ExternalStorageListener extends BroadcastReceiver {

    /**
     * 日志切割重启标志位，为true时不再显示SD卡对话框
     */
    static boolean logcatRestarting = false;

    /**
     * 方法功能：截取、清理日志主线，即结束再启动一个logcat
     */
    public void startLogcatIfNeeded() {
        // The switch defaults to off, so logs are captured only after it has been enabled.
        boolean storeLog = PrefUtil.getBoolean(
                AIOSApplication.getContext(), "is_store_log", false);
        // 获取当前设置的缓存
        String logCacheFolder = PrefUtil.getString(
                AIOSApplication.getContext(), "log_cache_folder");
        // 缓存文件夹设置改变时，结束旧的logcat进程
        if (!logCacheFolder.equals(PrefUtil.getString(
                AIOSApplication.getContext(), "log_cache_folder_current"))) {
            // When the folder preference differs from the one recorded as current, the running
            // logcat is killed and the new folder is recorded. The 3 s pause comes before the pid
            // is looked up again below.
            AILog.errorText("ExternalStorageListener", "LogCachefolder "
                    + "changed...");
            // 可以认为kill的是logcat进程
            android.os.Process.killProcess(findLogcatPid());
            // 把最新设置的缓存文件夹放进去
            PrefUtil.putString(AIOSApplication.getContext(),
                    "log_cache_folder_current", logCacheFolder);
            SystemClock.sleep(3000);
        }
        // 获取pid
        int pid = findLogcatPid();
        // 如果没有logcat进程（PID==0）且开关是开（planA）
        if ((pid == 0) && (storeLog)) {
            // If the cache folder is missing, it is created first and checked again before use. A
            // failed mkdirs is only logged.
            File logCacheDir = new File(FileUtil.getLogCacheDir());
            if (!(FileUtil.hasLogFile("aios_log_cache"))) {
                AILog.errorText("ExternalStorageListener",
                        "LogCachefolder not exist, creating...");
                // 创建日志缓存目录，失败时记录日志
                if (!logCacheDir.mkdirs()) {
                    AILog.errorText("ExternalStorageListener",
                            "Create LogCachefolder failed");
                }
            }
            if (FileUtil.hasLogFile("aios_log_cache")) {

                // Requires more than 300 MiB (314,572,800 bytes) free, the same threshold the
                // monitors use to stop logging.
                if (FileUtil.getAvailableBytes() > 300 * 1024 * 1024) {
                    // 存在logCache文件夹，logcat到该目录（不改变系统默认的日志输出位置）
                    // 文件个数加1作为命名的前缀
                    int totalLogFilesIn = FileUtil
                            .countFilesIn(FileUtil.getLogCacheDir());
                    // The file number is one more than the current file count. With 4 files
                    // present, the name is "5_aioslog_<formatted date>.txt".
                    String filepath = FileUtil.getLogCacheDir() + File.separator
                            + (++totalLogFilesIn) + "_aioslog_"
                            + DateUtil.formatDate(new Date()) + ".txt";
                    String cmd = "logcat -v threadtime -f " + filepath + " &";
                    AILog.errorText("ExternalStorageListener", "[shell]" + cmd);
                    // The start dialog (type 0) is skipped when this call comes from a size-based
                    // log restart.
                    if (!logcatRestarting)
                        AIOSApplication.getInstance().showSdCardDialog(0);
                    // Launching the process and scheduling its size monitor happen on a separate
                    // thread.
                    new Thread(new LogcatStarter(this, cmd, filepath)).start();
                }
                else {

                    AILog.errorText("ExternalStorageListener",
                            "[error] 外置SD卡内存不足! 当前剩余空间："
                                    + FileUtil.getAvailableBytes());
                    // 空间不足
                    AIOSApplication.getInstance().showSdCardDialog(1);
                }
            } else {
                AILog.errorText("ExternalStorageListener", "[warn] 外置SD卡"
                        + "缓存日志文件夹不存在！");
            }
        }
        // planB
        else if ((pid != 0) && (storeLog)) {
            // 1秒后每5秒周期检查SD卡剩余空间
            Timer timer = new Timer();
            // The first check runs after 1 s, then every 5 s. The timer is passed in so the task
            // can cancel it.
            timer.schedule(new LogcatPidMonitor(this, timer, pid), 1000, 5000);
        }
        // planC
        else if ((pid != 0) && !(storeLog)) {
            // With the switch off, an existing logcat is killed after a 2 s pause.
            AILog.errorText("ExternalStorageListener",
                    "[warn] logcat stopped. 当前不是logcat到外置"
                            + "SD卡的模式，请在工程模式下打开开关！");
            SystemClock.sleep(2000);
            android.os.Process.killProcess(pid);
        }
    }

    /**
     * 方法功能：用ps命令找出logcat进程，从而kill掉
     */
    private int findLogcatPid() {
        // Stays empty if this app's own process is not found, and then only a logcat listed under
        // an empty user could match.
        String user = "";
        Map<String, String> procsPid = new HashMap<String, String>();
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("ps");
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in != null) {
                String line;
                int i = 0;
                while ((line = in.readLine()) != null) {
                    // The first line of ps output is a header and is skipped.
                    if (i == 0) {
                        i = 1;
                        continue;
                    }
                    // Column 0 is read as the user, column 1 as the pid and column 8 as the
                    // process name. A line with fewer columns throws, which ends parsing through
                    // the catch.
                    String[] columns = line.split("\\s+");
                    if (columns[8].trim().equals("com.quavador.aios")) {
                        user = columns[0];
                        AILog.errorText("ExternalStorageListener", "user:" + columns[0] + "; pid:"
                                + columns[1] + "; pname:" + columns[8]);
                    }
                    if (columns[8].trim().equals("logcat")) {
                        // Keyed by user, so only the last logcat listed for each user is kept.
                        procsPid.put(columns[0].trim(), columns[1].trim());
                        AILog.errorText("ExternalStorageListener", "user:" + columns[0] + "; pid:"
                                + columns[1] + "; pname:" + columns[8]);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
            // The lookup runs in finally, so it also runs after a parse failure. It returns the
            // logcat pid whose user matches this app's user, and otherwise 0.
            for (Map.Entry<String, String> entry : procsPid.entrySet()) {
                String key = entry.getKey();
                int value = Integer.parseInt(entry.getValue());
                AILog.errorText("ExternalStorageListener", "logcat user:" + key + "; pid:" + value);
                if (user.equals(key)) {
                    return value;
                }
            }
        }
        return 0;
    }

    /**
     * 方法功能：SD卡拔出时结束logcat进程
     */
    public void onStorageEjected() {
        // Ejection is handled only when the switch is on. It shows dialog 3, waits 2 s, then kills
        // the logcat pid.
        boolean storeLog = PrefUtil.getBoolean(
                AIOSApplication.getContext(), "is_store_log", false);

        // 仅当开关开启时才处理
        if (storeLog) {
            int pid = findLogcatPid();
            AILog.errorText("ExternalStorageListener", "[warn] logcat stopped. "
                    + "外置SD卡已拔出！");

            AIOSApplication.getInstance().showSdCardDialog(3);
            SystemClock.sleep(2000);
            android.os.Process.killProcess(pid);
        }
    }

    /**
     * 方法功能：主要是SD卡的广播接收
     */
    @Override
    public void onReceive(Context ctx, Intent intent) {
        AILog.debugText("ExternalStorageListener", "onReceive - " + intent.getAction());
        // Handled on a new thread because the handlers sleep and run ps.
        new StorageEventThread(this, intent).start();
    }

    /**
     * 方法功能：获取logcat文件大小
     */
    static long getFileSize(File f) {
        // The size is taken from available() on a fresh stream. A missing file is created empty
        // and reports 0, and any exception also gives 0.
        long size = 0;
        try {
            if (f.exists()) {
                FileInputStream fis = new FileInputStream(f);
                size = fis.available();
                fis.close();
                AILog.errorText("ExternalStorageListener",
                        "获取文件大小:" + size);

            } else {
                f.createNewFile();
                AILog.errorText("ExternalStorageListener",
                        "获取文件大小--文件不存在!");

            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return size;
    }
}
