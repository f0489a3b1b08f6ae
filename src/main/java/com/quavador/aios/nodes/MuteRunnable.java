/*
 * Starts the ducking that AbandonFocusRunnable later undoes: on the first run after a release it
 * sets speakingFlag, requests focus on the helper's stream with the given gain, publishes
 * sdk.audio.mute and posts INSERT_START. Apart from that, while the owner's third track is playing
 * it sets pendingFlag once and posts MAP_TTS_MUTE, so repeated runs post each intent only once
 * until the flags are cleared.
 */
package com.quavador.aios.nodes;

import android.content.Intent;

import com.quavador.aios.AIOSApplication;
import com.quavador.log.AILog;

class MuteRunnable implements Runnable {

    final AudioFocusHelper focusHelper;
    final int focusGain;

    MuteRunnable(AudioFocusHelper focusHelper, int focusGain) {
        this.focusHelper = focusHelper;
        this.focusGain = focusGain;
    }

    @Override
    public void run() {
        if (!focusHelper.owner.speakingFlag) {
            focusHelper.owner.speakingFlag = true;
            focusHelper.owner.audioManager.requestAudioFocus(focusHelper.focusListener,
                    focusHelper.streamType, focusGain);
            focusHelper.owner.connection.publish("sdk.audio.mute");
            AIOSApplication.postIntent(new Intent("audiomanager.intent.action.INSERT_START"));
        }
        
        AILog.errorText("PlayerNode","<><><>---0:"+focusHelper.owner.tracks[0].isPlaying()+"1:"+focusHelper.owner.tracks[1].isPlaying()+"2:"+focusHelper.owner.tracks[2].isPlaying());
        if (focusHelper.owner.tracks[2].isPlaying() && !focusHelper.owner.pendingFlag) {
            focusHelper.owner.pendingFlag = true;
            AIOSApplication.postIntent(new Intent("audiomanager.intent.action.MAP_TTS_MUTE"));
        }
    }
}
