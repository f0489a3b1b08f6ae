/*
 * Finds and measures a writable storage volume for log caching. getLogFolderPath is central: it
 * returns the path saved under "log_cache_folder" in PrefUtil, or else asks StorageManager's
 * hidden getVolumePaths, by reflection, for the first writable volume other than the primary
 * external storage. The other methods derive availability, the cache subfolder and free bytes from
 * that result. The volume found is not saved, so the scan repeats on every call.
 */
package com.quavador.aios.storage;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.Log;

import com.quavador.aios.AIOSApplication;
import com.quavador.log.AILog;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

public class FileUtil {


    /**
     * 判断日志存储节点是否可用
     *
     * @return true if has log folder
     */
    public static boolean isLogFolderAvailable() {
        return !TextUtils.isEmpty(getLogFolderPath());
    }

    /**
     * returns if has log file
     *
     * @return true if exist
     */
    public static boolean hasLogFile(String logPath) {
        // getLogFolderPath runs twice here, and each run may rescan the volumes.
        if (!TextUtils.isEmpty(getLogFolderPath())) {
            File fileDirectory = new File(getLogFolderPath() + File.separator + logPath);
            Log.e("FileUtil", "log folder path:" + fileDirectory.getAbsolutePath());
            return fileDirectory.exists();
        } else {
            return false;
        }
    }

    /**
     * count files in dir
     *
     * @param dirPath
     */
    public static int countFilesIn(String dirPath) {
        // listFiles returns null for a missing path or a plain file, and this then throws
        // NullPointerException.
        return (new File(dirPath)).listFiles().length;
    }

    /**
     * get log cache path
     */
    public static String getLogCacheDir() {
        // With no log folder the result is "/aios_log_cache", a path at the filesystem root.
        return getLogFolderPath() + File.separator + "aios_log_cache";
    }

    /**
     * 获取用于日志缓存的存储节点，
     * 优先使用已保存的路径；
     * 否则获取除主外部存储以外、有写权限的存储节点。
     *
     * @return 存在写权限的存储节点，
     * empty if not exist
     */
    public static String getLogFolderPath() {
        String cacheFolderPath = PrefUtil.getString(AIOSApplication.getContext(), "log_cache_folder");
        if (TextUtils.isEmpty(cacheFolderPath)) {
            StorageManager storageManager = (StorageManager) AIOSApplication.getContext().getSystemService(Context.STORAGE_SERVICE);
            try {
                // Reflection failures are printed and fall through to return the empty saved
                // value.
                String[] volumePaths = (String[]) storageManager.getClass().getMethod("getVolumePaths").invoke(storageManager);
                AILog.infoText("FileUtil", volumePaths.toString());
                if (volumePaths != null) {
                    String sdcardPath = Environment.getExternalStorageDirectory().getPath();
                    for (int i = 0; i < volumePaths.length; i++) {
                        // The primary external storage path is skipped; with no other writable
                        // volume the empty saved value is returned.
                        if (!volumePaths[i].equals(sdcardPath)) {
                            File folder = new File(volumePaths[i]);
                            if (folder.canWrite()) {
                                return volumePaths[i];
                            }
                        }
                    }
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        return cacheFolderPath;
    }

    /**
     * get available bytes in log cache folder
     *
     * @return available bytes
     */
    public static long getAvailableBytes() {
        long availableBytes = 0;
        if (isLogFolderAvailable()) {
            try {
                // Free bytes are block size times available blocks, for example 4096-byte blocks
                // with 1000 free give 4,096,000. Any StatFs error is printed and leaves 0.
                StatFs statFs = new StatFs(getLogFolderPath());
                long sufSize = statFs.getBlockSize();
                //获取日志存储节点的空闲大小
                availableBytes = sufSize * statFs.getAvailableBlocks();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return availableBytes;
    }

}
