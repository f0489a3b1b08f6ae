package com.quavador.service.track;

/**
 * Polls every 60 s. Five consecutive polls without a location stop the loop.
 */
class TrackPointTask implements Runnable {
    final TrackManager manager;
    TrackPointTask(TrackManager manager) {
        this.manager = manager;
    }
    @Override
    public void run() {
        if (!manager.stopped) {
            if (manager.recordPoint()) {
                manager.idleRetries = 5;
            } else {
                manager.idleRetries--;
            }
            if (manager.idleRetries > 0 && !manager.stopped) {
                manager.handler.postDelayed(this, manager.updateDelayMs);
            }
        }
    }
}
