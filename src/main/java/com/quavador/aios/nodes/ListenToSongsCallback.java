/*
 * Relays song-listening progress to the DataNode. A start is only logged. Each result is posted to
 * the node's uiHandler as a SongRecognitionResultTask, so that publication happens later on that
 * handler's thread. The finish event publishes data.music.listen2songs.over at once on the
 * caller's thread, so it can arrive before the result.
 */
package com.quavador.aios.nodes;

import com.quavador.log.AILog;
import com.quavador.service.data.ListenCallback;

class ListenToSongsCallback implements ListenCallback {
    final DataNode dataNode;

    ListenToSongsCallback(DataNode dataNode) {
        this.dataNode = dataNode;
    }

    @Override
    public void onRecordStart() {
        AILog.debugText("DataNode", "[onListenToSongs] listen to songs recorder start");
    }

    @Override
    public void onResult(int status, String songMessage) {
        AILog.debugText("DataNode", "[onListenToSongs] listen to songs result:" + songMessage);
        dataNode.uiHandler.post(new SongRecognitionResultTask(this, songMessage, status));
    }

    @Override
    public void onFinished() {
        AILog.debugText("DataNode", "[onListenToSongs] listen to songs over");
        dataNode.connection.publish("data.music.listen2songs.over");
    }

}
