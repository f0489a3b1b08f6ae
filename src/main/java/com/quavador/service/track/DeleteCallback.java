package com.quavador.service.track;

import com.quavador.log.AILog;
import com.quavador.service.http.ResponseCallbackAdapter;

class DeleteCallback extends ResponseCallbackAdapter<Void> {
    final TrackManager manager;
    final String filePath;
    final String pointsPath;
    final int retries;
    /**
     * The track ID, taken from the cache file name.
     */
    final String trackId;
    DeleteCallback(TrackManager manager, String filePath,
                   String pointsPath, int retries, String trackId) {
        this.manager = manager;
        this.filePath = filePath;
        this.pointsPath = pointsPath;
        this.retries = retries;
        this.trackId = trackId;
    }
    protected void onDeleted(Void unused) {
        AILog.debugText("TrackManager", "delete track success");
        // Local files are removed only after the remote delete succeeds.
        manager.deleteFiles(filePath, pointsPath);
        if (manager.uploading) {
            manager.uploadNext();
        }
    }
    @Override
    protected void handleSuccess(Void data) {
        onDeleted(data);
    }
    @Override
    protected void handleError(String errorMsg, int errorCode) {
        AILog.errorText("TrackManager", "delete track errorCode:" + errorCode + " --errorMsg:" + errorMsg);
        // retries > 1 means a start of 3 allows three delete attempts in all. After the last
        // failure the local files stay cached, and a batch goes on with its next file.
        if (errorCode != 100 && errorCode != 106 && retries > 1) {
            manager.deleteRemoteTrack(trackId, filePath, pointsPath, retries - 1);
        } else {
            if (!manager.uploading) {
                manager.trackId = "";
            } else {
                manager.uploadNext();
            }
        }
    }
}
