package com.quavador.aios;

/**
 * Modify button of the notice shown when the bus fails to start: it opens the settings screen,
 * where the bus and cloud servers are set, and closes the dialog.
 */
class DialogPositiveListener implements android.content.DialogInterface.OnClickListener {
    final AIOSApplication application;

    DialogPositiveListener(AIOSApplication application) {
        this.application = application;
    }

    @java.lang.Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        android.content.Intent intent = new android.content.Intent(this.application, SettingActivity.class);
        // Started from the application context, so it needs a new task.
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        this.application.startActivity(intent);
        dialog.dismiss();
    }
}
