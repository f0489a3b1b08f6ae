/*
 * Turns a tap on a list entry into navigation: ".." moves the dialog's currentPath to its parent,
 * and any other entry is appended as a child. The dialog's refresher is then posted to reload the
 * list.
 */
package com.quavador.aios.ui;

import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

class FileItemClickListener implements AdapterView.OnItemClickListener {
    final FileBrowserDialog browser;

    FileItemClickListener(FileBrowserDialog browser) {
        this.browser = browser;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String selectedFileString = (String) parent.getItemAtPosition(position);
        if (selectedFileString.equals("..")) {
            browser.currentPath = browser.getParentPath(browser.currentPath);
        } else {
            // Avoids a double slash at the root: "/" plus "sdcard" gives "/sdcard". A tapped file
            // is appended too; listing a file yields null, so the list then shows only "..".
            if (browser.currentPath.equals("/")) {
                browser.currentPath = browser.currentPath + selectedFileString;
            } else {
                browser.currentPath = browser.currentPath + "/" + selectedFileString;
            }
        }
        if (browser.mode == 1)
            browser.pathView.setText(browser.currentPath);
        new Handler().post(browser.refresher);
    }
}
