/*
 * Thread that starts the engine from DaemonReceiver with the label and binary name stored on
 * DaemonService. It runs the same node set as the delayed start.
 */
package com.quavador.aios;

import android.text.TextUtils;

import com.quavador.aios.nodes.ContactsInfoNode;
import com.quavador.aios.nodes.DaemonNode;
import com.quavador.aios.nodes.DataNode;
import com.quavador.aios.nodes.KeysInitNode;
import com.quavador.aios.nodes.PlayerNode;
import com.quavador.aios.nodes.RecorderNode;
import com.quavador.log.AILog;

class StartAiosThread extends Thread {
    final DaemonService.DaemonReceiver receiver;

    StartAiosThread(DaemonService.DaemonReceiver receiver) {
        this.receiver = receiver;
    }

    @java.lang.Override
    public void run() {
        AILog.errorText("DaemonService", "DaemonReceiver#");
        // The label is empty until BootloaderRunnable has built it; in that case nothing starts.
        if (TextUtils.isEmpty(this.receiver.service.label)) {
            AILog.errorText("DaemonService", "aiosconf is empty!");
            return;
        }
		// PlayerNode and RecorderNode are created new for each start, while the other nodes are
		// shared singletons.
		Bootloader.start(this.receiver.service.getApplicationContext(), this.receiver.service.label, this.receiver.service.binaryName, ContactsInfoNode.getInstance(AIOSApplication.getContext()), new PlayerNode(), new RecorderNode(), DaemonNode.getInstance(), DataNode.getInstance(), KeysInitNode.getInstance());
    }
}
