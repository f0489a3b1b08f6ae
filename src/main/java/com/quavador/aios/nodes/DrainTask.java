package com.quavador.aios.nodes;

class DrainTask implements Runnable {

    final DaemonNode owner;

    DrainTask(DaemonNode daemonNode) {
        owner = daemonNode;
    }

    @Override
    public void run() {
        // Wraps stopListening so it can be posted as a Runnable.
        owner.micView.stopListening();
    }
}
