/*
 * Runs as a startup readiness loop on the bus connection's scheduler. Each run fetches the bus
 * node list and checks it for five names by substring, retrying after 100 ms while any name is
 * missing. Once all five are present, a run either ends the loop when the state is asleep or
 * ready, possibly publishing device statistics, or it does the startup work and checks again in 3
 * s. The startup work, including the launch tip, therefore repeats every 3 s until the state
 * changes.
 */
package com.quavador.aios.nodes;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.quavador.aios.AIOSApplication;
import com.quavador.aios.Response;
import com.quavador.aios.storage.AssetsUtil;
import com.quavador.aios.storage.DeviceUtil;
import com.quavador.aios.storage.PrefUtil;
import com.quavador.log.AILog;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls the bus until the five core nodes are registered, then keeps re-running every 3 s. The
 * loop stops only on a run where aiosState is "asleep" or "ready".
 */
class ReadyChecker implements Runnable {
    final DaemonNode daemon;

    ReadyChecker(DaemonNode daemon) {
        this.daemon = daemon;
    }

    @Override
    public void run() {
        // Poll until all core nodes are registered on the bus.
        Response res = daemon.connection.request("/bus/nodes");
        // This is a plain substring match, so any registered name that contains one of these words
        // satisfies the check.
        String nodes = new String(res.data);
        boolean ready = true;
        ready &= nodes.contains("player");
        ready &= nodes.contains("tts");
        ready &= nodes.contains("recorder");
        ready &= nodes.contains("processor");
        ready &= nodes.contains("wakeup");

        if (ready) {
            if (TextUtils.equals(daemon.aiosState, "asleep") || TextUtils.equals(daemon.aiosState, "ready")) {
                // Statistics are published only when ro_statistics_swith parses as JSON with both
                // "all" and "client" true. A missing key throws JSONException and skips
                // publishing. Either way the run returns without rescheduling, which stops the
                // loop.
                String config = AssetsUtil.getConfigValue("ro_statistics_swith");
                if(!TextUtils.isEmpty(config)){
                    try {
                        JSONObject jsonObject = new JSONObject(config);
                        boolean all = jsonObject.getBoolean("all");
                        boolean isClient = jsonObject.getBoolean("client");

                        AILog.errorText("DaemonNode", "all->" + all+isClient);

                        if(all&&isClient){
                            daemon.connection.publish("hardware.info", new String[]{DeviceUtil.getHardwareInfo()});
                            daemon.connection.publish("phone.applist", new String[]{DeviceUtil.getInstalledAppList()});
                            daemon.connection.publish("phone.microphone", new String[]{DeviceUtil.getMicrophoneType()});
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return;
            }

            // The serial number file path is the hidden .aiosSerialNumber entry at the root of
            // external storage, and it is handed to the auth keys service.
            String serialPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                    + ".aiosSerialNumber";
            daemon.connection.requestWithArgs("/keys/auth/externalSerialPath", new String[]{"set", serialPath});
            AILog.infoText("DaemonNode", "bootlog " + SystemClock.elapsedRealtime() + " - ready");
            // After a crash or an error-triggered reboot, nodes.ready is published at once with a
            // fixed message instead of going through the delayed launch-tip task, and no toast is
            // shown.
            if (AIOSApplication.isLastSessionRebootOnError()
                    || CrashReport.isLastSessionCrash()) {
                AILog.infoText("adapter_mark", "aios crash or onerror exit");
                daemon.connection.publish("nodes.ready", new String[]{"主人, 我刚刚开小差了"});
                daemon.connection.schedule(this, 3000);
            } else {
                // A tip stored in preferences takes priority over the asset property. If both are
                // empty, the empty tip still goes through LaunchTipTask.
                String launchTips = PrefUtil.getString(AIOSApplication.getContext(), "ro_launch_tips", "");
                if (TextUtils.isEmpty(launchTips)) {
                    launchTips = AssetsUtil.loadProperty("ro_launch_tips", "");
                }

                int delaySeconds = 0;
                // A non-numeric property leaves the delay at 0. Example: "5" posts the tip after
                // 5000 ms, while "0" or a negative value posts it at once.
                try {
                    delaySeconds = Integer.valueOf(AssetsUtil.loadProperty("ro_delay_on_startup_tips", "0"));
                } catch (NumberFormatException e) {
                    AILog.warnText("DaemonNode", "ro_delay_in_boot is null ,use default value");
                }
                AILog.debugText("DaemonNode", "publish nodes.ready after " + (delaySeconds > 0 ? delaySeconds : 0) + "s , tip is " + launchTips);
                // LaunchTipTask shows its toast, so it is posted to the main looper.
                new Handler(Looper.getMainLooper()).postDelayed(new LaunchTipTask(this, launchTips), delaySeconds > 0 ? delaySeconds * 1000L : 0L);

                // The reschedule does not wait for the tip. With a delay longer than 3 s, later
                // runs can post more tips before the first one shows.
                daemon.connection.schedule(this, 3000);
            }

        } else {
            // Short retry interval while the node list is still incomplete.
            daemon.connection.schedule(this, 100);
        }
    }
}
