/*
 * Puts the given text into the detail TextView of the daemon's mic container and then makes the
 * container visible, the counterpart of HideViewTask. It touches views, so it must run on the UI
 * thread.
 */
package com.quavador.aios.nodes;

import android.view.View;
import android.widget.TextView;

import com.quavador.aios.R;

class ShowTextTask implements Runnable {
    final DaemonNode daemon;
    final String text;

    ShowTextTask(DaemonNode daemon, String text) {
        this.daemon = daemon;
        this.text = text;
    }

    @Override
    public void run() {
        TextView tv = daemon.micContainer.findViewById(R.id.detail);
        tv.setText(text);
        daemon.micContainer.setVisibility(View.VISIBLE);
    }
}
