/*
 * For every name in the daemon's systemDaemonNodes, in list order, resets its watchdog timer entry
 * to -1 and then raises an "init" watchdog event for it.
 */
package com.quavador.aios.nodes;

class InitAllNodesTask implements Runnable {
    final DaemonNode daemon;

    InitAllNodesTask(DaemonNode daemon) {
        this.daemon = daemon;
    }

    @Override
    public void run() {
        for (final String node : daemon.systemDaemonNodes) {
            daemon.watchdogTimers.put(node, -1L);
            daemon.onWatchdogEvent("init", node);
        }
    }
}
