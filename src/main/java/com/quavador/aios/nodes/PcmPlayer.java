/*
 * Plays PCM for one named player through an AudioTrack fed by a priority queue: the enqueue
 * methods cut data into TtsPcm chunks and offer them, and a PcmPlayerTask thread created in start
 * drains the queue. start must run before enqueueing, since until then queue is null and
 * enqueueChunks drops data. shutUp and the emergency provider cut playback short by flushing the
 * track.
 */
package com.quavador.aios.nodes;

import android.media.AudioTrack;

import com.quavador.aios.storage.ElementFactory;
import com.quavador.aios.storage.PriorityMessageQueue;
import com.quavador.log.AILog;

import java.util.Arrays;

class PcmPlayer {
    
    boolean paused;
    final PlayerNode node;
    AudioTrack audioTrack;
    String name;
    volatile boolean playing;
    private Thread playThread;
    int frameSize;
    int bufferSize;
    private ElementFactory<TtsPcm> emergencyProvider;
    PriorityMessageQueue<TtsPcm> queue;
    /**
     * Id of the tts being played; -1 means none, and shutUp with a nonzero id flushes only when it
     * equals this value.
     */
    long curTtsId;
    boolean ready;
 
    public PcmPlayer(PlayerNode node, boolean paused, String name) {
        this.emergencyProvider = new EmergencyPcmProvider(this);
        this.playThread = null;
        this.paused = false;
        this.playing = false;
        this.audioTrack = null;
        this.frameSize = 0;
        this.bufferSize = 0;
        this.curTtsId = -1L;
        this.ready = true;
        this.node = node;

        this.paused = paused;
        this.name = name;
    }

    /**
     * Pause, flush, play discards audio written to the track but not yet played and resumes at
     * once, so the next data plays without delay; audioTrack must already be set.
     */
    final void flushAndRestart() {
        audioTrack.pause();
        audioTrack.flush();
        audioTrack.play();
    }
    
    /**
     * Sleeps 5 ms per frame still ahead of the playback head, capped at 24 frames or 120 ms. For
     * example, a first term of 30 and a head position over frameSize of 10 give 20 frames and a
     * 100 ms sleep.
     */
    final void syncWithPlayback() throws InterruptedException {
        int frames = bufferSize / (frameSize * audioTrack.getAudioFormat()) - 
                audioTrack.getPlaybackHeadPosition() / frameSize;
        if (frames > 0) {
            frames = frames > 24 ? 24 : frames;
            AILog.infoText("PlayerNode", "sleep " + (5 * frames) + " ms for sync with onComplete");
            Thread.sleep(5 * frames);
        }
    }

    /**
     * Does nothing before an AudioTrack exists, so volume set early is not kept.
     */
    public void setVolume(float volume) { if (audioTrack != null) audioTrack.setStereoVolume(volume, volume); }

    public void shutUp(long ttsId) {
        AILog.errorText("PlayerNode", "shutup, ttsId:" + ttsId + ", mCurTtsId:" + curTtsId + ", " + queue.describe());
        // ttsId 0 stops whatever is playing regardless of id; any other id removes its queued
        // chunks and flushes only if it is the one now playing.
        if (ttsId == 0L) {
            queue.remove(new TtsPcm(node, PlayerNode.emptySignal, -1L));
            curTtsId = -1L;
            flushAndRestart();
            playing = false;
            // Both stop paths reset curTtsId and report completion with the focus controller's
            // current level.
            node.onComplete(node.focusController.getFocusLevel());
        } else {
            queue.removeAll(new TtsPcm(node, null, ttsId));
            if (ttsId == curTtsId) {
                curTtsId = -1L;
                flushAndRestart();
                playing = false;
                node.onComplete(node.focusController.getFocusLevel());
            }
        }
    }

    public void enqueue(byte[] frames) {
        // Defaults: id "0", type "3", priority 2.
        enqueueChunks(frames, "0".getBytes(), "3".getBytes(), 2);
    }

    public void enqueueChunks(byte[] frames, byte[] ttsId, byte[] ttsType, int prio) {
        // Before start has created the queue, the data is silently dropped.
        if (queue != null) {
            // Data over 3200 bytes is cut into 3200-byte pieces plus a shorter last one, e.g. 7000
            // bytes gives 3200, 3200 and 600, all with the same id, type and priority.
            if (frames.length > 3200) {
                int startIdx = 0; int endIdx = 0;
                while (startIdx < frames.length) {
                    endIdx = startIdx + 3200;
                    if (endIdx >= frames.length) {
                        endIdx = frames.length;
                    }
                    byte[] partFrames = Arrays.copyOfRange(frames, startIdx, endIdx);
                    startIdx += 3200;
                    TtsPcm pcm = new TtsPcm(node, partFrames, ttsId, ttsType);
                    queue.offer(pcm, prio);
                }
            } else {
                TtsPcm pcm = new TtsPcm(node, frames, ttsId, ttsType);
                queue.offer(pcm, prio);
            }
        }
    }
    
    public boolean isPlaying() {
        return playing;
    }

    public void start() {
        queue = new PriorityMessageQueue<>(emergencyProvider);
        playThread = new Thread(new PcmPlayerTask(this), "PlayNodeAudioTrackThread");
        playThread.start();
    }

    public void stopQueue() {
        if (this.queue != null)
        this.queue.clear();
    }

    /**
     * Clears and signals the queue to wake the play thread, waits up to 100 ms for it, then
     * interrupts it whether or not it has ended; start must have run first.
     */
    public void release() {
        queue.clear();
        queue.signal();
        
        try {
            playThread.join(100);
            playThread.interrupt();
        } catch(InterruptedException exception) {
            exception.printStackTrace();
        }
    }
}
