/*
 * Fires when a request has been with the handler for 5 seconds. Without oncallCallback it throws,
 * and because it runs inside serve, that ends the client with the error. Otherwise it sends an
 * empty response so the requester stops waiting, then reports the request to the callback.
 */
package com.quavador.aios;

import java.io.IOException;

class OncallTimeoutTask implements Runnable {

    final BusClient client;

    OncallTimeoutTask(BusClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        // Without a callback the handler timeout is fatal
        if (this.client.oncallCallback == null) {
            if (this.client.currentRequest == null) {
                throw new RuntimeException(" oncall timeout . Can not do time consuming operation in function of oncall!");
            } else {
                throw new RuntimeException(this.client.currentRequest.getText(1) + " oncall timeout . Can not do time consuming operation in function of oncall!");
            }
        }
        // The empty reply answers the bus for the stuck request; a write failure is only printed.
        try {
            client.connection.writeMessage(new MessageBuilder().addStrings("response"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        StringBuilder errorMessage = new StringBuilder();
        // Parts are joined with spaces: parts "request" and "/a/b" give "request /a/b " ahead of
        // the timeout text.
        for (int i = 0; client.currentRequest != null && i < client.currentRequest.parts.size(); i++) {
            errorMessage.append(client.currentRequest.getText(i));
            errorMessage.append(" ");
        }

        if (this.client.currentRequest == null || errorMessage.length() == 0) {
            this.client.oncallCallback.onMessage("oncall timer out!");
        } else {
            this.client.oncallCallback.onMessage(errorMessage.toString() + " oncall timeout . Can not do time consuming operation in function of oncall!");
        }
    }

}
