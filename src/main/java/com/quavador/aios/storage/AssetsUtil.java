/*
 * Copies and unpacks bundled app assets into internal storage, and reads settings from property
 * files. extractResource is the main path: it either copies one asset or unzips an archive asset
 * into a folder, and it uses a stored .md5sum marker to skip unpacking when the folder already
 * matches. Readable files under the config path override assets of the same name, both for copies
 * and for property lookups. moveResourcesIn and moveResourcesOut form a pair that move listed
 * grammar files out of the extracted tree and then back, gated on the version-first-start flag.
 */
package com.quavador.aios.storage;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.Log;

import com.quavador.aios.AIOSApplication;
import com.quavador.aios.common.anr.ConfigPathUtil;
import com.quavador.log.AILog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AssetsUtil {
    private static String TAG = "AIOS-AssetsUtil";
    /**
     * Chunk size in bytes (4096) for every stream copy and for the zip input buffer.
     */
    private static int BUFFER_SIZE = 1024 * 4;

    public static long getAvailableMemorySize(){
        // Long.MAX_VALUE is returned when StatFs fails. Otherwise the result is the free blocks on
        // the data partition times the block size, e.g. 1000 blocks of 4096 bytes gives 4096000.
        long availableMemorySize = Long.MAX_VALUE;
        try {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            availableMemorySize = availableBlocks * blockSize;
        }catch (Exception e){
            e.printStackTrace();
        }
        return availableMemorySize;
    }


    /**
     * 获取应用内部的文件目录
     *
     * @return 文件目录
     */
    public static File getAppFilesDir(Context context) {
        File sdCard = null;
        File fileDir = null;

        if (sdCard == null || !sdCard.exists()) {
            fileDir = context.getFilesDir();
        }

        return fileDir;
    }

    /**
     * Copy file to target directory
     *
     * @param toGo - target directory
     * @param name - source file name
     */
    public static String copyResource(Context context, File toGo, String name, String nameEtc) {
        try {
            File to = new File(toGo, name);
            File f = new File(nameEtc);
            if (f.isFile() && f.canRead()){
                AILog.errorText(TAG, "<><><>--nameEtc:"+ nameEtc);
                writeStreamToFile(new FileInputStream(f), to);
            }else{
                AILog.errorText(TAG, "<><><>--name:"+ name);
                writeStreamToFile(context.getAssets().open(name), to);
            }
            return to.getAbsolutePath();
        } catch (Exception e) {
            AILog.errorWithStack(TAG, "failed to copyFileToTarget", e);
        }
        return null;
    }


    public static String readAssetText(android.content.Context context, String filename) {
        String text = null;
        BufferedReader reader = null;
        try {
            StringBuilder buf = new StringBuilder();
            // If open throws, reader stays null and the method returns null. An empty asset yields
            // an empty string.
            InputStream json = context.getAssets().open(filename);
            reader = new BufferedReader(new InputStreamReader(json));

            String str;
            boolean isFirst = true;
            while ((str = reader.readLine()) != null) {
                // Lines are joined with '\n' and no trailing newline, so "a\nb\n" comes back as
                // "a\nb".
                if (isFirst) isFirst = false;
                else buf.append('\n');
                buf.append(str);
            }
            text = buf.toString();
        } catch (IOException e) {
            AILog.errorText(TAG, "Error opening asset " + filename);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    AILog.errorText(TAG, "Error closing asset " + filename);
                }
            }
        }
        return text;
    }


    /**
     * Always unzips; the caller chooses the free-space figure, which extractResource only logs.
     */
    public static String extractResourceDelayed(Context context, String file, int defaultDelay, int requiredFreeSPace) {
        return extractResource(context, file, true, defaultDelay, requiredFreeSPace);
    }

    public static String extractResourceOrUnzip(android.content.Context context, String file, boolean unzip, int defaultDelay) {
        return extractResource(context, file, unzip, defaultDelay, 0);
    }

    /**
     * unzip为true时解压资源并返回解压目录，否则复制资源文件并返回文件路径
     */
    public static String extractResource(android.content.Context context, String file, boolean unzip, int extractWaitTime, long requiredFreeSpace) {
        String folderName = null;
        try {
            if (unzip) {
                // Strips only the last extension: "aios.bin" becomes folder "aios" and "a.b.zip"
                // becomes "a.b". A name with no dot is kept whole.
                final String folder = file.replaceAll("\\.[^.]*$", "");
                final File toGo = AssetsUtil.getAppFilesDir(context);
                final File dirFile = new File(toGo, folder);

                final String md5sum = readAssetText(context, file + ".md5sum");

                // A missing or empty checksum asset throws; the outer catch logs it, and the
                // method returns null.
                if (TextUtils.isEmpty(md5sum)) {
                    throw new AndroidRuntimeException(file + ".md5sum file not exist in assets!!!!");
                }
                AILog.infoText(TAG, "MD5 of origin Bin: " + md5sum);

                final File md5sumFile = new File(dirFile, ".md5sum");
                if (dirFile.isDirectory()) {
                    if (md5sumFile.isFile()) {
                        String md5in = readFileText(md5sumFile);
                        AILog.infoText(TAG, ".md5sum exist:" + md5in);
                        // readFileText drops line breaks, so this match holds when the asset
                        // checksum is a single line.
                        if (md5in.equals(md5sum)) {
                            // Even when unpacking is skipped, the two wakeup files are still
                            // re-copied, so a config-path override placed after the first unpack
                            // still takes effect.
                            if(file.equals("aios.bin") ){
                                AILog.infoText(TAG, "extract wakeup.wakeup.dnn.bin");
                                copyResource(context, dirFile, "res/wakeup/" + "dnn.bin", ConfigPathUtil.getConfPath(context) + "/wakeup." + "dnn.bin");
                                AILog.infoText(TAG, "extract wakeup.wakeup.param");
                                copyResource(context, dirFile, "res/wakeup/" + "param", ConfigPathUtil.getConfPath(context) + "/wakeup." + "param");
                            }

                            return dirFile.getAbsolutePath();
                        }
                    }
                    // A folder with no marker or a stale one is removed completely before a fresh
                    // unpack.
                    deleteDirectory(dirFile);
                }
                AILog.infoText(TAG, "delay before unzip: " + extractWaitTime);
                // Blocks the calling thread for extractWaitTime milliseconds; an interrupt lands
                // in the outer catch and the method returns null.
                Thread.sleep(extractWaitTime);
                AILog.infoText(TAG, "unzip() =====>");
                AILog.infoText(TAG, "internalMemorySize()="+getAvailableMemorySize() +",  reuqiredSize=" + requiredFreeSpace);
                long unzipStart = System.currentTimeMillis();
                unzip(context.getAssets().open(file), dirFile);
                AILog.infoText(TAG, "<=====unzip()"+(System.currentTimeMillis()-unzipStart));
                // The marker is written only after unzip returns. An unpack cut short leaves no
                // marker, so the next call deletes the folder and unpacks again.
                writeTextFile(md5sumFile, md5sum);

                if(file.equals("aios.bin") ){
                    AILog.infoText(TAG, "extract wakeup.wakeup.dnn.bin");
                    copyResource(context, dirFile, "res/wakeup/" + "dnn.bin", ConfigPathUtil.getConfPath(context) + "/wakeup." + "dnn.bin");
                    AILog.infoText(TAG, "extract wakeup.wakeup.param");
                    copyResource(context, dirFile, "res/wakeup/" + "param", ConfigPathUtil.getConfPath(context) + "/wakeup." + "param");
                }

                AILog.infoText(TAG, "extract done");
                folderName = dirFile.getAbsolutePath();

            } else {
                // Without unzip, the file is copied flat into the files directory, preferring
                // confPath/file over the asset.
                File toGo = getAppFilesDir(context);
                String nameEtc = ConfigPathUtil.getConfPath(context) + "/" + file;
                folderName = copyResource(context, toGo, file, nameEtc);
            }


        } catch (Exception e) {
            AILog.errorWithStack(TAG, "failed to extract resource", e);
        }
        return folderName;
    }

    /**
     * Concatenates lines with no separator, so line breaks are lost. Used only to read the .md5sum
     * marker.
     */
    private static String readFileText(File file) throws IOException {
        StringBuffer sb = new StringBuffer();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        return sb.toString();
    }

    public static String getConfigValue(String key) {
        return loadProperty(key, "");
    }
    /**
     * Overwrites any existing file. A write failure propagates to extractResource's catch.
     */
    private static void writeTextFile(File file, String text) throws IOException {
        FileWriter fw = new FileWriter(file);
        fw.write(text);
        fw.close();

    }
    /**
     * Entry names resolve under dirFile, and parent folders are made on demand, so archives
     * without explicit directory entries still unpack. Both the zip stream and the raw asset
     * stream are closed whatever happens.
     */
    private static void unzip(InputStream inputStream, File dirFile) throws IOException {

        ZipInputStream bis = new ZipInputStream(new BufferedInputStream(inputStream, BUFFER_SIZE));
        AILog.infoText(TAG, "BufferSize:" + BUFFER_SIZE);
        ZipEntry entry;
        try {
            while ((entry = bis.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    File dir = new File(dirFile, entry.getName());
                    dir.mkdirs();
                    continue;
                }
                File extractedFile = new File(dirFile, entry.getName());
                File parent = extractedFile.getParentFile();
                if (null != parent && !parent.exists()) {
                    parent.mkdirs();
                }

                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                OutputStream os = new FileOutputStream(extractedFile);
                try {
                    // read returns at most the rest of the current entry and -1 at its end, so
                    // each file gets only its own bytes.
                    while ((count = bis.read(buffer, 0, BUFFER_SIZE)) > 0) {
                        os.write(buffer, 0, count);
                    }
                    os.flush();
                } finally {
                    os.close();
                }

                AILog.infoText(TAG, extractedFile.getAbsolutePath());
            }
        } finally {
            bis.close();
            inputStream.close();
        }
    }

    public static void renameFile(String oldName, String newName) {
        File oldFile = new File(oldName);
        File newFile = new File(newName);
        // Failure is only logged, never thrown. File.renameTo also fails when the target is on a
        // different filesystem.
        boolean result = oldFile.renameTo(newFile);
        AILog.infoText(TAG, "rename file to " + newName + "  " + result);
    }

    public static String getSwitchState(String key, String defaultValue) {
        String value = loadProperty(key, defaultValue);
        // Only the exact string "true" gives "enable"; absent keys fall back to defaultValue, so a
        // default of "false" gives "disable".
        return value.equals("true") ? "enable" : "disable";
    }

    /**
     * Moves the contacts file and every file named in var.list out of files/aios into the files
     * root. There deleteDirectory cannot reach them if extractResource replaces the aios folder.
     * It does not clear the first-start flag, so it must run before moveResourcesOut in the same
     * start.
     */
    public static void moveResourcesIn(android.content.Context context) {
        if (PrefUtil.isVersionFirstStart(context)) {
            renameFile(AssetsUtil.getAppFilesDir(context) + "/aios/res/aios.contacts_async",
                    AssetsUtil.getAppFilesDir(context) + "/.aios.contacts_async");
            File varlistFile = new File(AssetsUtil.getAppFilesDir(context) + "/aios/res/gram/var.list");
            moveListedFiles(context, varlistFile, AssetsUtil.getAppFilesDir(context) + "/aios/res/gram",
                    AssetsUtil.getAppFilesDir(context).getAbsolutePath());
        }
    }

    /**
     * Each line of listfile is a name relative to both from and to. The list file itself moves
     * last, after its entries, so the reverse call in moveResourcesOut finds it at the root. A
     * missing list file means no moves at all.
     */
    public static void moveListedFiles(android.content.Context context, File listfile, String from, String to) {

        StringBuffer sb = new StringBuffer();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(listfile));
        } catch (FileNotFoundException e) {
            AILog.warnText(TAG, "Can not load varlist files : " + e.getMessage());
            return;
        }

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                renameFile(from + File.separator + line, to + File.separator + line);
            }
        } catch (IOException exp) {
            exp.printStackTrace();
        }
        renameFile(from + File.separator + listfile.getName(), to + File.separator + listfile.getName());
        try {
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes children depth-first before the folder, since File.delete only removes empty
     * directories.
     */
    private static void deleteDirectory(File dirFile) {
        if (dirFile.isDirectory()) {
            File[] files = dirFile.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                }
                files[i].delete();
            }

            dirFile.delete();
        }
    }

    private static void writeStreamToFile(InputStream is, File to) throws Exception {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        OutputStream os = new FileOutputStream(to);
        try {
            while ((count = is.read(buffer, 0, BUFFER_SIZE)) > 0) {
                os.write(buffer, 0, count);
            }
        } finally {
            is.close();
            os.close();
        }
    }

    /**
     * Lookup order: confPath/aios.properties, then the config.properties asset, then defaultValue.
     * If the config-path file exists but lacks the key, the asset is still consulted. Any
     * exception leaves value null, so the default is returned.
     */
    public static String loadProperty(String key, String defaultValue) {
        Context context = AIOSApplication.getContext();
        String configName = "config.properties";
        String etcName = ConfigPathUtil.getConfPath(context) + "/aios.properties";
        AssetManager assetManager = context.getResources().getAssets();
        String value = null;
        /*
         * 调用AssectManager的open()方法，将属性文件作为一个输入流 再创建一个properties对象
         */
        try {
            File f = new File( etcName);
            if (f.isFile() && f.canRead()) {
                Properties properties = new Properties();
                InputStream is = new FileInputStream(f);
                try {
                    InputStreamReader reader = new InputStreamReader(is, "UTF-8");
                    properties.load(reader);
                    value = properties.getProperty(key);
                    reader.close();
                } finally {
                    is.close();
                }

                // Returns immediately so a config-path value is never replaced by the asset's
                // value.
                if (null != value) {
                    Log.i(TAG, "property@etc[" + key + "]: " + value);
                    return value;
                }
            }

            InputStream inputStream = assetManager
                    .open(configName);
            InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
            Properties properties = new Properties();
            // 加载输入流
            properties.load(reader);
            value = properties.getProperty(key);
            inputStream.close();
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(value != null){
            defaultValue = value;
        }


        AILog.debugText(TAG, "property@asset[" + key + "]: " + defaultValue);

        return defaultValue;
    }

    /**
     * Mirror of moveResourcesIn: it moves the contacts file and the listed files from the files
     * root back into aios/res/gram. It then clears the first-start flag, so both methods do
     * nothing until the flag is set again.
     */
    public static void moveResourcesOut(android.content.Context context) {
        if (PrefUtil.isVersionFirstStart(context)) {
            renameFile(AssetsUtil.getAppFilesDir(context) + "/.aios.contacts_async",
                    AssetsUtil.getAppFilesDir(context) + "/aios/res/aios.contacts_async");

            moveListedFiles(context, new File(AssetsUtil.getAppFilesDir(context) + "/var.list"),
                    AssetsUtil.getAppFilesDir(context).getAbsolutePath(),
                    AssetsUtil.getAppFilesDir(context) + "/aios/res/gram");

            PrefUtil.setVersionFirstStart(context, false);
        }
    }

    /**
     * Post-order delete that also accepts a plain file or a missing path, since listFiles returns
     * null for those.
     */
    private static void deleteFileTree(File directory) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteFileTree(f);
            }
        }
        directory.delete();
    }

    public static void clearTipsCache(android.content.Context context) {
        // Returns silently if no cache path is obtained.
        String cacheDir = DeviceUtil.waitForCacheDirPath(context, 3);
        if (TextUtils.isEmpty(cacheDir)) {
            return;
        }
        deleteFileTree(new File(cacheDir, "tips"));
    }
}
