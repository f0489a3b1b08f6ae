/*
 * Receives one recognition run's events: recording start, result code with text, finish.
 */
package com.quavador.service.data;

public interface ListenCallback {

    void onRecordStart();

    void onResult(int errorCode, String result);

    void onFinished();
}
