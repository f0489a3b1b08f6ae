/*
 * Button listener for SettingActivity dialogs that dismisses the dialog without other action.
 */
package com.quavador.aios;

class SettingDismissListener implements android.content.DialogInterface.OnClickListener {
    final SettingActivity activity;
    SettingDismissListener(SettingActivity activity) {
        this.activity = activity;
    }

    @java.lang.Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
