/*
 * Runs on the main thread after the startup delay that ReadyChecker chooses. It shows the launch
 * tip as a long toast, publishes nodes.ready with an empty string, and marks the dialog as
 * showing. After that it forwards the ro_common_wakeups property on wakeup.upgrade.common.thresh,
 * but only when the property is non-empty and parses as a JSON object.
 */
package com.quavador.aios.nodes;

import android.text.TextUtils;
import android.widget.Toast;

import com.quavador.aios.AIOSApplication;
import com.quavador.aios.storage.AssetsUtil;
import com.quavador.log.AILog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class LaunchTipTask implements Runnable {
    final ReadyChecker readyChecker;
    final String message;

    LaunchTipTask(ReadyChecker readyChecker, String message) {
        this.readyChecker = readyChecker;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(AIOSApplication.getContext(), message, Toast.LENGTH_LONG).show();
        readyChecker.daemon.connection.publish("nodes.ready", new String[]{""});
        AIOSApplication.setDialogShowing(true);

        String common_wakeups = AssetsUtil.loadProperty("ro_common_wakeups", "");
        if (!TextUtils.isEmpty(common_wakeups)) {
            try {
                JSONObject jsonObject = new JSONObject(common_wakeups);
                AILog.errorText("DaemonNode", "common wakeups:" + jsonObject.length());
                // Each key and its value, read as a double, is only logged. The payload published
                // below is the raw property text, not a rebuilt object.
                Iterator it = jsonObject.keys();
                while (it != null && it.hasNext()) {
                    String key = (String) it.next();
                    AILog.infoText("DaemonNode", key + " : " + jsonObject.optDouble(key));
                }
                AILog.infoText("DaemonNode", "common wakeups:\n " + common_wakeups);

                readyChecker.daemon.connection.publish("wakeup.upgrade.common.thresh", new String[]{common_wakeups});
            } catch (JSONException e) {
                AILog.errorText("DaemonNode", "common wakeups error !");
            }
        }
    }
}
