/*
 * Dialog button listener for the application that dismisses whichever dialog was clicked, whatever
 * button index it receives.
 */
package com.quavador.aios;

class AppDialogDismissListener implements android.content.DialogInterface.OnClickListener {
    final AIOSApplication application;

    AppDialogDismissListener(AIOSApplication application) {
        this.application = application;
    }

    @java.lang.Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
