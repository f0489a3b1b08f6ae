/*
 * Sends the same reboot broadcast as a long press on the mic icon, also reaching receivers in
 * stopped packages.
 */
package com.quavador.aios;

import android.content.Intent;

class RebootRunnable implements Runnable {
    final SettingActivity activity;

    RebootRunnable(SettingActivity activity) {
        this.activity = activity;
    }

    @java.lang.Override
    public void run() {
        Intent intent = new Intent("aios.intent.action.REBOOT");
        // addFlags keeps any flags already set and adds this one.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        this.activity.getApplicationContext().sendBroadcast(intent);
    }
}
