/*
 * Handles the AUDIO_STREAM broadcast by saving a new player output stream in preferences and then
 * broadcasting a reboot request.
 */
package com.quavador.aios.nodes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.quavador.aios.AIOSApplication;
import com.quavador.aios.storage.PrefUtil;

class AudioStreamReceiver extends BroadcastReceiver {

    final PlayerNode node;

    AudioStreamReceiver(PlayerNode node) {
        this.node = node;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("aios.intent.action.AUDIO_STREAM")) {
            // A missing extra and a missing preference both default to STREAM_ALARM, so an intent
            // without the extra matches an unset preference and does nothing.
            final int newStream = intent.getIntExtra("AUDIO_STREAM", AudioManager.STREAM_ALARM);
            int oldStream = PrefUtil.getInt(AIOSApplication.getContext(),
                    "player_stream", AudioManager.STREAM_ALARM);

            // An unchanged stream skips both the write and the reboot broadcast, so resending the
            // current stream never triggers a reboot.
            if (newStream != oldStream) {
                PrefUtil.putInt(AIOSApplication.getContext(),
                        "player_stream", newStream);
                context.sendBroadcast(new Intent("aios.intent.action.REBOOT"));
            }
        }
    }
}
