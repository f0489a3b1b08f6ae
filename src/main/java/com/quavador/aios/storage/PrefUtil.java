/*
 * Thin wrappers over the default SharedPreferences of the application context from
 * AIOSApplication; the Context parameters are not used for storage, and only the version-key
 * methods pass mContext on to DeviceUtil. Strings and booleans are written with commit, which
 * writes synchronously, while ints use apply, which returns before the disk write finishes. Every
 * write logs its key and value. The first-start flag lives under a key that embeds the current
 * version name, so a version with no stored flag reads as true.
 */
package com.quavador.aios.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quavador.aios.AIOSApplication;
import com.quavador.log.AILog;

/**
 * 持久化存储，使用默认的SharedPreferences
 */
public class PrefUtil {

    public static int getInt(Context mContext, String key, int defaultValue) {
        return PreferenceManager.
                getDefaultSharedPreferences(AIOSApplication.getContext()).
                getInt(key, defaultValue);
    }

    /**
     * @param mContext 上下文
     * @param key      键
     * @return value or empty string
     */
    public static String getString(Context mContext, String key) {
        // A missing key yields "" rather than null.
        return getString(mContext, key, "");
    }

    public static String getString(Context mContext, String key, String defaultValue) {
        return PreferenceManager.
                getDefaultSharedPreferences(AIOSApplication.getContext()).
                getString(key, defaultValue);
    }

    public static void setVersionFirstStart(Context mContext, boolean value) {
        putBoolean(mContext, "is_this_version_first_start_" + DeviceUtil.getVersionNameOrNull(mContext), value);
    }

    /**
     * Defaults to true until setVersionFirstStart stores a value for this version's key; a
     * different version name reads a different key.
     */
    public static boolean isVersionFirstStart(Context mContext) {
        return getBoolean(mContext, "is_this_version_first_start_" + DeviceUtil.getVersionNameOrNull(mContext), true);
    }

    public static boolean getBoolean(Context mContext, String key, boolean defaultValue) {
        return PreferenceManager.
                getDefaultSharedPreferences(AIOSApplication.getContext()).
                getBoolean(key, defaultValue);
    }

    public static void putInt(Context mContext, String key, int value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AIOSApplication.getContext());
        SharedPreferences.Editor edit = pref.edit();
        AILog.infoText("PrefUtil", key + "->" + value);
        edit.putInt(key, value).apply();
    }

    public static void putString(Context mContext, String key, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AIOSApplication.getContext());
        SharedPreferences.Editor edit = pref.edit();
        AILog.infoText("PrefUtil", key + "->" + value);
        // commit blocks until the value is on disk, so DeviceUtil's saved MAC is persisted before
        // getMacAddress returns.
        edit.putString(key, value).commit();
    }

    public static void putBoolean(Context mContext, String key, boolean value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AIOSApplication.getContext());
        SharedPreferences.Editor edit = pref.edit();
        AILog.infoText("PrefUtil", key + "->" + value);
        edit.putBoolean(key, value).commit();
    }
}
