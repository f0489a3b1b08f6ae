/*
 * Static helpers that read device identity, hardware and storage facts from system services,
 * system properties and files under /proc and /sys. Identity lookups such as getImei and
 * getMacAddress poll with 100 ms sleeps, refuse to start their polling on the main thread, and
 * throw when nothing usable turns up. The IMEI is cached in a static field, and the MAC is saved
 * through PrefUtil under "mac_address" and read back first on each call. The RAM, data-partition
 * and external-storage reports all pass through formatSizeParts, and getHardwareInfo gathers them
 * into one JSON string.
 */
package com.quavador.aios.storage;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.quavador.aios.AIOSApplication;
import com.quavador.log.AILog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceUtil {
    private static String TAG = "DeviceUtil";

    /**
     * 获取全局唯一串号。
     * 通过命令adb shell getprop ro.serialno或者以下代码获取
     *
     * @return serial
     */
    public static String getSerialNumber() {
        // SystemProperties.get is reached by reflection; any failure along the way is only
        // printed, so the result is null rather than an exception.
        String serial = null;
        try {
            Class<?> c = null;
            c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serial = (String) get.invoke(c, "ro.serialno");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serial;
    }

    /**
     * Returns "" for a null context or when no id is reported, otherwise the trimmed id. When the
     * default telephony service is missing or reports an empty id, the service name with "1"
     * appended is tried instead; if that lookup also yields null, "" is returned.
     */
    public static String getDeviceId(Context mContext) {

        if (mContext == null) {
            return "";
        }

        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || TextUtils.isEmpty(telephonyManager.getDeviceId())) {
            telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE + "1");
        }

        String szImei = null;
        if (telephonyManager != null) {
            szImei = telephonyManager.getDeviceId();
        }

        if (TextUtils.isEmpty(szImei)) {
            return "";
        }

        return szImei.trim();
    }

    /**
     * 最多等待timeout秒，获得路径的绝对位置
     *
     * @param timeout timeout in seconds
     * @return CacheDir path or empty string if not found
     */
    public static String waitForCacheDirPath(Context context, int timeout) {
        String cacheDirPath = "";
        // Ten 100 ms attempts per second of timeout, so a timeout of 3 allows 30 attempts (about 3
        // s) and 0 or less makes none and returns "". The context parameter is not used; the
        // application context is queried. An interrupt ends polling, and "" is returned because no
        // path was found yet.
        for (int i = 0; i < 10 * timeout; i++) {
            try {
                File cacheDir = DeviceUtil.getStorageCacheDir(
                        AIOSApplication.getContext());
                if (cacheDir == null) {
                    Thread.sleep(100);
                } else {
                    cacheDirPath = cacheDir.getAbsolutePath();
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }
        return cacheDirPath;
    }

    /**
     * 获得wifi mac地址
     *
     * @param wifiManager
     * @return null if not found
     */
    private static String getWifiMacAddress(WifiManager wifiManager) {
        // Gives null when there is no connection info or the reported address is empty or the fixed
        // placeholder 02:00:00:00:00:00; otherwise the address is trimmed.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getMacAddress())
                && !wifiInfo.getMacAddress().trim().equals("02:00:00:00:00:00") ? wifiInfo.getMacAddress().trim() : null;
    }

    /**
     * Unknown provider names fall back to GCJ02; a null provider throws NullPointerException
     * because equals is called on it.
     */
    public static String getCoordinateSystem(String poiProvider) {
        if (poiProvider.equals("autonav")) {
            return "GCJ02";
        } else if (poiProvider.equals("baidu")) {
            return "BD09";
        } else if (poiProvider.equals("careland")) {
            return "WGS-84";
        } else if (poiProvider.equals("mapbar")) {
            return "GCJ02";
        } else {
            return "GCJ02";//默认给高德坐标系
        }
    }

    /**
     * @param size 字节大小
     * @return 长度为2的字符串数组，能表示为byte，KB或者MB。
     */
    private static String[] formatSizeParts(long size) {
        // Scales by 1000, not 1024, with integer division, so values truncate: 1,536,000 bytes
        // gives 1536 KB, which is at least 1000 and becomes "1" "MB". Below 1000 the unit is ""
        // (bytes), and nothing goes beyond MB, so 4,000,000,000 bytes gives "4,000" "MB".
        long s;
        s = size;
        String scale = "";
        if (size >= 1000) {
            scale = "KB";
            s = size / 1000;
            if (s >= 1000) {
                scale = "MB";
                s = s / 1000;
            }
        }
        // A default DecimalFormat follows the current locale's separator, so the grouping mark can
        // differ from ",".
        DecimalFormat formatter = new DecimalFormat();
        formatter.setGroupingSize(3);
        String[] ret = new String[2];
        ret[0] = formatter.format(s);
        ret[1] = scale;
        return ret;
    }

    /**
     * 获得cpu架构，arm或者x86
     */
    public static String getCpuArch() {
        // An x86 CPU_ABI answers at once; otherwise only what one read of up to 1024 bytes returns
        // from /proc/cpuinfo is searched.
        String cpuAbi = Build.CPU_ABI;
        if (cpuAbi.equalsIgnoreCase("x86")) {
            return "x86";
        } else {
            String abiProperty = System.getProperty("ro.product.cpu.abi");
            String cpuInfo = "";
            try {
                byte[] buf = new byte[1024];
                RandomAccessFile randomAccessFile =
                        new RandomAccessFile("/proc/cpuinfo", "r");
                randomAccessFile.read(buf);
                randomAccessFile.close();
                // Unfilled buffer bytes stay zero, so cutting at the first NUL drops them when the
                // file is shorter than the buffer.
                cpuInfo = new String(buf);
                int end = cpuInfo.indexOf((char) 0);
                if (end != -1) {
                    cpuInfo = cpuInfo.substring(0, end);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            AILog.debugText(TAG, "CPU_ABI:" + cpuAbi + "\n" + abiProperty + "\n" + cpuInfo);
            // Matching is case-sensitive. Text with neither "ARM" nor "Intel", or an unreadable
            // file, gives "unknown". abiProperty is only logged.
            if (cpuInfo.contains("ARM")) {
                return "arm";
            } else if (cpuInfo.contains("Intel")) {
                return "x86";
            }
            return "unknown";
        }
    }

    /**
     * IMEI cached by getImei; reads and writes happen under the class lock because getImei is
     * static synchronized.
     */
    private static String imei = null;

    /**
     * Polls getDeviceId up to 300 times at 100 ms (about 30 s) while holding the class lock, so
     * getAndroidId and getEmmcCid wait meanwhile. The main-thread check only applies before a
     * value is cached. An interrupt restores the flag and stops polling, which ends in the
     * exception below unless the last id was valid; only a valid id is cached.
     */
    public static synchronized String getImei(Context context) {
        if (TextUtils.isEmpty(imei)) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new RuntimeException("Can not call getDeviceId in Main Thread!");
            }

            String deviceId = null;
            for (int i = 0; i < 300; i++) {
                deviceId = getDeviceId(context);
                if (isValidImei(deviceId)) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            if (!isValidImei(deviceId)) {
                throw new RuntimeException("Unable to get valid IMEI!");
            }

            imei = deviceId;
        }
        return imei;
    }

    /**
     * Accepts any non-empty 14-character id, or 15 or more characters whose 15th matches the check
     * digit of the first 14; shorter ids fail. A non-digit among the first 14 makes
     * computeImeiCheckDigit throw NumberFormatException.
     */
    private static boolean isValidImei(String deviceId) {
        return !TextUtils.isEmpty(deviceId) &&
                (deviceId.length() == 14 || (deviceId.length() >= 15 && isImeiChecksumValid(deviceId)));
    }


    /**
     * 获取设备的系统、硬件和存储空间
     *
     * @return json格式
     */
    public static String getHardwareInfo() {
        // A JSONException is only printed, so keys after a failing put are left out and the
        // partial object is still returned.
        JSONObject object = new JSONObject();
        try {
            object.put("Product", Build.MODEL);//设备型号
            object.put("System", Build.VERSION.RELEASE);//系统版本
            object.put("Cpu", Build.CPU_ABI);//cpu架构
            object.put("Sdcard", getSdCardInfo());//sd卡：可用/总共
            object.put("Ram", getRamInfo());//ram存储：可用/总共
            object.put("Rom", getRomInfo());//dataDirectory：可用/总共
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AILog.debugText(TAG, "hardware.info->" + object.toString());
        return object.toString();
    }

    /**
     * Shares the class lock with getImei, so it blocks while an IMEI poll is running.
     */
    public static synchronized String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }


    /**
     * 判断是否是合法的imei，通过checksum
     *
     * @param imei
     */
    private static boolean isImeiChecksumValid(String imei) {
        // Characters after the 15th are ignored. Example: the first 14 digits 49015420323751 give
        // check digit 8, so 490154203237518 passes.
        String imeiWithoutCheckSum = imei.substring(0, 14);
        String checkSum = imei.substring(14, 15);
        String calCheckSum = computeImeiCheckDigit(imeiWithoutCheckSum);
        System.out.print("calCheckSum:" + calCheckSum + "  checkSum:" + checkSum);
        if (checkSum.equals(calCheckSum)) {
            return true;
        }
        return false;
    }

    /**
     * Returns a fixed string; no hardware is queried.
     */
    public static String getMicrophoneType() {
        String result = "电容式,3.5mm";
        AILog.debugText(TAG, "phone.microphone->" + result);
        return result;
    }

    /**
     * Overwritten from the preference at the start of every getMacAddress call, so it never skips
     * the lookup.
     */
    private static String macAddress = null;

    /**
     * Order tried: saved preference, WifiManager connection info, wlan0 sysfs file, then Wi-Fi
     * connection info polled up to 300 times at 100 ms with Wi-Fi switched on if needed. Once a
     * value is saved, later calls return it even on the main thread. Without one the method
     * throws.
     */
    public static String getMacAddress(Context context) {

        macAddress = PrefUtil.getString(AIOSApplication.getContext(), "mac_address");

        if (!TextUtils.isEmpty(macAddress)) {
            return macAddress;
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Can not call getMacAddress in Main Thread!");
        }

        String mac = null;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mac = getWifiMacAddress(wifiManager);
        if (TextUtils.isEmpty(mac) || mac.equals("02:00:00:00:00:00")) {
            mac = getWlanMacAddress();
        }
        if (TextUtils.isEmpty(mac)) {
            // The state is captured before enabling Wi-Fi so that the same test afterwards
            // switches it off only when it was neither enabled nor enabling before.
            int wifiSavedState = wifiManager.getWifiState();
            if (wifiSavedState != WifiManager.WIFI_STATE_ENABLED && wifiSavedState != WifiManager.WIFI_STATE_ENABLING) {
                wifiManager.setWifiEnabled(true);
            }

            for (int i = 0; i < 300; i++) {
                mac = getWifiMacAddress(wifiManager);
                if (!TextUtils.isEmpty(mac)) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (wifiSavedState != WifiManager.WIFI_STATE_ENABLED && wifiSavedState != WifiManager.WIFI_STATE_ENABLING) {
                wifiManager.setWifiEnabled(false);
            }
        }

        if (TextUtils.isEmpty(mac)) {
            throw new RuntimeException("unable to get mac address!");
        }

        AILog.debugText(TAG, "mac address: " + mac);
        PrefUtil.putString(AIOSApplication.getContext(), "mac_address", mac);
        macAddress = mac;
        return mac;
    }


    /**
     * 求取imei的最后一位校验数值
     *
     * @param imeiWithoutCheckSum
     */
    private static String computeImeiCheckDigit(String imeiWithoutCheckSum) {
        // Luhn over exactly 14 digits taken in pairs: the first of each pair is added as is and
        // the second is doubled, minus 9 when the double reaches 10 (7 gives 14, then 5). The
        // check digit brings the sum to a multiple of ten, so a sum of 52 gives 8. Any other
        // length returns "", which never matches a digit.
        String ret = "";
        int luhmSum = 0;
        if (imeiWithoutCheckSum.length() == 14) {
            char[] luhmChar = imeiWithoutCheckSum.toCharArray();
            for (int i = 0; i < luhmChar.length; i++) {
                int tmp1 = Integer.parseInt(String.valueOf(luhmChar[i]));
                i++;
                int tmp2 = Integer.parseInt(String.valueOf(luhmChar[i]));
                int doubleTmp2 = tmp2 * 2;
                if (doubleTmp2 >= 10) {
                    doubleTmp2 = doubleTmp2 - 9;
                }
                luhmSum += tmp1 + doubleTmp2;
            }
            // A remainder of 0 must map to 0 rather than 10 to stay one digit.
            int mod = luhmSum % 10;
            int digit;
            if (mod == 0) {
                digit = 0;
            } else {
                digit = 10 - mod;
            }
            ret += digit;
        }
        return ret;
    }

    /**
     * 获取应用列表
     *
     * @return 应用名称，以!@#分隔
     */
    public static String getInstalledAppList() {
        // Collects labels of launcher activities whose package name does not contain "android"
        // (case-sensitive), each followed by "!@#"; a package with several launcher activities
        // adds one label per activity.
        StringBuilder json = new StringBuilder();

        PackageManager pm = AIOSApplication.getInstance().getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfoList = AIOSApplication.getInstance().
                getPackageManager().queryIntentActivities(mainIntent, 0);

        for (ResolveInfo resolveInfo : resolveInfoList) {
            String pkName = resolveInfo.activityInfo.packageName;
            CharSequence cTitle = resolveInfo.loadLabel(pm);
            if (!pkName.contains("android")) {
                json.append(cTitle).append("!@#");
            }
        }

        String result;
        // Dropping the last three characters removes the trailing separator: "Maps!@#" becomes
        // "Maps". A lone entry with an empty label, "!@#", has length 3 and gives "".
        if (json.toString().length() > 3) {
            // 去掉末尾的分隔符
            result = json.toString().substring(0, json.toString().length() - 3);
            AILog.debugText(TAG, "phone.applist->" + result);
        } else {
            result = "";
        }
        return result;
    }

    /**
     * 受系统屏幕dpi影响。
     *
     * @param context
     * @return 返回屏幕分辨率大小
     */
    public static int[] getScreenSize(Context context) {
        // Pixel size from the resources' DisplayMetrics, width first.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenW = dm.widthPixels;
        int screenH = dm.heightPixels;
        return new int[]{screenW, screenH};
    }

    /**
     * 获得ram信息
     *
     * @return String like "RAM 512MB/1,024MB".
     */
    public static String getRamInfo() {
        // Available memory comes first, then total: 512,000,000 free of 2,000,000,000 bytes gives
        // "RAM 512MB/2,000MB".
        ActivityManager mActivityManager = (ActivityManager) AIOSApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        mActivityManager.getMemoryInfo(memoryInfo);
        // 当前系统的可用内存
        String[] formatAvr = formatSizeParts(memoryInfo.availMem);
        String[] formatTotal = formatSizeParts(memoryInfo.totalMem);
        // 可用的内存 /总的内存
        return "RAM " + formatAvr[0] + formatAvr[1] + "/" + formatTotal[0] + formatTotal[1];
    }

    /**
     * 获得versionname
     *
     * @param context
     */
    public static String getVersionName(Context context) {
        // Null when the package lookup throws NameNotFoundException; otherwise the declared
        // versionName, which can itself be null.
        PackageManager pm = context.getPackageManager();
        String versionName = null;
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * External cache is chosen when external storage is mounted or is not removable, internal
     * cache otherwise or when either check throws. getExternalCacheDir can return null when
     * storage is unavailable, and waitForCacheDirPath retries until it is not.
     */
    public static File getStorageCacheDir(Context context) {
        File cacheDir;
        try {
            cacheDir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                    !Environment.isExternalStorageRemovable() ? context.getExternalCacheDir() : context.getCacheDir();
        } catch (Exception e) {
            e.printStackTrace();
            cacheDir = context.getCacheDir();
        }
        return cacheDir;
    }


    /**
     * 获得ROM信息，也就是dataDirectory
     *
     * @return String like "ROM 512MB/1,024MB".
     */
    public static String getRomInfo() {
        // Block size and counts are held in longs before multiplying, so large partitions do not
        // overflow int; the output order is available/total, as in getRamInfo.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        long availableBlocks = stat.getAvailableBlocks();
        String[] formatTotal = formatSizeParts(totalBlocks * blockSize);
        String[] formatAvailable = formatSizeParts(availableBlocks * blockSize);
        return "ROM " + formatAvailable[0] + formatAvailable[1] + "/" + formatTotal[0] + formatTotal[1];
    }

    /**
     * 获得sd卡信息
     *
     * @return String like "SD 512MB/1,024MB".
     */
    public static String getSdCardInfo() {
        String sdString;
        String state = Environment.getExternalStorageState();
        // Only the mounted state is measured; any other state, read-only included, gives the fixed
        // removal message.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSize();
            long totalBlocks = sf.getBlockCount();
            long availableBlocks = sf.getAvailableBlocks();
            String[] formatTotal = formatSizeParts(totalBlocks * blockSize);
            String[] formatAvailable = formatSizeParts(availableBlocks * blockSize);
            sdString = "SD " + formatAvailable[0] + formatAvailable[1] + "/" + formatTotal[0] + formatTotal[1];
        } else {
            sdString = "SD CARD 已删除";
        }
        return sdString;
    }

    /**
     * 获得数据库路径，如果不存在，则创建目录
     *
     * @param mContext
     */
    public static String getDatabaseDir(Context mContext) {
        // The path always ends with a slash. The mkdirs result is not checked, so the path is
        // returned even if the directory could not be created.
        String dir = "/data/data/" + mContext.getPackageName() + "/databases/";
        // 不存在，就新建一个

        if (!new File(dir).exists()) {
            new File(dir).mkdirs();
        }
        return dir;
    }

    /**
     * 获取Emmc Cid
     */
    public synchronized static String getEmmcCid() {
        // Returns the file's first line, "" when opening or reading fails, or null for an empty
        // file because readLine then gives null. The finally block also runs after the return in
        // the catch.
        String result = "";
        BufferedReader bufReader = null;
        try {
            bufReader = new BufferedReader(new FileReader("/sys/block/mmcblk0/device/cid"));
            result = bufReader.readLine();
        } catch (Exception e) {
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            return result;
        } finally {
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 获得versionname,获取不到，就返回null
     *
     * @param context
     */
    public static String getVersionNameOrNull(Context context) {
        // PrefUtil builds per-version keys from this, so a null result turns into the text "null"
        // inside those keys.
        PackageManager pm = context.getPackageManager();
        String versionName = null;
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 从wlan0 address文件中读取mac信息
     * @return mac地址，可能为空
     */
    private static String getWlanMacAddress() {
        // exec splits the command on whitespace, so the trailing space in the path adds no
        // argument. The result is null when cat prints nothing and "" when an IOException is
        // thrown.
        String crcPath = "/sys/class/net/wlan0/address ";
        String mac = "";
        BufferedReader crcReader;
        Process process;
        try {
            process = Runtime.getRuntime().exec("cat " + crcPath);
            crcReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            mac = crcReader.readLine();
            crcReader.close();
            process.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mac;
    }
}
