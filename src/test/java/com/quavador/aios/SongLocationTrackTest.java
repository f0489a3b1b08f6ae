/*
 * Boots the app against a local DataServer that both the data server and track server settings
 * point to. It then exercises song recognition, AMap location fixes and track recording. Location
 * tests feed fixes straight to LocationManager and read the result back over the bus from
 * /keys/mylocation and /keys/city. Track tests set a place with moveTo, start a track through
 * DataNode, learn its id from the log, watch TrackManager's cache files and let its 60 s poll
 * pass, then check what DataServer received. Helpers wait on ShadowLog lines rather than sleeping,
 * and reach TrackManager's package-private instance by reflection.
 */
package com.quavador.aios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.amap.api.location.AMapLocation;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavador.aios.nodes.DataNode;
import com.quavador.aios.storage.KeysPreferences;
import com.quavador.service.aimap.location.LocationManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.DataServer;

/** Jobs 26-28: song recognition, the location fix and track recording, against stubs.DataServer. */
@RunWith(AiosTestRunner.class)
public class SongLocationTrackTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Started fresh in every test and stopped after it, so tracks held by one test never reach
     * another.
     */
    private DataServer server;
    /**
     * Set by startLocation or startTrackable; the song test never assigns it.
     */
    private BusClient bus;

    @Before
    public void pointTheAppAtTheStandIn() throws Exception {
        server = DataServer.start(0);
        // Both servers point at the same base URL; the retry tests later swap only track_server
        // for a failing path.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("data_server", server.baseUrl())
                .putString("track_server", server.baseUrl()).putString("ro_aios_secret_key", "secret").apply();
    }

    @After
    public void shutdown() {
        AiosHost.shutdown();
        // The host is shut down before the server stops.
        server.stop();
    }

    @Test
    public void listenToSongsUploadsTheRecordingAndReportsTheAnswer() {
        // A one-element array lets the anonymous source add to the count.
        final int[] fed = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audio, int offset, int size, boolean blocking) {
                // Each read reports the full size as delivered and leaves the buffer as given, so
                // recording never runs short of audio.
                fed[0] += size;
                return size;
            }
        });
        AiosHost.Probe probe = AiosHost.boot("musicrecognition.query.result");
        AiosHost.Probe over = new AiosHost.Probe("over", "data.music.listen2songs.over");
        probe.getConnection().publish("music.listen.songs.start", "false", "1");
        // Waits up to 20 s; element 2 of the result message is the spoken answer, here the
        // no-match reply.
        assertEquals("识别不成功,你可以调大音量后再叫我哦", probe.next("musicrecognition.query.result", 20000)[2]);
        assertNotNull(over.next("data.music.listen2songs.over", 5000));
        // 1 s asked is raised to the 5 s minimum of 22050 Hz mono 16-bit, and the stand-in found a
        // WAV in the upload (no match).
        assertTrue(fed[0] >= 5 * 44100);
        assertTrue(AiosHost.logged("errorCode:1001"));
    }

    @Test
    public void aLocationFixSetsMyLocationAndCity() throws Exception {
        startLocation();
        // The fix goes straight to LocationManager's listener, as if AMap had delivered it.
        LocationManager.getInstance(context).onLocationChanged(fix(39.9087, 116.3975, "北京市", "东城区东长安街"));
        JSONObject at = myLocation();
        // A delta of 0 requires the exact coordinates.
        assertEquals(39.9087, at.getDouble("latitude"), 0);
        assertEquals(116.3975, at.getDouble("longitude"), 0);
        assertEquals("东城区东长安街", at.getString("address"));
        assertEquals("北京市", KeysPreferences.getInstance(context).getString("/keys/city", ""));
    }

    @Test
    public void fixesThatFailOrRepeatWriteNothingAndNoCityTakesTheProvince() throws Exception {
        startLocation();
        // An empty city with the helper's fixed province must fall back to that province, both in
        // the location JSON and in /keys/city.
        LocationManager.getInstance(context).onLocationChanged(fix(30.2741, 120.1551, "", "西湖区"));
        assertEquals("浙江省", myLocation().getString("city"));
        assertEquals("浙江省", KeysPreferences.getInstance(context).getString("/keys/city", ""));
        // Overwrites the location with a marker value, so any later write by the repeated or
        // failed fix would replace it.
        bus.requestWithArgs("/keys/mylocation", "set", "{\"latitude\":1}");
        LocationManager.getInstance(context).onLocationChanged(fix(30.2741, 120.1551, "", "西湖区"));
        AMapLocation failed = fix(31.2304, 121.4737, "上海市", "黄浦区");
        // A non-zero error code marks the fix as failed.
        failed.setErrorCode(12);
        LocationManager.getInstance(context).onLocationChanged(failed);
        assertEquals("{\"latitude\":1}", new String(bus.requestWithArgs("/keys/mylocation", "get").data));
    }

    @Test
    public void locationStartsAgainAfterTheNodeReleasedIt() {
        startLocation();
        // The engine's stop releases DataNode's map resources; an ACC-on then starts location again.
        Bootloader.shutdown();
        DataNode.getInstance().startLocation();
        // One log line comes from boot and one from this restart.
        assertEquals(2, logs("start location 222").size());
    }

    @Test
    public void aTrackRecordsAPointEachIntervalAndIsUploadedOnStop() throws Exception {
        startTrackable();
        moveTo(39.90, 116.40, "A");
        // moveTo has already set the place, so the first point recorded is A.
        DataNode.getInstance().startTrack();
        String id = trackId(1);
        // The first point goes to points/<id>_points under the cache folder.
        cacheHolds("points/" + id + "_points", "\"addr\":\"A\"");
        nextPoll();
        // Waits for the second place request, which finds A again.
        polls(2);
        moveTo(39.91, 116.42, "B");
        nextPoll();
        // After the move to B, the track file named by the id itself holds B.
        cacheHolds(id, "\"addr\":\"B\"");
        DataNode.getInstance().stopTrack();
        // Null or empty means nothing has been uploaded yet, so the wait is for a non-empty body.
        assertTrue(AiosHost.runUntil(() -> server.track(id) != null && !server.track(id).isEmpty(), 10000));
        JsonObject track = JsonParser.parseString(server.track(id)).getAsJsonObject();
        JsonArray points = track.getAsJsonArray("points");
        // The unchanged place of the second poll adds no point.
        assertEquals(2, points.size());
        assertEquals("A", points.get(0).getAsJsonObject().get("addr").getAsString());
        assertEquals("B", points.get(1).getAsJsonObject().get("addr").getAsString());
        // Worked: 0.01° of latitude is about 1112 m and 0.02° of longitude at 39.9° is about 1707
        // m, so A to B is about 2037 m, just over 2000.
        assertTrue(track.get("distance").getAsInt() > 2000);
        // A successful upload deletes the cached track.
        assertTrue(AiosHost.runUntil(() -> !cached(id).exists(), 5000));
    }

    @Test
    public void onePointTracksAreDeletedAndOfflineTracksUploadWhenTheNetworkReturns() throws Exception {
        startTrackable();
        moveTo(39.90, 116.40, "A");
        DataNode.getInstance().startTrack();
        String single = trackId(1);
        cacheHolds(single, "\"addr\":\"A\"");
        // A track with only its first point is deleted: the server ends up with no record of it,
        // and its cache file goes too.
        DataNode.getInstance().stopTrack();
        assertTrue(AiosHost.runUntil(() -> server.track(single) == null && !cached(single).exists(), 10000));

        DataNode.getInstance().startTrack();
        // This is the second id issued in this test; the first went to the deleted track.
        String kept = trackId(2);
        cacheHolds(kept, "\"addr\":\"A\"");
        moveTo(39.91, 116.42, "B");
        nextPoll();
        cacheHolds(kept, "\"addr\":\"B\"");
        online(false);
        DataNode.getInstance().stopTrack();
        // Gives any upload attempt a second to happen before checking that none did.
        AiosHost.runFor(1000);
        // The server holds the id with an empty body: the id was issued at start, but the track
        // was never uploaded.
        assertEquals("", server.track(kept));
        assertTrue(cached(kept).exists());
        online(true);
        // The connectivity broadcast makes the cached track be sent now that the network is back.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AiosHost.runUntil(() -> server.track(kept) != null && !server.track(kept).isEmpty(), 10000));
        assertEquals(2, JsonParser.parseString(server.track(kept)).getAsJsonObject().getAsJsonArray("points").size());
        assertTrue(AiosHost.runUntil(() -> !cached(kept).exists(), 5000));
    }

    @Test
    public void aCachedTrackTheServerRefusesToDeleteLeavesLaterScansWorking() throws Exception {
        startTrackable();
        moveTo(39.90, 116.40, "A");
        DataNode.getInstance().startTrack();
        String id = trackId(1);
        cacheHolds(id, "\"addr\":\"A\"");
        online(false);
        DataNode.getInstance().stopTrack();
        // The server has dropped the track meanwhile, so deleting it is refused (code 106).
        new java.net.URL(server.baseUrl() + "/mp/track/delete?trackId=" + id).openStream().close();
        online(true);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The first reconnect scan logs the refused delete once.
        assertTrue(AiosHost.runUntil(() -> logs("delete track errorCode:106").size() == 1, 10000));
        // A second broadcast must scan again and log the refusal a second time.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AiosHost.runUntil(() -> logs("delete track errorCode:106").size() == 2, 10000));
    }

    @Test
    public void aRefusedTrackStartIsNotRetriedAndAFailedOneIsRetriedAfter30s() throws Exception {
        startTrackable();
        deviceIdType("none");
        moveTo(39.90, 116.40, "A");
        // No device id: the track server refuses the start ("status":"error", code 106).
        DataNode.getInstance().startTrack();
        assertTrue(AiosHost.runUntil(() -> logs("create track id errorCode:106").size() == 1, 10000));
        // Skipping 30 s and running half a second gives a retry its chance; a single start request
        // in the log shows none was made.
        AiosHost.skip(30000);
        AiosHost.runFor(500);
        assertEquals(1, logs("/mp/track/start?").size());

        // An HTTP failure (404: code 102) is retried after 30 s, with the setting read again.
        deviceIdType("androidId");
        // A track server under /down answers 404, which the app logs as code 102.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("track_server", server.baseUrl() + "/down").commit();
        DataNode.getInstance().startTrack();
        assertTrue(AiosHost.runUntil(() -> logs("create track id errorCode:102").size() == 1, 10000));
        // Restored before the retry fires, so the retry succeeds only if it reads the setting
        // again.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("track_server", server.baseUrl()).commit();
        AiosHost.skip(30000);
        // The refused start issued no id, so the retried start gives the first one.
        String id = trackId(1);
        cacheHolds(id, "\"addr\":\"A\"");
        DataNode.getInstance().stopTrack();
    }

    @Test
    public void aRetryStillPendingAtStopOpensNoTrack() throws Exception {
        startTrackable();
        moveTo(39.90, 116.40, "A");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("track_server", server.baseUrl() + "/down").commit();
        DataNode.getInstance().startTrack();
        assertTrue(AiosHost.runUntil(() -> logs("create track id errorCode:102").size() == 1, 10000));
        DataNode.getInstance().stopTrack();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("track_server", server.baseUrl()).commit();
        AiosHost.skip(30000);
        AiosHost.runFor(1000);
        // No "track id:" line at all means the pending retry neither asked for a track nor got
        // one.
        assertTrue(logs("track id:").isEmpty());
    }

    /** Boots, publishes kernel.ready (the stand-in never does) and waits for DataNode to start AMap location. */
    private void startLocation() {
        // Booted with no probe topics; only the connection is kept.
        bus = AiosHost.boot().getConnection();
        bus.publish("kernel.ready");
        assertTrue(AiosHost.runUntil(() -> AiosHost.logged("start location 222"), 10000));
    }

    private static AMapLocation fix(double latitude, double longitude, String city, String address) {
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Every fix has this province, so a fix with an empty city has something to fall back to.
        fix.setProvince("浙江省");
        fix.setCity(city);
        fix.setAddress(address);
        return fix;
    }

    private JSONObject myLocation() throws Exception {
        // The data of the get response is the stored JSON text.
        return new JSONObject(new String(bus.requestWithArgs("/keys/mylocation", "get").data));
    }

    /** Boots and gives the device id type that the track start request names the device by. */
    private void startTrackable() {
        // A fixed Android ID gives the androidId type a value to send.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        bus = AiosHost.boot().getConnection();
        deviceIdType("androidId");
    }

    private void deviceIdType(String type) {
        bus.requestWithArgs("/keys/auth/deviceIdType", "set", type);
        // The new type reaches DataNode asynchronously, so this waits until getDeviceIdParam
        // returns it.
        assertTrue(AiosHost.runUntil(() -> type.equals(DataNode.getInstance().getDeviceIdParam()), 10000));
    }

    private void moveTo(double latitude, double longitude, String address) throws Exception {
        JSONObject at = new JSONObject().put("latitude", latitude).put("longitude", longitude).put("address", address);
        // Sets the place that the track's next poll reads.
        bus.requestWithArgs("/keys/mylocation", "set", at.toString());
    }

    /** Waits for the n-th track id that the track server issued in this test. */
    private static String trackId(int n) {
        assertTrue(AiosHost.runUntil(() -> logs("track id:").size() >= n, 10000));
        // Ids are counted in log order, so the n-th one is at index n - 1.
        String logged = logs("track id:").get(n - 1);
        // Keeps the text after "track id:"; for example, "... track id:42" gives "42".
        return logged.substring(logged.indexOf("track id:") + "track id:".length());
    }

    /** Waits until TrackManager has asked DataNode for the place n times. */
    private static void polls(int n) {
        assertTrue(AiosHost.runUntil(() -> logs("获取定位信息").size() >= n, 10000));
    }

    /** Waits until TrackManager's thread has queued its next poll, then lets the 60 s pass. */
    private static void nextPoll() throws Exception {
        // The handler field is read by reflection to get the looper of TrackManager's thread.
        Looper looper = ReflectionHelpers.<Handler>getField(trackManager(), "handler").getLooper();
        // A task scheduled later than now means the next poll is queued, so skipping 60 s then
        // runs it.
        assertTrue(AiosHost.runUntil(() -> shadowOf(looper).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis(), 10000));
        AiosHost.skip(60000);
    }

    /** A file under TrackManager's track_cache. */
    private static File cached(String name) throws Exception {
        // cacheDir is read from the live instance, so paths follow wherever TrackManager put its
        // cache.
        return new File(ReflectionHelpers.<String>getField(trackManager(), "cacheDir"), name);
    }

    /** TrackManager's instance; the class is package-private. */
    private static Object trackManager() throws Exception {
        return ReflectionHelpers.getStaticField(Class.forName("com.quavador.service.track.TrackManager"), "instance");
    }

    private static void cacheHolds(String name, String text) throws Exception {
        File file = cached(name);
        // The file is read again on each check, since TrackManager may still be writing it.
        assertTrue(AiosHost.runUntil(() -> file.exists()
                && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(text), 10000));
    }

    private static List<String> logs(String text) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Log items can have a null message, so those are skipped.
            if (item.msg != null && item.msg.contains(text)) {
                found.add(item.msg);
            }
        }
        return found;
    }

    private void online(boolean online) {
        NetworkInfo.State state = online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detail = online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi and mobile both get the same state, so neither type still reports being connected.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(detail, type, 0, true, state));
        }
    }
}
