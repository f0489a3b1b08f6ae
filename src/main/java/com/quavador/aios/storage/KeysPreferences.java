package com.quavador.aios.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 持久化存储
 */
public class KeysPreferences {

    /**
     * Created lazily without synchronization; the context of the first call is the one kept.
     */
    private static KeysPreferences instance = null;

    /**
     * A single editor is shared by all writes.
     */
    private SharedPreferences.Editor editor;

    private SharedPreferences prefs;

    private KeysPreferences(Context context) {
        prefs = context.getSharedPreferences("aios_keys_shared_preferences",
                Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public static KeysPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new KeysPreferences(context);
        }
        return instance;
    }

    /**
     * 保存长整型到SharedPreferences中
     *
     * @param key   键名
     * @param value long型值
     */
    public void putLong(String key, long value) {
        // commit writes synchronously, so the caller blocks until the value is stored.
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * 保存字符串到SharedPreferences中
     *
     * @param key   保存到SharedPreferences中的键名
     * @param value 需要保存的字符串
     */
    public void putString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * 从SharedPreferences中获取指定键名的long型数据
     *
     * @param key      SharedPreferences中保存的键名
     * @param defValue 默认long型值
     * @return long型值
     */
    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    /**
     * 从SharedPreferences中获取指定键名的字符串
     *
     * @param key      SharedPreferences中保存的键名
     * @param defValue 默认字符串
     * @return 字符串
     */
    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

}
