/*
 * Application subclass that stores itself as a process-wide singleton, sets up crash reporting and
 * map key settings in onCreate, and then schedules the daemon start after a configurable delay.
 * The static accessors throw until onCreate has assigned the context. A marker file in the files
 * directory carries crash state from one process lifetime to the next. reportCrash creates it
 * before broadcasting a reboot, and isLastSessionRebootOnError reads and deletes it once on the
 * next start. The dialog and toast helpers create their builders on the calling thread and post
 * the display step to the main handler.
 */
package com.quavador.aios;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.quavador.aios.common.anr.AnrTestManager;
import com.quavador.aios.receiver.DaemonReceiver;
import com.quavador.aios.storage.AssetsUtil;
import com.quavador.aios.storage.PrefUtil;
import com.quavador.log.AILog;
import com.quavador.service.aimap.util.AmapKeySettings;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;

public class AIOSApplication extends Application {

    public final boolean developerMode = false;

    /**
     * Created while the Application is being constructed, so it is bound to the main looper; every
     * UI helper below posts through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * reportCrash escalates to a reboot only while this is false.
     */
    private static boolean foregroundState = false;
    private static boolean dialogShowing = false;
    private static boolean devFlag = false;

    public static boolean debugEnabled = true;

    /**
     * 应用程序上下文对象
     */
    static Context context;
    /**
     * One slot per SD-card dialog id, 0 to 4; showSdCardDialog dismisses every non-null entry
     * before it posts a new one.
     */
    AlertDialog[] dialogs = new AlertDialog[5];

    // 上一次重启是否因为异常
    private static Boolean lastSessionRebootOnError = null;


    /**
     * Fails fast with a RuntimeException when called before onCreate has stored the application
     * context.
     */
    public static Context getContext() {
        if (context == null) throw new RuntimeException("Unknown Error");
        return context;
    }

    public static void postIntent(Intent intent){
        getMainHandler().post(new BroadcastTask(intent));
    }

    /**
     * Holds the class lock, so setForegroundState cannot change the flag while this runs. In the
     * foreground nothing happens. Otherwise the marker is created, the message goes to the crash
     * reporter as a caught exception, and after a 100 ms pause the reboot broadcast is sent.
     */
    public static synchronized void reportCrash(String msg) {
        if (!isForegroundState()) {
            try {
                File file = new File(AIOSApplication.getContext().getFilesDir(),".isLastSessionRebootOnError");
                // Marker failures are swallowed so the report and reboot still go ahead;
                // createNewFile leaves an existing marker in place.
                file.createNewFile();
            } catch (Exception e) {
                // DO NOTHING
            }

            CrashReport.postCatchedException(new Throwable(msg));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {

            }
            Intent intent = new Intent("aios.intent.action.REBOOT");
            // Lets receivers in stopped packages get the reboot broadcast.
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            AIOSApplication.getContext().sendBroadcast(intent);
        }
    }

    public static synchronized void setForegroundState(boolean fs) {
        foregroundState = fs;
    }

    public static Handler getMainHandler(){
        if (context == null) throw new RuntimeException("Unknown Error");
        // The cast works because context holds getApplicationContext of this Application.
        return ((AIOSApplication) context).mainHandler;
    }

    public static synchronized void setDialogShowing(boolean dialogShowing) {
        AIOSApplication.dialogShowing = dialogShowing;
    }

    public static AIOSApplication getInstance() {
        if (context == null) throw new RuntimeException("Unknown Error");
        return (AIOSApplication) context;
    }

    public static void setDevFlag(boolean devFlag) {
        AIOSApplication.devFlag = devFlag;
    }

    public static synchronized boolean isForegroundState() {
        return foregroundState;
    }

    public static synchronized boolean isDialogShowing() {
        return dialogShowing;
    }

    public static boolean isDevFlag() {
        return devFlag;
    }

    // 上一次重启是否因为异常
    public static synchronized boolean isLastSessionRebootOnError() {
        // Only the first call touches the file: it records whether the marker exists and deletes
        // it, and later calls return the cached answer. Example: reportCrash leaves the marker,
        // the process restarts, the call logged in onCreate gets true and removes the file, and
        // the restart after that reports false.
        if (lastSessionRebootOnError == null) {
            File file = new File(getContext().getFilesDir(),".isLastSessionRebootOnError");
            lastSessionRebootOnError = file.exists();
            file.delete();
        }

        return lastSessionRebootOnError;
    }

    /**
     * Adds four key entries to the map key settings, then asks the settings to apply one for this
     * package's context and logs whether that worked.
     */
    private void authorizeAmap() {
        AmapKeySettings settings = AmapKeySettings.getInstance();
        settings.addApiKey("95:A4:B1:F0:71:7F:BB:DE:90:E3:3D:47:99:78:D8:FB:AF:FA:F8:7D",
                "AMAP_API_KEY_PLACEHOLDER_1");
        settings.addApiKey("B6:A1:68:4C:74:D7:89:9D:A8:95:4D:B8:95:78:21:F9:20:C6:6A:46",
                "AMAP_API_KEY_PLACEHOLDER_2");
        settings.addApiKey("F3:57:A7:8F:89:94:13:B4:01:8A:F0:E0:4C:66:A7:B3:C3:00:26:93",
                "AMAP_API_KEY_PLACEHOLDER_3");
        settings.addApiKey("40:9D:30:5D:6B:B9:D9:10:8C:48:17:9E:5E:05:64:1C:A2:9B:9C:D0",
                "AMAP_API_KEY_PLACEHOLDER_4");

        AILog.errorText("AIOSApplication", settings.applyKeyForPackage(context)?"高德授权成功":"高德授权失败");
    }

    /**
     * Ids 5 and above are logged and ignored. For lower ids every stored dialog is dismissed
     * first, then a builder with the matching message, the shared title and a dismiss button is
     * passed with its id to a ShowDialogIndexRunnable on the main handler.
     */
    public void showSdCardDialog(int dialogId) {
        if (dialogId >= 5) {
            AILog.errorText("AIOSApplication", "extSdDialog -invalid param!");
            return;
        } else {
            for (AlertDialog dialog : dialogs) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        switch (dialogId) {
            case 0:
                builder.setMessage(R.string.sdcard_no_memory);
                break;
            case 1:
                builder.setMessage(R.string.sdcard_formatting);
                break;
            case 2:
                builder.setMessage(R.string.sdcard_not_detected);
                break;
            case 3:
                builder.setMessage(R.string.sdcard_removed);
                break;
            case 4:
                builder.setMessage(R.string.sdcard_mounting);
                break;
            default:
                break;
        }
        builder.setTitle(R.string.loading_alert_title);
        builder.setNeutralButton(R.string.loading_alert_dismiss_button, new DialogDismissListener(this));
        mainHandler.post(new ShowDialogIndexRunnable(this, dialogId, builder));
    }

    /**
     * Formats the resource with one argument; for example, a template with a single %s and
     * "host:port" yields the filled-in text, which is then shown as a toast.
     */
    public void showFormattedToast(int templateId, String args) {
        String message = context.getResources().getString(templateId, args);
        showToast(message);
    }

    public void showDialogMessage(int messageResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(messageResId);
        builder.setTitle(R.string.loading_alert_title);
        builder.setPositiveButton(R.string.loading_alert_modify_button, new DialogPositiveListener(this));
        builder.setNeutralButton(R.string.loading_alert_dismiss_button, new AppDialogDismissListener(this));
        mainHandler.post(new ShowDialogRunnable(this, builder));
    }

    public void showToast(String msg) {
        mainHandler.post(new ToastRunnable(this, msg));
    }

    void showRebootNotice() {
        showDialogMessage(R.string.loading_alert_content);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AILog.infoText("AIOSApplication", "DEVELOPER_MODE:" + developerMode);
        // Assigned before anything else in onCreate calls getContext, getMainHandler or
        // getInstance, all of which throw while this is null.
        context = getApplicationContext();
        AnrTestManager.getInstance().registerAnrReceiver(context);
        authorizeAmap();
        Thread.setDefaultUncaughtExceptionHandler(new CrashExitHandler(this));

        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(getContext());
        strategy.setAppChannel(AssetsUtil.getConfigValue("ro_aios_user_id"));
        strategy.setCrashHandleCallback(new CrashCallback(this));
        strategy.setEnableANRCrashMonitor(true);
        strategy.setEnableNativeCrashMonitor(true);

        CrashReport.initCrashReport(this, AssetsUtil.getConfigValue("ro_bugly_report_id"),false, strategy);
        AILog.infoText("AIOSApplication", "isLastSessionCrash:" + CrashReport.isLastSessionCrash());
        // This call caches the marker state and deletes the marker file early in startup.
        AILog.infoText("AIOSApplication", "isLastSessionRebootOnError:" + isLastSessionRebootOnError());

        // The value must read exactly "true" after trimming; any other value keeps the receiver's
        // default ACC action.
        if ("true".equals(AssetsUtil.loadProperty("yunos_acc_enable",
                "false").trim())) {
            AILog.infoText("AIOSApplication", "use YunOs acc broadcast");
            DaemonReceiver.accStatAction = "com.yunos.action.accstat";
        }

        // When the enabled preference is false, the daemon start is skipped entirely; the
        // preference defaults to true.
        if (PrefUtil.getBoolean(getContext(), "is_aios_enabled", true)) {
            // The delay comes from ro_delay_in_boot in milliseconds. "1500" starts the daemon 1500
            // ms later, a negative value such as "-3" is clamped to 0, and "abc" logs a warning
            // and keeps 0.
            int delayTime = 0;
            try {
                delayTime = Integer.valueOf(AssetsUtil.loadProperty("ro_delay_in_boot",
                        "0"));
            } catch (NumberFormatException e) {
                AILog.warnText("AIOSApplication","ro_delay_in_boot is illegal ,use default value");
            }

            AILog.infoText("AIOSApplication",
                    "Boot aios in delay: " + delayTime);

            AILog.debugText(
                    "AIOSApplication",
                    "start aios after " + (delayTime > 0 ? delayTime : 0));

            // A fresh main-looper Handler makes StartDaemonRunnable run on the main thread after
            // onCreate returns, even with zero delay.
            new Handler(Looper.getMainLooper()).postDelayed(new StartDaemonRunnable(this),
                    delayTime > 0 ? delayTime : 0);
        }
    }
}
