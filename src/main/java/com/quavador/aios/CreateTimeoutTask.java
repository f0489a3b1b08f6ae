/*
 * Timer task that the BusClient constructor schedules 3 seconds ahead and cancels when done. If it
 * fires first, closing the connection makes the pending connect or join fail, so the constructor
 * throws.
 */
package com.quavador.aios;

import java.util.TimerTask;

class CreateTimeoutTask extends TimerTask {

    final BusClient client;

    CreateTimeoutTask(BusClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        Logger.info(BusClient.logTag, this.client.name + "\t create timeout, force close");
        if (this.client.connection != null) {
            this.client.connection.close();
        }
    }

}
