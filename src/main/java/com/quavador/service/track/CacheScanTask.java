package com.quavador.service.track;

import android.text.TextUtils;

import com.quavador.service.sysinfo.FileUtil;

import java.io.File;

/**
 * Queues cached track files for upload and drops stale ones. The points subdirectory is skipped as
 * a directory.
 */
class CacheScanTask implements Runnable {
    final TrackManager manager;
    CacheScanTask(TrackManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        File cacheDirFile = new File(manager.cacheDir);
        File[] files = cacheDirFile.listFiles();
        long currentTime = System.currentTimeMillis();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (!file.isDirectory()) {
                    // The live track's file is still being written, so it is skipped.
                    if (TextUtils.isEmpty(manager.trackId) || !file.getName().equals(manager.trackId)) {
                        // Whole days, rounded down. A file must be 6 full days old to count as
                        // over 5 and be deleted.
                        long interval = (currentTime - file.lastModified()) / (24 * 60 * 60 * 1000);
                        if (interval > 5) {
                            FileUtil.deleteFile(manager.getPointsFilePath(file.getName()));
                            FileUtil.deleteFile(file.getAbsolutePath());
                        } else {
                            manager.pendingFiles.add(file.getAbsolutePath());
                        }
                    }

                }
            }
        }
        // Starts the batch even if nothing was queued, which clears uploading.
        manager.uploadNext();
    }
}
