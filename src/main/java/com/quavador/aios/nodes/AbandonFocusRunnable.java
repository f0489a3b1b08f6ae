/*
 * Releases what MuteRunnable set up: each flag on the shared owner is checked and cleared before
 * its release step, so a second run without a new mute in between does nothing.
 */
package com.quavador.aios.nodes;

import android.content.Intent;

import com.quavador.aios.AIOSApplication;
import com.quavador.log.AILog;

class AbandonFocusRunnable implements Runnable {
    final AudioFocusHelper focusHelper;

    AbandonFocusRunnable(AudioFocusHelper focusHelper) {
        this.focusHelper = focusHelper;
    }

    @Override
    public void run() {
        AILog.infoText("PlayerNode", "aios audio - run abandon timer " + System.currentTimeMillis());
        // pendingFlag is set only while track 2 was playing at mute time, so this unmute intent is
        // sent once for each MAP_TTS_MUTE posted.
        if(focusHelper.owner.pendingFlag) {
            focusHelper.owner.pendingFlag = false;
            AIOSApplication.postIntent(new Intent("audiomanager.intent.action.MAP_TTS_UNMUTE"));
        }
        if (focusHelper.owner.speakingFlag) {
            focusHelper.owner.speakingFlag = false;
            focusHelper.owner.audioManager.abandonAudioFocus(focusHelper.focusListener);
            focusHelper.owner.connection.publish("sdk.audio.unmute");
            AIOSApplication.postIntent(new Intent("audiomanager.intent.action.INSERT_STOP"));
        }
    }
}
