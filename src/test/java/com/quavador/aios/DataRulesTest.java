/*
 * Calls the helpers under DataNode directly; none of these tests boots the host. Signed service
 * URLs are parsed with a regex and their signature is recomputed with HMAC-SHA1, first with the
 * keys from a conf file and then with preference keys, which override them. Other tests check the
 * GCJ-02/BD-09 transform and its round trip, POI JSON parsing and writing, the province capital
 * lookup, expiry in the POI cache, and the error codes HttpManager reports for a local DataServer.
 */
package com.quavador.aios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.quavador.service.aimap.bean.PoiBean;
import com.quavador.service.aimap.db.PoiDatabaseHelper;
import com.quavador.service.aimap.util.CoordTransform;
import com.quavador.service.aimap.util.PoiJsonUtil;
import com.quavador.service.data.ApiUrls;
import com.quavador.service.data.ProvinceCapitals;
import com.quavador.service.http.HttpManager;
import com.quavador.service.http.RequestParams;
import com.quavador.service.http.ResponseCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubs.DataServer;

/** The rules under DataNode's jobs: URL signing, coordinates, POI JSON, capitals, the POI cache, HTTP error codes. */
@RunWith(AiosTestRunner.class)
public class DataRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Checks the URL's signature and returns its app key. */
    private static String signedBy(String url, String prefix, String secret, String rest) throws Exception {
        // The whole URL must match: prefix, then appKey, a numeric timestamp, a 36-character
        // authId of hex digits and dashes, the signature, then the rest. Because the signature
        // group stops only at &, the test expects plain Base64 there, not percent-encoded.
        Matcher m = Pattern.compile(Pattern.quote(prefix) + "\\?appKey=([^&]*)&timestamp=(\\d+)&authId=([-0-9a-f]{36})&sig=([^&]+)"
                + Pattern.quote(rest)).matcher(url);
        assertTrue(url, m.matches());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // The signed text is appKey, timestamp, secret and authId joined by newlines, keyed with
        // the secret; the result is Base64 without line wrapping.
        String signed = m.group(1) + "\n" + m.group(2) + "\n" + secret + "\n" + m.group(3);
        assertEquals(Base64.encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP), m.group(4));
        return m.group(1);
    }

    @Test
    public void apiUrlsAreSignedWithTheConfFileKeysUnlessPreferencesSetThem() throws Exception {
        File conf = Files.createTempDirectory("conf").toFile();
        Files.write(new File(conf, "aios.properties").toPath(),
                "ro_aios_app_key=file-app\nro_aios_secret_key=file-secret\n".getBytes(StandardCharsets.UTF_8));
        ShadowSystemProperties.override("ro.quavador.aios.conf_path", conf.getPath());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("data_server", "http://data.test").commit();
        // A null domain is written as the text "null", while an empty date below adds no date
        // parameter at all.
        assertEquals("file-app", signedBy(ApiUrls.buildServiceUrl(context, ApiUrls.CHAT, "hi", null),
                "http://data.test/data/chat", "file-secret", "&input=hi&domain=null"));
        assertEquals("file-app", signedBy(ApiUrls.buildServiceUrl(context, ApiUrls.RESTRICTION, "bj", ""),
                "http://data.test/data/restriction", "file-secret", "&city=bj"));
        // Keys in preferences take over from the conf file ones.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ro_aios_app_key", "pref-app")
                .putString("ro_aios_secret_key", "pref-secret").commit();
        assertEquals("pref-app", signedBy(ApiUrls.buildServiceUrl(context, ApiUrls.RESTRICTION, "bj", "2026-01-01"),
                "http://data.test/data/restriction", "pref-secret", "&city=bj&date=2026-01-01"));
    }

    @Test
    public void coordinatesTurnFromGcj02ToBd09AndBack() {
        // Callers pass latitude first.
        PoiBean bd = CoordTransform.gcjEncrypt(39.9087, 116.3975);
        double lat = bd.getLatitude(), lng = bd.getLongitude();
        assertEquals(39.915043, lat, 1e-6);
        assertEquals(116.403873, lng, 1e-6);
        PoiBean gcj = new PoiBean();
        gcj.setLatitude(39.9087);
        gcj.setLongitude(116.3975);
        assertEquals(lat, CoordTransform.gcjEncrypt(gcj).getLatitude(), 1e-12);
        assertEquals(lng, CoordTransform.gcjEncrypt(gcj).getLongitude(), 1e-12);
        // The way back is approximate, so only a 1e-5 match is expected.
        PoiBean back = CoordTransform.gcjDecrypt(CoordTransform.gcjEncrypt(gcj));
        assertEquals(39.9087, back.getLatitude(), 1e-5);
        assertEquals(116.3975, back.getLongitude(), 1e-5);
    }

    @Test
    public void poiJsonIsParsedInItsCoordinateSystemAndWrittenBackOrAsTheErrorForm() throws Exception {
        JSONObject answer = new JSONObject("{\"coordType\":\"GCJ02\",\"result\":["
                + "{\"name\":\"A\",\"address\":\"a\",\"tel\":\" (010) 6256-1234;010-1\",\"location\":{\"lat\":39.9,\"lng\":116.3}},"
                + "{\"name\":\"B\",\"tel\":\"021-1,021-2\",\"location\":{\"latitude\":\"31.2\",\"longitude\":\"121.4\"}}]}");
        List<PoiBean> pois = PoiJsonUtil.parsePoiList(answer, "GCJ02");
        assertEquals(2, pois.size());
        // From " (010) 6256-1234;010-1" only the part before the semicolon is kept, without spaces
        // or parentheses; a comma splits numbers the same way.
        assertEquals("0106256-1234", pois.get(0).getTelephone());
        assertEquals(116.3, pois.get(0).getLongitude(), 0);
        assertEquals("021-1", pois.get(1).getTelephone());
        // Coordinates may come as numeric lat/lng or as latitude/longitude strings.
        assertEquals(31.2, pois.get(1).getLatitude(), 0);
        // Asking for a coordinate type other than the answer's gives an empty list.
        assertTrue(PoiJsonUtil.parsePoiList(answer, "BD09").isEmpty());
        // Entries without name or location give null rather than an empty list.
        assertNull(PoiJsonUtil.parsePoiList(new JSONObject("{\"coordType\":\"GCJ02\",\"result\":[{\"num\":3}]}"), "GCJ02"));
        JSONObject a = PoiJsonUtil.poiListToJson(pois).getJSONArray("result").getJSONObject(0);
        assertEquals("A", a.getString("name"));
        assertEquals(39.9, a.getDouble("latitude"), 0);
        assertEquals("GCJ02", a.getString("coordtype"));
        // An empty list gives the error form with error_id 1 and no result.
        JSONObject none = PoiJsonUtil.poiListToJson(Collections.<PoiBean>emptyList());
        assertEquals(1, none.getInt("error_id"));
        assertEquals("poi not found", none.getString("errod_info"));
        assertFalse(none.has("result"));
    }

    @Test
    public void provincesGiveTheirCapitals() {
        assertEquals("石家庄", ProvinceCapitals.capitalOf("河北"));
        // A full official name and a one-character fragment are both accepted, and a municipality
        // maps to itself.
        assertEquals("南宁", ProvinceCapitals.capitalOf("广西壮族自治区"));
        assertEquals("武汉", ProvinceCapitals.capitalOf("湖"));
        assertEquals("北京", ProvinceCapitals.capitalOf("北京"));
    }

    @Test
    public void cachedPoiResultsExpireAfterADay() {
        PoiDatabaseHelper cache = PoiDatabaseHelper.getInstance(context);
        cache.savePoiResult("rules_fresh", "[1]", 0);
        assertEquals("[1]", cache.getPoiResult("rules_fresh", 0));
        // Entries are keyed by search key and map type, so the same key under map type 1 finds
        // nothing.
        assertEquals("", cache.getPoiResult("rules_fresh", 1));
        ContentValues old = new ContentValues();
        old.put("searchkey", "rules_old");
        old.put("poiresult", "[2]");
        // inserttime is in seconds; 24 * 3600 + 2 puts this row two seconds past a day old.
        old.put("inserttime", System.currentTimeMillis() / 1000 - 24 * 3600 - 2);
        old.put("maptype", 0);
        cache.getWritableDatabase().insert("poicache", null, old);
        // An expired row reads as "", and the read also deletes it.
        assertEquals("", cache.getPoiResult("rules_old", 0));
        assertEquals(0, DatabaseUtils.queryNumEntries(cache.getWritableDatabase(), "poicache", "searchkey=?",
                new String[] {"rules_old"}));
    }

    /** The code that HttpManager reports for a GET of the URL. */
    private static int errorCode(String url) {
        // Starts at -1 so the wait ends only once a callback sets 0 or a non-negative error code;
        // if no callback comes within 10 s, -1 is returned.
        final int[] code = {-1};
        HttpManager.getInstance(RuntimeEnvironment.getApplication()).execute(url,
                RequestParams.createUrlParams().add("trackId", "none"), Void.class, new ResponseCallback<Void>() {
                    public void onStart() {
                    }

                    public void onSuccess(Void v) {
                        code[0] = 0;
                    }

                    public void onError(String message, int errCode) {
                        code[0] = errCode;
                    }

                    public void onFinish() {
                    }
                });
        AiosHost.runUntil(() -> code[0] >= 0, 10000);
        return code[0];
    }

    @Test
    public void httpFailuresGiveTheirErrorCodes() throws Exception {
        DataServer server = DataServer.start(0);
        try {
            // The server's own refusal (status error), a reply that is no result, an HTTP error.
            assertEquals(106, errorCode(server.baseUrl() + "/mp/track/delete"));
            assertEquals(100, errorCode(server.baseUrl() + "/data/chat?input=%E4%BD%A0%E5%A5%BD"));
            assertEquals(102, errorCode(server.baseUrl() + "/nowhere"));
        } finally {
            server.stop();
        }
    }
}
