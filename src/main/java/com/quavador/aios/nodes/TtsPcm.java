package com.quavador.aios.nodes;

import com.quavador.log.AILog;

import java.util.Arrays;

/**
 * One queued audio chunk. A null data array counts as length 0. type defaults to 3.
 */
class TtsPcm {

    final PlayerNode owner;

    byte[] data;
    long timestamp = 0;
    int type;

    public TtsPcm(PlayerNode playerNode, byte[] data, long timestamp) {
        owner = playerNode;
        type = 3;
        this.data = data;
        this.timestamp = timestamp;
    }


    /**
     * Builds a chunk from raw payloads. An empty timestamp gives 0 and an empty type gives 3.
     * Non-numeric text throws NumberFormatException.
     */
    public TtsPcm(PlayerNode playerNode, byte[] data, byte[] timestamp, byte[] type) {
        owner = playerNode;
        this.timestamp = 0;
        this.type = 3;

        this.data = data;
        this.timestamp = (timestamp.length > 0) ? Long.parseLong(new String(timestamp)) : 0;
        this.type = (type.length > 0) ? Integer.parseInt(new String(type)) : 3;
    }

    public int getLength() {
        return (data == null) ? 0 : data.length;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (!(o instanceof TtsPcm)) {
            AILog.infoText("PlayerNode", "TtsPcm: Invalid parameter");
        } else {
            TtsPcm pcm = (TtsPcm) o;
            if (data == null && timestamp == pcm.timestamp) {
                result = true;
            } else if (timestamp == -1 && Arrays.equals(data, pcm.data)){
                result = true;
            } else if (timestamp == pcm.timestamp && Arrays.equals(data, pcm.data)) {
                result = true;
            }
        }
        return result;
    }
}
