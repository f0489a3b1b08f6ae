/*
 * When run, shows the message as a short toast through the static AIOSApplication.context. Toast
 * needs a thread with a Looper, such as the main thread.
 */
package com.quavador.aios;

import android.widget.Toast;

class ToastRunnable implements Runnable {
    final AIOSApplication application;
    final String message;

    ToastRunnable(AIOSApplication application, String message) {
        this.application = application;
        this.message = message;
    }

    @java.lang.Override
    public void run() {
        Toast.makeText(AIOSApplication.context, this.message, android.widget.Toast.LENGTH_SHORT).show();
    }
}
