/*
 * Wipes the app's internal files directory, including extracted resources and their .md5sum
 * markers, so the next extraction unpacks again. It also clears the external cache when external
 * storage is mounted.
 */
package com.quavador.aios.storage;

import android.content.Context;
import android.os.Environment;

import com.quavador.log.AILog;

import java.io.File;

public class CacheCleaner {

    public static void clearAllCaches(Context context) {
        deleteDirectory(AssetsUtil.getAppFilesDir(context));
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            deleteDirectory(context.getExternalCacheDir());
        }
    }


    /**
     * 删除目录(包括：目录里的所有文件)
     *
     * @param dir 目录
     */
    private static boolean deleteDirectory(File dir) {
        if (dir == null) {
            return false;
        }
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDirectory(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // Logged for every file and folder reached, before the delete is attempted.
        AILog.errorText("DataCleanManager", " delete dir " + dir.getName());
        return dir.delete();
    }
}
