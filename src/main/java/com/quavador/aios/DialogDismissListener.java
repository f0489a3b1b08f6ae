/*
 * Dialog button listener for the application that dismisses whichever dialog was clicked, whatever
 * button index it receives.
 */
package com.quavador.aios;

class DialogDismissListener implements android.content.DialogInterface.OnClickListener {
    final AIOSApplication application;

    DialogDismissListener(AIOSApplication application) {
        this.application = application;
    }

    @java.lang.Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
