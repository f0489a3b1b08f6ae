/*
 * Small file-system helpers: storage path lookup, directory creation, whole-file write and read,
 * deletion, and a mount check. The write, read and delete methods log I/O errors through AILog and
 * return quietly, null or false rather than throwing.
 */
package com.quavador.service.sysinfo;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.quavador.log.AILog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtil {
    /**
     * 获得外部存储路径
     */
    public static String getExternalStoragePath() {
        // Ends with a separator so callers can append a file name directly.
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator;
    }

    /**
     * 应用内部存储路径(/data/data/(包名)/files/)
     *
     * @param context
     */
    public static String getFilesPath(Context context) {
        return (context.getFilesDir().getAbsolutePath() + File.separator);
    }

    public static void createDirectory(String dirPath) {
        File dir = new File(dirPath);
        // mkdirs also creates any missing parent directories.
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public static void writeFile(String path, String content, boolean isAppend) {
        File newfile = new File(path);
        // createNewFile throws IOException when the parent directory is missing. That is logged,
        // and the write below then fails and logs as well.
        if (!newfile.exists()) {
            try {
                newfile.createNewFile();
            } catch (IOException e) {
                AILog.errorWithStack("FileUtil", "[Method:createFileThroughContent]", e);
            }
        }
        // With null content the file is still created, empty. isAppend false truncates existing
        // text before writing.
        if (content != null) {
            FileWriter fw = null;
            try {
                fw = new FileWriter(newfile, isAppend);
                fw.write(content);
                fw.flush();
            } catch (IOException e) {
                AILog.errorWithStack("FileUtil", "[Method:createFileThroughContent]", e);
            } finally {
                if (fw != null) {
                    try {
                        fw.close();
                    } catch (IOException e) {
                        AILog.errorWithStack("FileUtil", "[Method:createFileThroughContent]", e);
                    }
                }
            }
        }
    }

    public static String readFile(String path) {
        String text = null;
        BufferedReader reader = null;
        try {
            File file = new File(path);
            reader = new BufferedReader(new FileReader(file));
            StringBuffer sb = new StringBuffer();
            String tempString = null;
            // readLine strips line terminators and none are added back, so a file holding "a", a
            // newline and "b" reads as "ab".
            while ((tempString = reader.readLine()) != null) {
                sb.append(tempString);
            }
            text = sb.toString();
        } catch (Exception e) {
            AILog.errorWithStack("FileUtil", "[Method:readFile]", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    AILog.errorWithStack("FileUtil", "[Method:readFile]", e);
                }
            }
        }
        return text;
    }

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only a read-write mount counts; a read-only mount returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        boolean isDeleteSucess = false;
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            // An empty or missing path returns false. An existing directory is not deleted but
            // still returns true. For a file, true means delete ran without throwing.
            if (file.exists()) {

                if (file.isFile()) {
                    try {
                        file.delete();
                    } catch (Exception e) {
                        AILog.errorWithStack("FileUtil", "[Method:deleteFile]", e);
                        return isDeleteSucess;
                    }
                }
                isDeleteSucess = true;
            }
        }

        return isDeleteSucess;
    }
}
