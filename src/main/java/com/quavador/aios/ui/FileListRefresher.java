package com.quavador.aios.ui;

import java.util.List;

/**
 * Refills the adapter's own list for currentPath in place, then tells the adapter to redraw.
 */
class FileListRefresher implements Runnable {
    final FileBrowserDialog browser;

    FileListRefresher(FileBrowserDialog browser) {
        this.browser = browser;
    }

    @Override
    public void run() {

        browser.items.clear();
        List<String> tmpItems = browser.listEntries(browser.currentPath);
        for (int j = 0; j < tmpItems.size(); j++) {
            browser.items.add(tmpItems.get(j));
        }
        browser.adapter.notifyDataSetChanged();

    }
}
