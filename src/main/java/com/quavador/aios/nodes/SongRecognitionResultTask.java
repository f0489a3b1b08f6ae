/*
 * Publishes a song recognition outcome on musicrecognition.query.result. An empty or null result
 * counts as failure and sends null plus a user-facing message, with one message for error code 503
 * and another for every other code. A recognised title is sent with a prefix in a one-element
 * array, with no status entry.
 */
package com.quavador.aios.nodes;

import android.text.TextUtils;

class SongRecognitionResultTask implements Runnable {
    final ListenToSongsCallback callback;
    final String result;
    final int errorCode;
    SongRecognitionResultTask(ListenToSongsCallback callback, String result, int errorCode) {
        this.callback = callback;
        this.result = result;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        if (TextUtils.isEmpty(result)) {
            if (errorCode == 503) {
                callback.dataNode.connection.publish("musicrecognition.query.result", new String[]{null, "识别不成功，请稍后再试"});
            } else {
                callback.dataNode.connection.publish("musicrecognition.query.result", new String[]{null, "识别不成功,你可以调大音量后再叫我哦"});
            }
        } else {
            callback.dataNode.connection.publish("musicrecognition.query.result", new String[]{"这是" + result});
        }
    }

}
