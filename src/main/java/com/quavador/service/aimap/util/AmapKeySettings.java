/*
 * Picks a map SDK API key by the running app's signing-certificate fingerprint and installs it.
 * One lazily created instance holds a map from fingerprint strings to keys. Callers register pairs
 * with addApiKey, which returns the instance so calls can chain, and then call applyKeyForPackage.
 * That method computes the fingerprint with getSha1 and looks it up. Only when both the
 * fingerprint and the key are non-empty does it push the key into the location client and the
 * services settings.
 */
package com.quavador.service.aimap.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.quavador.log.AILog;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AmapKeySettings {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile AmapKeySettings instance;
    private Map<String, String> apiKeys;

    private AmapKeySettings() {
        apiKeys = new HashMap();
    }

    public static AmapKeySettings getInstance() {
        if (instance == null) {
            synchronized (AmapKeySettings.class) {
                if (instance == null) {
                    instance = new AmapKeySettings();
                }
            }
        }

        return instance;
    }

    /**
     * Sets the same key in both SDK entry points and always reports true.
     */
    private boolean applyAmapKey(String key) {
        AILog.errorText("AmapLocationApiKeySettings", "高德key");
        com.amap.api.location.AMapLocationClient.setApiKey(key);
        com.amap.api.services.core.ServiceSettings.getInstance().setApiKey(key);
        return true;
    }

    /**
     * Keys must match getSha1's format exactly: uppercase hex pairs separated by colons. Adding a
     * fingerprint a second time replaces the earlier key.
     */
    public AmapKeySettings addApiKey(String sha1, String apiKey) {
        this.apiKeys.put(sha1, apiKey);
        return this;
    }

    /**
     * Returns false when the context is null, when the fingerprint cannot be computed, or when no
     * key is registered for it.
     */
    public boolean applyKeyForPackage(Context context) {
        boolean applied = false;
        String sha1 = this.getSha1(context);
        if (TextUtils.isEmpty(sha1)) {
            AILog.infoText("AmapLocationApiKeySettings", "sha1 is null");
        } else {
            String key = (String) this.apiKeys.get(sha1);
            if (TextUtils.isEmpty(key)) {
                AILog.infoText("AmapLocationApiKeySettings", "api key is null");
            } else {
                applied = this.applyAmapKey(key);
            }
        }

        return applied;
    }

    private String getSha1(Context context) {
        String sha1 = null;
        if (context == null) {
            AILog.infoText("AmapLocationApiKeySettings", "context is null");
        } else {
            try {
                // The flag asks for signing info, which is read from signatures below; only the
                // first certificate is hashed.
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 64);
                byte[] cert = info.signatures[0].toByteArray();
                MessageDigest md = MessageDigest.getInstance("SHA1");
                byte[] publicKey = md.digest(cert);
                StringBuffer hexString = new StringBuffer();

                for (int i = 0; i < publicKey.length; ++i) {
                    // Masking with 255 maps a negative byte into 0..255, so 0xF3 gives "F3" rather
                    // than a sign-extended value. A single digit gets a leading zero, so 0x0A
                    // becomes "0A".
                    String appendString = Integer.toHexString(255 & publicKey[i]).toUpperCase(Locale.US);
                    if (appendString.length() == 1) {
                        hexString.append('0');
                    }

                    hexString.append(appendString).append(':');
                }

                // Drops the trailing colon; a 20-byte SHA-1 digest gives 59 characters.
                sha1 = hexString.substring(0, hexString.length() - 1);
                AILog.infoText("AmapLocationApiKeySettings", "sha1///" + sha1);
            } catch (Exception e) {
                AILog.errorWithStack("AmapLocationApiKeySettings", "Exception", e);
            }
        }

        return sha1;
    }
}
