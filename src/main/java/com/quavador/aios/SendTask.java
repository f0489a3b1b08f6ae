/*
 * Queued by BusClient.send from other threads; when it runs on the owner thread, send writes the
 * message directly.
 */
package com.quavador.aios;

class SendTask implements Runnable {

    final BusClient client;
    final MessageBuilder message;

    SendTask(BusClient client, MessageBuilder builder) {
        this.client = client;
        this.message = builder;
    }

    @Override
    public void run() {
        client.send(message);
    }
}
