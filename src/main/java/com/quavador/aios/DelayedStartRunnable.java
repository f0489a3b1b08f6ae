package com.quavador.aios;

import com.quavador.aios.nodes.ContactsInfoNode;
import com.quavador.aios.nodes.DaemonNode;
import com.quavador.aios.nodes.DataNode;
import com.quavador.aios.nodes.KeysInitNode;
import com.quavador.aios.nodes.PlayerNode;
import com.quavador.aios.nodes.RecorderNode;
import com.quavador.log.AILog;

/**
 * Runs 20 s after BootloaderRunnable. It unregisters the intro receiver first, then starts the
 * engine on its own thread with the label built there and a new player and recorder node.
 */
class DelayedStartRunnable implements Runnable {
    final BootloaderRunnable boot;
    DelayedStartRunnable(BootloaderRunnable boot) {
        this.boot = boot;
    }
    @java.lang.Override
    public void run() {
        AILog.errorText("DaemonService", "start aios by delay 20s.");
        this.boot.service.unregisterIntroReceiver();
        // Bootloader.start waits for the bus, so it runs on a thread of its own, as StartAiosThread
        // does: the main thread stays free to show the notice when the bus can't be reached.
        new Thread("bootloader") {
            @java.lang.Override
            public void run() {
                Bootloader.start(boot.service.getApplicationContext(), boot.service.label, boot.binaryName, ContactsInfoNode.getInstance(AIOSApplication.getContext()), new PlayerNode(), new RecorderNode(), DaemonNode.getInstance(), DataNode.getInstance(), KeysInitNode.getInstance());
            }
        }.start();
    }

}
