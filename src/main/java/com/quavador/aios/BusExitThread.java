/*
 * Asks the bus to exit through an anonymous client that joins under no name. Errors are only
 * printed, and the client is closed whenever one was created.
 */
package com.quavador.aios;

final class BusExitThread extends Thread {

    BusExitThread(String name) {
        super(name);
    }

    @Override
    public void run() {
        BusClient client = null;
        try {
            client = new BusClient();
            client.request("/bus/exit");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

}
