/*
 * Wraps the lookup of the system AudioManager in a Callable, so PlayerNode can run it as a
 * FutureTask on the main looper and wait for the result.
 */
package com.quavador.aios.nodes;

import android.media.AudioManager;

import com.quavador.aios.AIOSApplication;

import java.util.concurrent.Callable;

class AudioManagerCallable implements Callable {

    final PlayerNode owner;

    AudioManagerCallable(PlayerNode playerNode) {
        owner = playerNode;
    }

    /**
     * 获取语音管理
     *
     * @return Audio manager.
     *
     * @throws Exception
     */
    public AudioManager getAudioManager() throws Exception {
        return (AudioManager) AIOSApplication.getContext().getSystemService("audio");
    }

    @Override
    public Object call() throws Exception {
        return getAudioManager();
    }
}
