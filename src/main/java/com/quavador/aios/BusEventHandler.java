/*
 * Handler used by the "__police" client: on a "bus.event" publish whose first part is "join", it
 * logs the event and queues the joined node's name, which Bootloader.start waits for to free a
 * start slot. Requests get a null response.
 */
package com.quavador.aios;

class BusEventHandler implements RequestHandler {

    final BusStarterThread owner;

    BusEventHandler(BusStarterThread owner) {
        this.owner = owner;
    }

    @Override
    public void send(String topic, byte[]... params) throws Exception {
        if (topic.equals("bus.event")) {
            String action = new String(params[0]);
            String name = new String(params[1]);
            if (action.equals("join")) {
                Bootloader.appendLog(name + " join");
                Bootloader.readyQueue.offer(name);
            }
        }
    }

    @Override
    public Response request(String path, byte[]... params) throws Exception {
        return null;
    }

}
