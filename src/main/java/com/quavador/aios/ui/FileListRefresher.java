/*
 * Reloads the dialog's entries for currentPath into the existing items list and notifies the
 * adapter, so the ListView redraws without a new adapter.
 */
package com.quavador.aios.ui;

import java.util.List;

class FileListRefresher implements Runnable {
    final FileBrowserDialog browser;

    FileListRefresher(FileBrowserDialog browser) {
        this.browser = browser;
    }

    @Override
    public void run() {

        browser.items.clear();
        List<String> entries = browser.listEntries(browser.currentPath);
        for (int j = 0; j < entries.size(); j++) {
            browser.items.add(entries.get(j));
        }
        browser.adapter.notifyDataSetChanged();

    }
}
