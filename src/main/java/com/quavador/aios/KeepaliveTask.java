/*
 * Runs every 3 seconds on a serving BusClient. If more than 10 seconds have passed since the last
 * bus keepalive, it marks the client failed with "connection lost", which ends serve with an
 * exception; otherwise it schedules itself again.
 */
package com.quavador.aios;

class KeepaliveTask implements Runnable {

    final BusClient client;

    KeepaliveTask(BusClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        if (BusClient.nowMillis() - client.lastActivity > 10000) {
            client.running = false;
            client.failure = new RuntimeException("connection lost");
        } else {
            client.schedule(client.keepaliveTask, 3000);
        }
    }

}
