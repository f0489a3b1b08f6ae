/*
 * Runs storage broadcasts off the receiver's thread. Eject calls onStorageEjected. Mount calls
 * startLogcatIfNeeded. LOG_RESTART sets logcatRestarting before calling startLogcatIfNeeded. A
 * STATE broadcast calls startLogcatIfNeeded only when its state is "ready".
 */
package com.quavador.aios.receiver;

import android.content.Intent;

import com.quavador.log.AILog;

class StorageEventThread extends Thread {
    StorageEventThread(ExternalStorageListener externalStorageListener, Intent intent) {
        this.externalStorageListener = externalStorageListener;
        this.intent = intent;
    }

    final ExternalStorageListener externalStorageListener;
    final Intent intent;

    @Override
    public void run() {

        // SD卡状态
        String action = intent.getAction();
        // Media actions must match exactly, while the aios actions are matched by prefix.
        if (action.equals(
                "android.intent.action.MEDIA_EJECT")) {
            externalStorageListener.onStorageEjected();
        } else if (action.equals(
                "android.intent.action.MEDIA_MOUNTED")) {
            externalStorageListener.startLogcatIfNeeded();
        } else if (action.startsWith(
                "aios.intent.action.LOG_RESTART")) {
            AILog.errorText("ExternalStorageListener", "[hint]"
                    + " logcat stopped. LOG切割 -" + "-RESTART！");
            // Setting the flag before the restart suppresses the start dialog for this log
            // rotation.
            ExternalStorageListener.logcatRestarting = true;
            externalStorageListener.startLogcatIfNeeded();
        } else if (action.startsWith("aios.intent.action.STATE")) {
            String status = intent.getStringExtra("aios.intent.extra.STATE");
            if (status.equals("ready")) {
                externalStorageListener.startLogcatIfNeeded();
            }

        }
    }
}
