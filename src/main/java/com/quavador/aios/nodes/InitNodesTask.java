/*
 * Walks the daemon's coreNodes in order. For each one it first sets its watchdog timer entry to -1
 * and then raises an "init" watchdog event.
 */
package com.quavador.aios.nodes;

class InitNodesTask implements Runnable {

    final DaemonNode daemon;

    InitNodesTask(DaemonNode daemon) {
        this.daemon = daemon;
    }

    @Override
    public void run() {
        for (final String node : daemon.coreNodes) {
            daemon.watchdogTimers.put(node, -1L);
            daemon.onWatchdogEvent("init", node);
        }
    }
}
