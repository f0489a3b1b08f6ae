package com.quavador.service.track;

/**
 * Runs a delayed track-ID request from scheduleRetry on the handler thread.
 */
class TrackIdTask implements Runnable {
    final TrackManager manager;
    TrackIdTask(TrackManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.requestTrackId();
    }
}
