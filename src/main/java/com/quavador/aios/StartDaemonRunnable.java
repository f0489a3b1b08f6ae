/*
 * When run, starts DaemonService through the application context.
 */
package com.quavador.aios;

import android.content.Intent;

class StartDaemonRunnable implements Runnable {
    final AIOSApplication application;
    StartDaemonRunnable(AIOSApplication application) {
        this.application = application;
    }
    @java.lang.Override
    public void run() {
        AIOSApplication.getContext().startService(new Intent(AIOSApplication.getContext(), DaemonService.class));
    }
}
