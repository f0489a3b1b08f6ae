/*
 * Returns the configuration directory from a system property, else a built-in default path.
 */
package com.quavador.aios.common.anr;

import android.content.Context;

public class ConfigPathUtil {
    public static String getConfPath(Context context){
        return SystemPropertyUtil.getSystemProperty(context,"ro.quavador.aios.conf_path","/system/etc/aios");
    }
}
