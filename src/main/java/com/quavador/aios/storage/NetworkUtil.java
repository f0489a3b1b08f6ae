/*
 * Reports whether any network known to ConnectivityManager is in the CONNECTED state.
 */
package com.quavador.aios.storage;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    /**
     * @param mContext
     * @return boolean whether network is connected or not
     * <p/>
     * Checks if Network is connected
     */
    public static boolean isNetworkConnected(Context mContext) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnectivityManager != null) {
            NetworkInfo[] mNetworkInfo = mConnectivityManager.getAllNetworkInfo();
            if (mNetworkInfo != null) {
                for (int i = 0; i < mNetworkInfo.length; i++) {
                    // Returns on the first connected entry of any type; a missing service or a
                    // null array counts as not connected.
                    if (mNetworkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
