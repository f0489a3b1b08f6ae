package com.quavador.aios.nodes;

import android.media.AudioManager;

import com.quavador.log.AILog;

/**
 * Only logs focus changes; it never pauses or ducks playback in response.
 */
class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    final AudioFocusHelper player;

    AudioFocusListener(AudioFocusHelper player) {
        super();
        this.player = player;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            default:
                AILog.infoText("PlayerNode", "aios audio - audio focus type: " + player.streamType + ", change: " + focusChange);
                break;
        }
    }
}
