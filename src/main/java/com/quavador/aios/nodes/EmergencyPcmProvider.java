/*
 * Supplies the element the player's priority queue builds on demand: each create removes from the
 * queue what matches an empty-signal TtsPcm, flushes the audio track so it restarts, and returns a
 * new empty-signal TtsPcm with id -1.
 */
package com.quavador.aios.nodes;

import com.quavador.aios.storage.ElementFactory;
import com.quavador.log.AILog;

class EmergencyPcmProvider implements ElementFactory<TtsPcm> {

    final PcmPlayer player;

    EmergencyPcmProvider(PcmPlayer player) {
        this.player = player;
    }

    public TtsPcm breakAndSpeak() {
        AILog.infoText("PlayerNode", "Emergency pcm enqueue, break and speak");
        player.queue.remove(new TtsPcm(player.node, PlayerNode.emptySignal, -1L));
        player.flushAndRestart();
        
        return new TtsPcm(player.node, PlayerNode.emptySignal, -1L);
    }

    @Override
    public TtsPcm create() {
        return breakAndSpeak();
    }
}
