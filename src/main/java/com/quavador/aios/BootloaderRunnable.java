/*
 * Builds the engine configuration string for DaemonService and starts the engine. It first checks
 * the three crash timestamps written by CrashExitHandler. It then reads keys from the asset
 * config, letting some stored preferences override them, and joins them into service.label.
 * StartAiosThread and DelayedStartRunnable later pass that label to Bootloader.start, and
 * StartAiosThread refuses to start while it is empty.
 */
package com.quavador.aios;

import android.content.Context;
import android.content.Intent;

import com.quavador.aios.storage.AssetsUtil;
import com.quavador.aios.storage.CacheCleaner;
import com.quavador.aios.storage.DeviceUtil;
import com.quavador.aios.storage.KeysPreferences;
import com.quavador.aios.storage.PrefUtil;
import com.quavador.log.AILog;
import com.tencent.bugly.crashreport.CrashReport;

class BootloaderRunnable implements Runnable {
    final DaemonService service;
    /**
     * Set when the service restarts on its own; with introduceEnd it selects the delayed-start
     * path.
     */
    final boolean autoStart;
    final boolean introduceEnd;
    /**
     * Engine binary name that DelayedStartRunnable passes to Bootloader.start, or that
     * AssetsUtil.extractResourceDelayed extracts at once otherwise.
     */
    final String binaryName;

    BootloaderRunnable(DaemonService service, boolean autoStart, boolean introduceEnd, String binaryName) {
        this.service = service;
        this.autoStart = autoStart;
        this.introduceEnd = introduceEnd;
        this.binaryName = binaryName;
    }


    @java.lang.Override
    public void run() {
        // Each slot stays zero until CrashExitHandler stores a crash time in the first free one.
        long time_1 = KeysPreferences.getInstance(AIOSApplication.getInstance()).getLong("crashtime_1", 0);
        long time_2 = KeysPreferences.getInstance(AIOSApplication.getInstance()).getLong("crashtime_2", 0);
        long time_3 = KeysPreferences.getInstance(AIOSApplication.getInstance()).getLong("crashtime_3", 0);
        // three crashes, each within 10s of the previous one -> clear the caches
        if (time_1 != 0 && time_2 != 0 && time_3 != 0) {
            // Example: crashes at 1,000, 6,000 and 12,000 ms give gaps of 5,000 and 6,000, both
            // under 10,000, so the caches are cleared; any gap of 10,000 or more skips the
            // clearing.
            if (time_2 - time_1 < 10 * 1000 && time_3 - time_2 < 10 * 1000) {
                AILog.errorText("DaemonService", "aios is has crash too much in seconds,try clear cache");
                CacheCleaner.clearAllCaches(AIOSApplication.getInstance());
            }
            // All three slots are reset once they are full, whether or not caches were cleared, so
            // counting starts again from slot one; fewer than three entries are kept across boots.
            KeysPreferences.getInstance(AIOSApplication.getInstance()).putLong("crashtime_1", 0);
            KeysPreferences.getInstance(AIOSApplication.getInstance()).putLong("crashtime_2", 0);
            KeysPreferences.getInstance(AIOSApplication.getInstance()).putLong("crashtime_3", 0);
        }
        AILog.infoText("DaemonService", "aios reboot - Bootloader.start()");
        Context ctx = this.service.getApplicationContext();
        String provision;
        String appKey;
        String secretKey;
        String userId;
        String activationKey;
        String asrRecordTimeout;
        String url;
        String cachePath;
        String wxVadPauseTime;
        String logLevel;
        String defaultLogLevel;
        String ttsRes;
        String defaultTtsRes;
        String statisticsSwitch;
        String logUrl;
        provision = AssetsUtil.extractResourceOrUnzip(ctx, "aios.provision", false, 0);
        appKey = AssetsUtil.getConfigValue("ro_aios_app_key");
        secretKey = AssetsUtil.getConfigValue("ro_aios_secret_key");
        userId = AssetsUtil.getConfigValue("ro_aios_user_id");
        // A stored preference wins, and the asset config value is only its default; the cloud
        // server below follows the same rule.
        activationKey = PrefUtil.getString(ctx, "ro_aios_activation_key", AssetsUtil.getConfigValue("ro_aios_activation_key"));
        asrRecordTimeout = AssetsUtil.getConfigValue("ro_asr_record_timeout");
        url = PrefUtil.getString(ctx, "ro_cloud_server", AssetsUtil.getConfigValue("ro_cloud_server"));
        cachePath = DeviceUtil.getDatabaseDir(ctx);
        wxVadPauseTime = AssetsUtil.getConfigValue("ro_wechat_vad_pause_time");
        // The default level is "1" when the asset property is missing, and a level saved under
        // /keys/aios/log/level wins over it.
        defaultLogLevel = AssetsUtil.loadProperty("log_level", Integer.toString(1));
        logLevel = KeysPreferences.getInstance(AIOSApplication.getContext()).getString("/keys/aios/log/level",defaultLogLevel);
        // Integer.valueOf throws NumberFormatException if the stored level isn't a decimal
        // integer, which ends this run before the label is built.
        AILog.setLevel(Integer.valueOf(logLevel));
        defaultTtsRes = AssetsUtil.loadProperty("tts_res", "lin-zhi-ling");
        // Lookup order is the stored key first, then the asset property, then lin-zhi-ling.
        ttsRes = KeysPreferences.getInstance(AIOSApplication.getContext()).getString("/keys/tts/res",defaultTtsRes);
        // Only this value gets its double quotes escaped in the label, and the replace call needs
        // it to be non-null.
        statisticsSwitch = AssetsUtil.getConfigValue("ro_statistics_swith");
        logUrl = AssetsUtil.getConfigValue("ro_log_server");

        // Each value is written as key="value" between braces. $AIOS_ROOT and $CACHE_ROOT go in
        // literally, and only sdsdb_dir and nludb_dir use the database directory.
        // isLastSessionCrash is true if Bugly saw a crash or
        // AIOSApplication.isLastSessionRebootOnError() is true.
        this.service.label = new StringBuilder().append("{").append("appKey=\"").append(appKey).append("\",").
                append("secretKey=\"").append(secretKey).append("\", ").
                append("userId= \"").append(userId).append("\", ").
                append("provision=\"").append(provision).append("\", ").
                append("activationKey=\"").append(activationKey).append("\", ").
                append("asrRecordTimeout=\"").append(asrRecordTimeout).append("\", ").
                append("wxVadPauseTime=\"").append(wxVadPauseTime).append("\", ").
                append("resPath=\"$AIOS_ROOT/res/\", ").
                append("cachePath=\"").append("$CACHE_ROOT").append("\", ").
                append("cloudServer=\"").append(url).append("\", ").
                append("sdscfg = \"$AIOS_ROOT/res/sdsres/sds.lub\", ").
                append("nlucfg = \"$AIOS_ROOT/res/sdsres/nlu.bin\", ").
                append("sdsdb_dir = \"").append(cachePath).append("/sds\", ").
                append("nludb_dir = \"").append(cachePath).append("/nlu\", ").
                append("isLastSessionCrash=").append(CrashReport.isLastSessionCrash() || AIOSApplication.isLastSessionRebootOnError()).append(", ").
                append("ailog_level=").append(logLevel).append(", ").
                append("statistics_switch=\"").append(statisticsSwitch.replace("\"","\\\"")).append("\", ").
                append("logServer=\"").append(logUrl).append("\", ").
                append("aios_version=\"").append(DeviceUtil.getVersionNameOrNull(this.service.getApplicationContext())).append("\", ").
                append("ttsRes=\"").append(ttsRes).append("\"").
                append("}").toString();

        AILog.debugText("DaemonService","aiosconf: " + this.service.label);
        // Both restart paths defer Bootloader.start by 20 s through DelayedStartRunnable.
        // Otherwise binaryName is extracted with the 50M argument, which is 52,428,800 bytes.
        if (autoStart || introduceEnd) {
            // The node start broadcast goes out at once; only Bootloader.start waits.
            AIOSApplication.postIntent(new Intent("aios.intent.action.node.start"));
            // The runnable receives this object so it can read service.label and binaryName when
            // it fires.
            this.service.handler.postDelayed(new DelayedStartRunnable(this), 20 * 1000);
        } else {
            AssetsUtil.extractResourceDelayed(ctx, binaryName, 0, /*50M*/50 * 1024 * 1024);
        }
        AILog.infoText("DaemonService", "aios reboot - Bootloader started");
    }
}
