/*
 * Confirm button handler for SettingActivity: it asks the activity to schedule a reboot, then
 * closes the dialog.
 */
package com.quavador.aios;

class ConfirmDialogListener implements android.content.DialogInterface.OnClickListener {
    final SettingActivity activity;

    ConfirmDialogListener(SettingActivity activity) {
        this.activity = activity;
    }

    @java.lang.Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        this.activity.scheduleReboot();
        dialog.dismiss();
    }
}
