package com.quavador.aios.nodes;

import android.content.Intent;

import com.quavador.aios.AIOSApplication;
import com.quavador.log.AILog;

class AbandonFocusRunnable implements Runnable {
    final AudioFocusHelper player;

    AbandonFocusRunnable(AudioFocusHelper player) {
        this.player = player;
    }

    @Override
    public void run() {
        AILog.infoText("PlayerNode", "aios audio - run abandon timer " + System.currentTimeMillis());
        if(player.owner.pendingFlag) {
            player.owner.pendingFlag = false;
            AIOSApplication.postIntent(new Intent("audiomanager.intent.action.MAP_TTS_UNMUTE"));
        }
        if (player.owner.speakingFlag) {
            player.owner.speakingFlag = false;
            player.owner.audioManager.abandonAudioFocus(player.focusListener);
            player.owner.connection.publish("sdk.audio.unmute");
            AIOSApplication.postIntent(new Intent("audiomanager.intent.action.INSERT_STOP"));
        }
    }
}
