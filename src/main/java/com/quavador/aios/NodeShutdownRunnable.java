/*
 * When run, asks the DataNode singleton to upload its old track cache.
 */
package com.quavador.aios;

import com.quavador.aios.nodes.DataNode;

class NodeShutdownRunnable implements Runnable {
    final DaemonService service;

    NodeShutdownRunnable(DaemonService service) {
        this.service = service;
    }

    @java.lang.Override
    public void run() {
        DataNode.getInstance().uploadOldTrackCache();
    }
}
