/*
 * WatchdogTask runs this on a fresh thread, where it throws an uncaught RuntimeException naming
 * the watched node and the daemon's current state.
 */
package com.quavador.aios.nodes;

class WatchdogRebootTask implements Runnable {
    final WatchdogTask watchdog;

    WatchdogRebootTask(WatchdogTask watchdog) {
        this.watchdog = watchdog;
    }

    @Override
    public void run() {
        throw new RuntimeException("watchdog: core node: " + watchdog.currentNode + " exit unexpected. Reboot AIOS. state=" + watchdog.daemon.aiosState);
    }
}
