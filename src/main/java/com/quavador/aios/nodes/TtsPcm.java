/*
 * One queued playback item: audio bytes or a marker, the TTS id it belongs to, and a type passed
 * on to audio-state updates, defaulting to 3.
 */
package com.quavador.aios.nodes;

import com.quavador.log.AILog;

import java.util.Arrays;

class TtsPcm {

    final PlayerNode owner;

    byte[] data;
    long ttsId = 0;
    int type;

    public TtsPcm(PlayerNode playerNode, byte[] data, long ttsId) {
        owner = playerNode;
        type = 3;
        this.data = data;
        this.ttsId = ttsId;
    }


    /**
     * Builds a chunk from raw payloads. An empty ttsId gives 0 and an empty type gives 3.
     * Non-numeric text throws NumberFormatException.
     */
    public TtsPcm(PlayerNode playerNode, byte[] data, byte[] ttsId, byte[] type) {
        owner = playerNode;
        this.ttsId = 0;
        this.type = 3;

        this.data = data;
        this.ttsId = (ttsId.length > 0) ? Long.parseLong(new String(ttsId)) : 0;
        this.type = (type.length > 0) ? Integer.parseInt(new String(type)) : 3;
    }

    public int getLength() {
        // Null data counts as length 0, the same as an empty array.
        return (data == null) ? 0 : data.length;
    }

    @Override
    public boolean equals(Object o) {
        // A non-TtsPcm argument is logged and gives false. Otherwise the items are equal when this
        // data is null and the ids match, when this ttsId is -1 and the data contents match, or
        // when both id and contents match. Only this object's id is checked for -1.
        boolean result = false;
        if (!(o instanceof TtsPcm)) {
            AILog.infoText("PlayerNode", "TtsPcm: Invalid parameter");
        } else {
            TtsPcm pcm = (TtsPcm) o;
            if (data == null && ttsId == pcm.ttsId) {
                result = true;
            } else if (ttsId == -1 && Arrays.equals(data, pcm.data)){
                result = true;
            } else if (ttsId == pcm.ttsId && Arrays.equals(data, pcm.data)) {
                result = true;
            }
        }
        return result;
    }
}
