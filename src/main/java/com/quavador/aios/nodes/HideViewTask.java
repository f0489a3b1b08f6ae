/*
 * Hides the daemon's mic container with INVISIBLE, which keeps its layout space. Because it
 * touches a view, it must run on the UI thread.
 */
package com.quavador.aios.nodes;

import android.view.View;

class HideViewTask implements Runnable {
    final DaemonNode daemon;

    HideViewTask(DaemonNode daemon) {
        this.daemon = daemon;
    }

    @Override
    public void run() {
        daemon.micContainer.setVisibility(View.INVISIBLE);
    }
}
