/*
 * Tracks the audio focus level PlayerNode wants and turns each change into a task scheduled on the
 * owner's connection. requestFocus and abandonFocus set focusLevel at once. Each then cancels any
 * request or abandon task still pending and schedules a new one, so only the latest change stays
 * pending. With no connection the level still changes, but nothing is scheduled.
 */
package com.quavador.aios.nodes;

import android.media.AudioManager;

import com.quavador.log.AILog;

class AudioFocusHelper {

    final PlayerNode owner;
    int streamType = AudioManager.STREAM_ALARM;
    private long requestTimer = -1;
    private long abandonTimer = -1;
    private int focusLevel = AudioManager.AUDIOFOCUS_NONE;
    AudioManager.OnAudioFocusChangeListener focusListener;

    public AudioFocusHelper(PlayerNode playerNode, int streamType) {
        owner = playerNode;
        focusListener = new AudioFocusListener(this);
        this.streamType = streamType;
    }

    /**
     * 获取焦点级别
     * @return Focus level.
     */
    public int getFocusLevel() {
        return focusLevel;
    }

    /**
     * 请求语音焦点
     * @param mode The mode of focus level.
     * @return Return true if request audio focus successfully.
     */
    public boolean requestFocus(int mode) {
        AILog.errorText("PlayerNode", "<request><><>---" + mode);
        // Asking again for the current mode does nothing. A request made after abandonFocus
        // cancels the delayed abandon task before scheduling its own.
        if (focusLevel != mode) {
            focusLevel = mode;
            if (owner.connection != null) {
                owner.connection.cancelTask(requestTimer);
                owner.connection.cancelTask(abandonTimer);
                requestTimer = owner.connection.schedule(new MuteRunnable(this, mode), 0);
            }
        }
        return true;
    }

    /**
     * 放弃语音焦点
     * @param delay The delay time for abandon audio focus.
     * @return Return true if abandon followed audio focus successfully.
     */
    public boolean abandonFocus(int delay) {
        AILog.errorText("PlayerNode", "<abandon><><>---" + focusLevel);
        // The level is reset before the delay has passed, so a requestFocus during the delay sees
        // a change and cancels the pending abandon task.
        if (focusLevel != AudioManager.AUDIOFOCUS_NONE) {
            focusLevel = AudioManager.AUDIOFOCUS_NONE;
            if (owner.connection != null) {
                owner.connection.cancelTask(requestTimer);
                owner.connection.cancelTask(abandonTimer);
                AILog.infoText("PlayerNode", "aios audio - set abandon timer " + System.currentTimeMillis() //
                        + ", delay: " + delay);
                abandonTimer = owner.connection.schedule(new AbandonFocusRunnable(this), delay);
            }
        }
        return true;
    }
}
