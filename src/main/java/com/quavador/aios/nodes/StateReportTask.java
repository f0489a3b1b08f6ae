/*
 * Publishes the recorder's current recorderState on recorder.state and stores it under
 * /keys/recorder/state, reading the value at run time rather than when the task was scheduled.
 */
package com.quavador.aios.nodes;

class StateReportTask implements Runnable {

    final RecorderHandler handler;

    StateReportTask(RecorderHandler recorderHandler) {
        handler = recorderHandler;
    }

    @Override
    public void run() {
        handler.recorder.connection.publish("recorder.state", new String[]{handler.recorder.recorderState});
        handler.recorder.connection.requestWithArgs("/keys/recorder/state", new String[]{"set", handler.recorder.recorderState});
    }
}
