/*
 * Builds request URLs for the data service from three parts in order: a service path chosen by
 * type, an authentication query, then the caller's parameter. The server base comes from the
 * "data_server" preference, with a built-in default. The app key and secret key come from
 * preferences, then from a properties file on the device, then from an asset. Every call signs a
 * fresh timestamp and random id with HMAC-SHA1.
 */
package com.quavador.service.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;

import com.quavador.aios.common.anr.ConfigPathUtil;
import com.quavador.log.AILog;

/**
 * 数据服务的API接口配置属性
 */

public class ApiUrls {

    /**
     * Appends "/data/" to the configured base, so the service name from buildServiceUrl lands
     * right after it.
     */
    private static String getDataServer(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("data_server", "http://data.service.example") + "/data/";
    }

    /**
     * Type codes for buildServiceUrl; each selects a service path and how the parameter is
     * prefixed.
     */
    public static final int WEATHER = 0x01;
    public static final int STOCK = 0x02;
    public static final int RESTRICTION = 0x03;
    public static final int CHAT = 0x04;
    public static final int POI = 0x05;
    public static final int TRAFFIC = 0x06;
    public static final int MUSIC_RECOGNITION = 0x07;

    /**
     * 构建数据服务的请求URL
     *
     * @param type    数据服务的API类型，如： {@link #MUSIC_RECOGNITION}
     * @param param   请求的参数
     * @return 请求URL
     */
    public static String buildServiceUrl(Context context, int type, String param) {
        return buildServiceUrl(context, type, param, null);
    }

    public static String buildServiceUrl(Context context, int type, String param, String extraValue) {
        String service = "", extraParam = "";
        // WEATHER, STOCK, RESTRICTION and CHAT put a key before param; TRAFFIC, POI and
        // MUSIC_RECOGNITION append it unchanged, and an unknown type leaves the path empty.
        // Example: WEATHER with "beijing" yields
        // <server>/data/weather?appKey=…&timestamp=…&authId=…&sig=…&q=beijing.
        switch (type) {
            case WEATHER:
                service = "weather";
                param = "&q=" + param;
                break;
            case STOCK:
                service = "stock";
                param = "&q=" + param;
                break;
            case TRAFFIC:
                service = "trafficStatus";
                break;
            case RESTRICTION:
                service = "restriction";
                param = "&city=" + param;
                if (!TextUtils.isEmpty(extraValue)) extraParam = "&date=" + extraValue;
                break;
            case CHAT:
                service = "chat";
                param = "&input=" + param;
                // Unlike the date, this is appended even when extraValue is null, which yields
                // "&domain=null".
                extraParam = "&domain=" + extraValue;
                break;
            case POI:
                service = "poi";

                break;
            case MUSIC_RECOGNITION:
                service = "musicRecognition";
                break;
        }

        // The auth query directly follows "?", which is why param and extraParam are each given a
        // leading "&".
        service = getDataServer(context) + service + "?";
        String authQuery = buildAuthQuery(context);
        return service + authQuery + param + extraParam;
    }

    /**
     * Returns the value for key from aios.properties in the configured directory when that file is
     * readable and has the key, otherwise from the bundled config.properties asset. Any exception
     * skips the remaining steps, including the asset fallback, and the value read so far, usually
     * null, is returned.
     */
    private static String readConfigProperty(Context context, String key) {
        String path = ConfigPathUtil.getConfPath(context) + "/aios.properties";
        AssetManager asset = context.getResources().getAssets();
        InputStream is = null;
        InputStreamReader reader = null;
        String value = null;
        try {
            File file = new File(path);
            if (file.isFile() && file.canRead()) {
                Properties properties = new Properties();
                is = new FileInputStream(file);
                reader = new InputStreamReader(is, "UTF-8");
                properties.load(reader);
                value = properties.getProperty(key);
                reader.close();
                is.close();
                if (value != null) {
                    AILog.debugText("SearchService", "property@etc[" + key + "]: ");
                    return value;
                }
            }
            is = asset.open("config.properties");
            reader = new InputStreamReader(is, "UTF-8");
            Properties properties = new Properties();
            properties.load(reader);
            value = properties.getProperty(key);
            is.close();
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        AILog.debugText("SearchService", "property@asset[" + key + "]: ");
        return value;
    }


    /**
     * Signs param with HMAC-SHA1 keyed by the platform-default bytes of secretKey and
     * Base64-encodes the 20-byte digest, giving 28 characters.
     */
    private static String hmacSha1Base64(String secretKey, String param) throws NoSuchAlgorithmException, InvalidKeyException, DecoderException {
        SecretKeySpec key = new SecretKeySpec(secretKey.getBytes(), "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(key);
        byte[] rawHmac = mac.doFinal(param.getBytes());
        return new String(new org.apache.commons.codec.binary.Base64().encode(rawHmac));
    }


    private static String buildAuthQuery(Context context) {
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String uuid = UUID.randomUUID().toString();
        String sig = "";
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String default_aios_app_key = readConfigProperty(context, "ro_aios_app_key");
        String default_aios_secret_key = readConfigProperty(context, "ro_aios_secret_key");
        // Stored preferences win over the properties values, though both properties lookups run on
        // every call.
        String aios_app_key = preferences.getString("ro_aios_app_key", default_aios_app_key);
        String aios_secret_key = preferences.getString("ro_aios_secret_key", default_aios_secret_key);
        // The signed text is app key, timestamp in milliseconds, secret key and random id joined
        // by newlines; the query below carries all of them except the secret key.
        String signature = aios_app_key + "\n" + timeStamp + "\n" + aios_secret_key + "\n" + uuid;
        try {
            sig = hmacSha1Base64(aios_secret_key, signature);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (DecoderException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            // an empty secret key
            e.printStackTrace();
        }

        // If signing failed, sig is empty but the query is still returned.
        return "appKey=" + aios_app_key + "&" + "timestamp=" + timeStamp + "&" + "authId=" + uuid + "&" + "sig=" + sig;
    }
}
