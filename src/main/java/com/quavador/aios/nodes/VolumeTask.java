/*
 * Passes a volume level to the daemon's mic view, first starting listening if the view is not yet
 * listening. The first byte array is parsed as a decimal float, and a non-numeric value throws
 * NumberFormatException on the running thread.
 */
package com.quavador.aios.nodes;

class VolumeTask implements Runnable {

    final DaemonNode daemon;
    final byte[][] volumeData;

    VolumeTask(DaemonNode daemon, byte[][] volumeData) {
        this.daemon = daemon;
        this.volumeData = volumeData;
    }

    @Override
    public void run() {
        if (!daemon.micView.isListening()) {
            daemon.micView.startListening();
        }
        daemon.micView.setVolume(Float.valueOf(new String(volumeData[0])));
    }
}
