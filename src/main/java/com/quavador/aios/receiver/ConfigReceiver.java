/*
 * Handles two configuration broadcasts. The copy action copies up to two resources into the app's
 * files directory, each named by an intent extra. The volume action stores a TTS volume string in
 * preferences. Both paths end by sending the reboot action, which DaemonReceiver turns into a
 * process exit, so new settings take effect only after the restart.
 */
package com.quavador.aios.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quavador.aios.AIOSApplication;
import com.quavador.aios.storage.AssetsUtil;
import com.quavador.aios.storage.PrefUtil;
import com.quavador.log.AILog;

import java.io.File;

public class ConfigReceiver extends BroadcastReceiver {

    private void sendRebootBroadcast() {
        Intent intent = new Intent("aios.intent.action.REBOOT");
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast also reach receivers in packages that
        // are in the stopped state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        AIOSApplication.getContext().sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AILog.errorText("ConfigReceiver", "onReceive - " + intent.getAction());
        String action = intent.getAction();
        if ("aios.intent.action.CONFIG_COPY_DATA".equals(action)) {
            String filesDir = context.getFilesDir().getAbsolutePath();
            String aiosCacheDir = filesDir + "/aios";
            // Each copy runs only when its extra is non-empty. The extra's value is passed as the
            // last argument to copyResource, after the resource name.
            if (!TextUtils.isEmpty(intent.getStringExtra("aios.provision"))) {
                AssetsUtil.copyResource(AIOSApplication.getContext(),
                        new File(filesDir), "aios.provision",
                        intent.getStringExtra("aios.provision"));
            }
            if (!TextUtils.isEmpty(intent.getStringExtra("wakeup.param"))) {
                AssetsUtil.copyResource(AIOSApplication.getContext(),
                        new File(aiosCacheDir), "res/wakeup/param",
                        intent.getStringExtra("wakeup.param"));
            }
            // The reboot is sent even when neither extra was present and nothing was copied.
            sendRebootBroadcast();
        } else  if ("aios.intent.action.TTS_VOLUME".equals(action)) {
            //修改tts播报音量
            PrefUtil.putString(AIOSApplication.getContext(),
                    "tts_volume", intent.getStringExtra("tts_volume"));

            sendRebootBroadcast();
        }
    }
}
