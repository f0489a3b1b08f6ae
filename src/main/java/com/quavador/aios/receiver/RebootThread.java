/*
 * Stops the daemon service if an instance exists, then ends the whole process with System.exit(0).
 * It runs after DaemonReceiver has set the foreground flag that blocks repeated reboots.
 */
package com.quavador.aios.receiver;

import com.quavador.aios.DaemonService;
import com.quavador.log.AILog;

class RebootThread extends Thread {
    RebootThread(DaemonReceiver daemonReceiver) {
        this.daemonReceiver = daemonReceiver;
    }

    final DaemonReceiver daemonReceiver;

    @Override
    public void run() {
        if (DaemonService.getInstance() != null) {
            AILog.infoText("DaemonReceiver", "aios reboot - "
                    + "DaemonService.stopSelf()");
            DaemonService.getInstance().stopSelf();
        }
        // 杀本身进程
        System.exit(0);
    }
}
