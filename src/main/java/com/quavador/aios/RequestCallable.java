/*
 * Carries a request from another thread to the BusClient owner: sendRequest is called on the owner
 * thread, where it writes directly, and the FutureTask wrapping this object returns the Response
 * to the waiting caller.
 */
package com.quavador.aios;

import java.util.concurrent.Callable;

class RequestCallable implements Callable {

    final BusClient client;
    final MessageBuilder request;

    RequestCallable(BusClient client, MessageBuilder request) {
        this.client = client;
        this.request = request;
    }

    public Response performRequest() throws Exception {
        return client.sendRequest(request);
    }

    @Override
    public Object call() throws Exception {
        return this.performRequest();
    }

}
