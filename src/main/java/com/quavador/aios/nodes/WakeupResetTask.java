package com.quavador.aios.nodes;

class WakeupResetTask implements Runnable {

    final RecorderNodeReceiver receiver;

    WakeupResetTask(RecorderNodeReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        // The only effect is clearing receivedStopRecently on receiver.node.
        receiver.node.receivedStopRecently = false;
    }
}
