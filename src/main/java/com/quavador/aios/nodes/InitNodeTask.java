/*
 * Resets the watchdog timer for one node key to -1 on its DaemonNode, then reports an "init"
 * watchdog event for that key.
 */
package com.quavador.aios.nodes;

// 重置节点的看门狗计时并上报 init
class InitNodeTask implements Runnable {
    final String key;
    final DaemonNode owner;

    InitNodeTask(DaemonNode daemonNode, String key) {
        owner = daemonNode;
        this.key =  key;
    }

    @Override
    public void run() {
        owner.watchdogTimers.put(key, -1L);
        owner.onWatchdogEvent("init", key);
    }
}
