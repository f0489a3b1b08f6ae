package com.quavador.aios.nodes;

import android.content.Intent;

import com.quavador.aios.AIOSApplication;
import com.quavador.log.AILog;

class MuteRunnable implements Runnable {

    final AudioFocusHelper player;
    final int focusGain;

    MuteRunnable(AudioFocusHelper player, int focusGain) {
        this.player = player;
        this.focusGain = focusGain;
    }

    @Override
    public void run() {
        // speakingFlag makes the focus request, the mute publish and INSERT_START happen once
        // until AbandonFocusRunnable clears it.
        if (!player.owner.speakingFlag) {
            player.owner.speakingFlag = true;
            player.owner.audioManager.requestAudioFocus(player.focusListener,
                    player.streamType, focusGain);
            player.owner.connection.publish("sdk.audio.mute");
            AIOSApplication.postIntent(new Intent("audiomanager.intent.action.INSERT_START"));
        }
        
        AILog.errorText("PlayerNode","<><><>---0:"+player.owner.tracks[0].isPlaying()+"1:"+player.owner.tracks[1].isPlaying()+"2:"+player.owner.tracks[2].isPlaying());
        // Assumes tracks has at least three entries. MAP_TTS_MUTE is sent once per pendingFlag
        // cycle while track 2 plays.
        if (player.owner.tracks[2].isPlaying() && !player.owner.pendingFlag) {
            player.owner.pendingFlag = true;
            AIOSApplication.postIntent(new Intent("audiomanager.intent.action.MAP_TTS_MUTE"));
        }
    }
}
