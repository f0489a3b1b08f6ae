/*
 * Each run of this task, scheduled on the node's BusClient, asks the bus for the state, and once
 * it has seen "asleep" or "awake" it stops asking. From then on it sends every queued message and
 * sets taskId to 0; until then it schedules node.task again one second later and stores the new
 * id.
 */
package com.quavador.aios;

/**
 * Polls the AIOS state until it is asleep or awake, then flushes the node's queued messages.
 */
class StateWatcher implements Runnable {

    final NodeThread node;
    private boolean checking;

    StateWatcher(NodeThread node) {
        this.node = node;
        checking = true;
    }

    @Override
    public void run() {
        if (checking) {
            // Null data, such as an error reply, counts as not ready yet.
            Response response = node.connection.requestWithArgs("/keys/aios/state", "get");
            if (response.data != null) {
                String state = new String(response.data);
                if ("asleep".equals(state) || "awake".equals(state)) {
                    checking = false;
                }
            }
        }
        if (!checking) {
            // The queue is drained under the node's lock, as is the rescheduling below.
            synchronized (node) {
                MessageBuilder msg;
                for (; ; ) {
                    msg = node.messageQueue.poll();
                    if (msg == null) {
                        break;
                    }
                    node.connection.send(msg);
                }
                node.taskId = 0;
                return;
            }
        }
        synchronized (node) {
            // The new task id replaces the previous one.
            node.taskId = node.connection.schedule(node.task, 1000);
        }
    }
}
