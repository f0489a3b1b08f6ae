/*
 * Reads device identifiers: the build serial through reflection, the telephony device id, the
 * Wi-Fi MAC address and the Android ID. getDeviceId picks one by a way string. It returns an empty
 * string for a null context or an unrecognised way.
 */
package com.quavador.service.sysinfo;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class DeviceInfo {
    public static String getSerialNumber() {
        String serial = null;

        try {
            // android.os.SystemProperties is not public API, so it is reached by reflection. Any
            // failure is printed and leaves the result null.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // get is static, so the receiver passed to invoke is ignored.
            serial = (String) get.invoke(c, "ro.serialno");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serial;
    }

    public static String getImei(Context context) {
        String imei = null;
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // When the default telephony service is missing or has no device id, a second service
        // registered under phone1 is tried.
        if (telephonyManager == null
                || TextUtils.isEmpty(telephonyManager.getDeviceId())) {
            telephonyManager = (TelephonyManager) context
                    .getSystemService("phone1");
        }
        if (telephonyManager != null)
            imei = telephonyManager.getDeviceId();
        // The id is trimmed, and null becomes an empty string.
        if (imei != null) {
            imei = imei.trim();
        } else {
            imei = "";
        }
        return imei;
    }

    /**
     * Synchronized on the class, so concurrent calls run one at a time. The serial branch can
     * return null, while the imei, mac and unknown-way branches fall back to an empty string.
     */
    public static synchronized String getDeviceId(Context context, String way) {
        if (null == context) {
            return "";
        }
        if ("android_os_build_serial".equals(way)) {
            return getSerialNumber();
        }
        if ("imei".equals(way)) {
            return getImei(context);
        }
        if ("mac".equals(way)) {
            String rawMac = getMacAddress(context);
            if (rawMac != null && !TextUtils.isEmpty(rawMac)) {
                // Colons are removed, so six colon-separated pairs become 12 hex characters.
                return rawMac.replaceAll(":", "");
            } else {
                return "";
            }

        }
        if ("androidId".equals(way)) {
            return Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return "";
    }

    public static String getMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }
}
