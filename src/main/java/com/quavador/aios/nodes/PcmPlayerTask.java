/*
 * Drives audio output for a PcmPlayer and reports player status through the owning PlayerNode's
 * connection. A stop signal halts and rewinds the track, and an adjust signal only updates audio
 * state. A zero-length item ends an utterance when nothing follows it, a ding marker is never
 * written, and anything else is audio. The player's ready flag separates utterances: the first
 * item after ready publishes "busy" and bumps the node's sessionToken, while a stop signal or an
 * end item sets ready again and publishes "wait".
 */
package com.quavador.aios.nodes;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.quavador.log.AILog;

import java.util.concurrent.TimeUnit;

/**
 * Playback loop for one PcmPlayer, run on its own thread. It takes TtsPcm items from player.queue
 * and writes them to an AudioTrack at 16000 Hz (16 * 1000), mono, 16-bit. The loop ends when
 * poll returns null or the thread is interrupted.
 */
class PcmPlayerTask implements Runnable {

    final PcmPlayer player;

    PcmPlayerTask(PcmPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.frameSize = 80;
        while (true) {
            try {
                // create AudioTrack
                if (player.audioTrack == null) {
                    // Minimum buffer size for 16000 Hz mono 16-bit output. The track is rebuilt
                    // here on the pass after the catch block released it.
                    int bufferSize = AudioTrack.getMinBufferSize(16 * 1000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    player.audioTrack = new AudioTrack(PlayerNode.streamType, 16 * 1000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
                    player.audioTrack.play();
                }

                // take a pcm from queue
                TtsPcm pcm = player.queue.poll(Integer.MAX_VALUE, TimeUnit.SECONDS);
                // A null item ends the loop. Any exception goes to the catch block, which ends the
                // loop on an interrupt and otherwise keeps it running.
                if (pcm == null) {
                    AILog.errorText("PlayerNode", "interrupt, break loop");
                    break;
                }

                // stop signal
                if (pcm.data.equals(PlayerNode.stopSignal)) {
                    player.ready = true;
                    player.audioTrack.stop();
                    player.audioTrack.setPlaybackHeadPosition(0);
                    if (player.node.connection != null) {
                        if (player.queue.size() == 0) {
                            player.node.connection.publish("player.tts.state", new String[]{"wait"});
                        }
                    }
                    continue;
                }

                if (pcm.data.equals(PlayerNode.adjustSignal)) {
                    // Adjust items carry nothing to play; their type goes to updateAudioState and
                    // nothing is written.
                    player.node.updateAudioState(pcm.type);
                    continue;
                }

                // resume playback if not playing
                if (player.audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                    player.audioTrack.play();
                }

                // record id
                player.bufferSize += pcm.getLength();
                if (player.curTtsId != pcm.ttsId) {
                    player.curTtsId = pcm.ttsId;
                }
                // playing turns true on the first item after an end item cleared it; audio state
                // is updated then only when not paused.
                if (!player.playing) {
                    player.playing = true;
                    if (!player.paused) {
                        player.node.updateAudioState(pcm.type);
                    }
                }

                AILog.traceText("PlayerNode", player.name + ": frame #"
                        + pcm.getLength() + ", ttsId #" + player.curTtsId
                        + ", remainning size #" + player.queue.size());

                // A zero-length item ends the utterance only if the queue is empty; otherwise it
                // falls through and writes nothing. When not paused, it publishes "wait" and
                // updates audio state. When paused, it sets playState to "wait", may sync with
                // playback, and reports either "tips.end" or player.state.
                if (pcm.getLength() == 0 && player.queue.size() == 0) {
                    player.ready = true;
                    player.audioTrack.flush();
                    player.playing = false;
                    if (!player.paused) {
                        if (player.node.connection != null) {
                            if (player.queue.size() == 0) {
                                player.node.connection.publish("player.tts.state", new String[]{"wait"});
                            }
                        }
                        player.node.updateAudioState(pcm.type);
                        continue;
                    }

                    PlayerNode.playState = "wait";
                    if (player.node.connection != null) {
                        if (!RecorderNode.isAecEnabled()) {
                            // Sync with playback only when AEC is off.
                            player.syncWithPlayback();
                        }
                        // asrStarted is consumed here: the one end item after it was set publishes
                        // "tips.end" instead of player.state.
                        if (player.node.asrStarted) {
                            player.node.asrStarted = false;
                            player.node.connection.publish("tips.end");
                        } else {
                            player.node.connection.publish("player.state", new String[]{PlayerNode.playState});
                        }

                        if (player.queue.size() == 0) {
                            player.node.connection.publish("player.tts.state", new String[]{"wait"});
                        }
                    }
                    continue;
                }

                // important: AudioTrack.write may block
                if (player.ready) {
                    if (player.node.connection != null) {

                        player.node.connection.publish("player.tts.state", new String[]{"busy"});
                    }

                    player.ready = false;
                    player.node.sessionToken++;

                    if (player.node.sessionToken == 1) {
                        AILog.verboseText("aiosprof ", "\tplayer\t-\txfuncend\tuser_wait_when_wakeup");
                    } else if (!PlayerNode.dingSignal.equals(pcm.data)) {
                        AILog.verboseText("aiosprof ", "\tplayer\t-\txfuncend\tuser_wait_when_interact");
                    }
                }

                // Ding items are never written. Other audio is written when the player is paused,
                // or when no incoming call is offhook and the outgoing state is neither ringing
                // nor offhook; otherwise it is dropped.
                if (!PlayerNode.dingSignal.equals(pcm.data)) {
                    if (player.paused || (!player.node.incomingState.equals("offhook")
                            && !player.node.outgoingState.equals("ringing")
                            && !player.node.outgoingState.equals("offhook"))) {
                        player.audioTrack.write(pcm.data, 0, pcm.getLength());
                    }
                }
            } catch (Exception e) {
                // Any failure releases and nulls the track so the next pass rebuilds it.
                // InterruptedException ends the loop; other errors wait 300 ms before retrying,
                // and an interrupt during that wait also ends it.
                e.printStackTrace();
                if (player.audioTrack != null) {
                    try {
                        player.audioTrack.stop();
                        player.audioTrack.setPlaybackHeadPosition(0);
                        player.audioTrack.release();
                    } catch (Exception ignored) {
                    } finally {
                        player.audioTrack = null;
                    }
                }
                if (e instanceof InterruptedException) {
                    break;
                }
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ignored) {
                    break;
                }
            }
        }
    }
}
