/*
 * Reacts to a watched node by its kind each time the task runs. For a third-party node it posts a
 * start intent built from the node name. For a core node, while the app is not in the foreground,
 * it reports a crash when the daemon is asleep and otherwise throws on a new thread. Every path
 * except the remote-bus early return schedules the task again in 3 s and records the timer id.
 * Nodes in neither list are only rescheduled.
 */
package com.quavador.aios.nodes;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.quavador.aios.AIOSApplication;
import com.quavador.log.AILog;

/**
 * Watchdog loop for one node. Each run counts a restart, reschedules itself after 3 s and stores
 * the new timer id in watchdogTimers.
 */
class WatchdogTask implements Runnable {
    final DaemonNode daemon;
    /**
     * Counts every run, not only real restarts. It is never reset and appears only in the restart
     * log line.
     */
    private int restartCount;
    /**
     * Starts equal to nodeName. WatchdogRebootTask reads it to build its crash message.
     */
    String currentNode;
    final String nodeName;

    WatchdogTask(DaemonNode daemon, String nodeName) {
        this.daemon = daemon;
        this.nodeName = nodeName;
        this.currentNode = nodeName;
        this.restartCount = 0;
    }

    @Override
    public void run() {
        restartCount++;
        if (daemon.thirdPartyNodes.contains(currentNode)) {
            AILog.debugText("DaemonNode", "watchdog: restart " + currentNode + " node, " + restartCount);
            // Example: a node named "music" gives aios.intent.action.START_MUSIC_NODE, and any
            // name containing "sdk" maps to START_SDK_NODE.
            Intent restartIntent = new Intent("aios.intent.action.START_" + (currentNode.contains("sdk") ? "SDK" : currentNode.toUpperCase()) + "_NODE");
            restartIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            AIOSApplication.postIntent(restartIntent);
        } else if (daemon.coreNodes.contains(currentNode) && !AIOSApplication.isForegroundState()) {
            if (PreferenceManager.getDefaultSharedPreferences(AIOSApplication.getContext()).getBoolean("is_use_remote_bus_server", false)) {
                AILog.warnText("DaemonNode", "watchdog: core node:" + currentNode + " exit unexpected. Remote mode is on, Ignore.");
                // Returning here skips the reschedule below, so watching stops for this node while
                // remote bus mode is on.
                return;
            }
            AILog.wtfText("DaemonNode", "watchdog: core node: " + currentNode + " exit unexpected. Reboot AIOS. state=" + daemon.aiosState);

            if (TextUtils.equals(daemon.aiosState, "asleep")) {
                AIOSApplication.reportCrash("watchdog: core node:" + currentNode + " exit unexpected. Reboot AIOS. state=" + daemon.aiosState);
            } else {
                new Thread(new WatchdogRebootTask(this)).start();
            }
        }
        // The newly scheduled timer id replaces the node's previous entry in watchdogTimers.
        long timer = daemon.connection.schedule(this, 3000);
        daemon.watchdogTimers.put(currentNode, timer);
    }
}
