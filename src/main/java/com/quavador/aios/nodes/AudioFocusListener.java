/*
 * Logs every audio focus change together with the helper's stream type; the switch has only a
 * default branch, so no focus change alters playback or any flag.
 */
package com.quavador.aios.nodes;

import android.media.AudioManager;

import com.quavador.log.AILog;

class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    final AudioFocusHelper focusHelper;

    AudioFocusListener(AudioFocusHelper focusHelper) {
        super();
        this.focusHelper = focusHelper;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            default:
                AILog.infoText("PlayerNode", "aios audio - audio focus type: " + focusHelper.streamType + ", change: " + focusChange);
                break;
        }
    }
}
