package com.quavador.aios;

/**
 * Builds the dialog and shows it as a system alert window that ignores outside touches; no
 * reference is kept, so only its own buttons close it.
 */
class ShowDialogRunnable implements Runnable {
    final AIOSApplication application;
    final android.app.AlertDialog.Builder builder;
    ShowDialogRunnable(AIOSApplication application, android.app.AlertDialog.Builder builder) {
        this.application = application;
        this.builder = builder;
    }
    @java.lang.Override
    public void run() {
        android.app.AlertDialog dialog = this.builder.create();
        dialog.getWindow().setType(android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
