/*
 * Reads feature flags as string properties through AssetsUtil.loadProperty, passing "true" as the
 * default for the key. A flag counts as enabled only when the loaded value equals "true".
 */
package com.quavador.aios.storage;

import android.content.Context;

/**
 * @ClassName: FeatureSwitches
 * @Function: 用于管理App中的一些功能开关
 */
public class FeatureSwitches {

    /***
     * 获取配置的开关
     *
     * @param key          要获取的key
     * @param defaultValue 默认值
     * @return 设置过，则根据设置值获取，如果没有设置过则取参数的默认值
     */
    private static String getString(Context context, String key, String defaultValue) {
        return AssetsUtil.loadProperty(key, defaultValue);
    }

    /**
     * <li>用于开启关闭Jpush推送功能</li>
     */
    public static boolean isJpushEnabled(Context context) {
        // The comparison is exact and case-sensitive, so a stored "TRUE" or "1" reads as disabled.
        return AssetsUtil.loadProperty("ro_jpush_enable", "true").equals("true");
    }

    /**
     * <li>用于开启关闭track record功能</li>
     */
    public static boolean isTrackRecordEnabled(Context context) {
        return getString(context, "aios_track_record_switch", "true")
                .equals("true");
    }
}
