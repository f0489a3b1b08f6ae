/*
 * Builds the dialog, shows it as a system alert window, and keeps it in the application's dialogs
 * array at the given index.
 */
package com.quavador.aios;

class ShowDialogIndexRunnable implements Runnable {
    final AIOSApplication application;
    final int index;
    final android.app.AlertDialog.Builder builder;

    ShowDialogIndexRunnable(AIOSApplication application, int index, android.app.AlertDialog.Builder builder) {
        this.application = application;
        this.index = index;
        this.builder = builder;
    }

    @java.lang.Override
    public void run() {
        // Storing the dialog at its index lets other code reach it later; this overwrites any
        // earlier dialog in that slot.
        this.application.dialogs[this.index] = this.builder.create();
        // The system alert window type lets a dialog built outside an activity be shown.
        this.application.dialogs[this.index].getWindow().setType(android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        this.application.dialogs[this.index].setCanceledOnTouchOutside(false);
        this.application.dialogs[this.index].show();
    }
}
