package com.quavador.service.track;

import com.quavador.log.AILog;
import com.quavador.service.http.ResponseCallbackAdapter;

class UploadCallback extends ResponseCallbackAdapter<Void> {
    final TrackManager manager;
    final String filePath;
    final String pointsPath;
    /**
     * Holds the uploaded track JSON. filePath is the cache file.
     */
    final String trackContent;
    final int retries;
    UploadCallback(TrackManager manager, String filePath,
                   String pointsPath, String trackContent,
                   int retries) {
        this.manager = manager;
        this.filePath = filePath;
        this.pointsPath = pointsPath;
        this.trackContent = trackContent;
        this.retries = retries;
    }
    protected void onUploaded(Void unused) {
        AILog.debugText("TrackManager", "upload track success");
        // Cache files are removed only after the server accepts the upload.
        manager.deleteFiles(filePath, pointsPath);
        if (manager.uploading) {
            manager.uploadNext();
        }
    }
    @Override
    protected void handleSuccess(Void data) {
        onUploaded(data);
    }
    @Override
    protected void handleError(String errorMsg, int errorCode) {
        AILog.errorText("TrackManager", "upload track errorCode:" + errorCode + " --errorMsg:" + errorMsg);
        // Other errors resend the same content. For 100 and 106 the files stay cached, and a
        // batch goes on with its next file.
        if (errorCode != 100 && errorCode != 106) {
            manager.retryUpload(trackContent, filePath, pointsPath, retries);
        } else {
            if (!manager.uploading) {
                manager.trackId = "";
            } else {
                manager.uploadNext();
            }
        }
    }
}
