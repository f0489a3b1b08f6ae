/*
 * Classifies the current connection as 0 for none, 1 for Wi-Fi or 2 for mobile. It queries
 * ConnectivityManager for each of these network types in turn.
 */
package com.quavador.service.sysinfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络判定
 */
public class NetworkUtil {
    /**
     * 网络判定
     *
     * @param context
     * @return 网络状态的类型，0是无网络，1是wifi网络，2是移动网络
     */
    public static int getNetworkType(Context context) {
        int type = 0;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is checked first, so with both networks active the result is 1. A network that is
        // still connecting already counts.
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi != null
                && (wifi.getState() == NetworkInfo.State.CONNECTED || wifi
                        .getState() == NetworkInfo.State.CONNECTING)) {
            type = 1;
            return type;
        }
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobile != null
                && (mobile.getState() == NetworkInfo.State.CONNECTED || mobile
                        .getState() == NetworkInfo.State.CONNECTING)) {
            type = 2;
            return type;
        }
        // Other network types are not queried, so a connection of another type gives 0.
        return type;
    }

}
