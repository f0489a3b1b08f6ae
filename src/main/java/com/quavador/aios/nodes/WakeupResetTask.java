package com.quavador.aios.nodes;

class WakeupResetTask implements Runnable {

    final RecorderNodeReceiver r;

    WakeupResetTask(RecorderNodeReceiver rr) {
        r = rr;
    }

    @Override
    public void run() {
        // The only effect is clearing receivedStopRecently on r.node.
        r.node.receivedStopRecently = false;
    }
}
