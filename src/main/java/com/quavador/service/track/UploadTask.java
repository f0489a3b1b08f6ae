package com.quavador.service.track;

/**
 * Resends the already merged JSON, so the cache files are not reread on retry.
 */
class UploadTask implements Runnable {
    final TrackManager manager;
    final String content;
    final String filePath;
    final String pointsPath;
    final int retries;
    UploadTask(TrackManager manager, String trackContent,
               String originalFile, String pointsFile,
               int remainedRetries) {
        this.manager = manager;
        this.content = trackContent;
        this.filePath = originalFile;
        this.pointsPath = pointsFile;
        this.retries = remainedRetries;
    }
    @Override
    public void run() {
        manager.uploadTrack(content, filePath, pointsPath, retries);
    }
}
