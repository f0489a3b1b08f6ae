/*
 * Starts a local DataServer, points the "data_server" preference at it, then boots the host and
 * asks DataNode over the bus. A request's result does not come back as the request's return value
 * but as a message on a result topic, whose second and third fields the test reads as answer text
 * and code. Tests rewrite the preference between requests to aim later queries at a bad path, a
 * socket that never answers, or a closed port, and check the code for each case. Further tests
 * cover POI searches before and after a location is set, answers from the POI cache, and a traffic
 * query followed by a draw request. tearDown shuts the host down, then the server.
 */
package com.quavador.aios;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quavador.aios.storage.KeysPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import stubs.DataServer;

/** Jobs 23-25: DataNode's queries, POI searches and traffic, asked over the bus, on the stand-in data server. */
@RunWith(AiosTestRunner.class)
public class DataNodeTest {
    private DataServer server;
    private SharedPreferences prefs;
    private AiosHost.Probe probe;

    @Before
    public void setUp() throws Exception {
        server = DataServer.start(0);
        // The default shared preferences hold the server address that DataNode reads for each
        // query, so later edits take effect on the next request.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // the shipped signing keys are empty: the queries go unsigned
        prefs.edit().putString("data_server", server.baseUrl()).commit();
    }

    @After
    public void tearDown() {
        AiosHost.shutdown();
        server.stop();
    }

    private void boot(String... topics) {
        // The probe only collects messages on the topics listed here.
        probe = AiosHost.boot(topics);
    }

    /** Asks DataNode over the bus and returns [answer, code] of the next result on the topic. */
    private String[] ask(String topic, String path, String... args) {
        // The request's return value is ignored; 12 s covers the 8 s query timeout with room to
        // spare.
        probe.getConnection().requestWithArgs(path, args);
        String[] m = probe.next(topic, 12000);
        assertTrue("no " + topic, m != null);
        return new String[] {m[1], m[2]};
    }

    /** Sets the location fix and city as a location fix leaves them. */
    private void locate() {
        probe.getConnection().requestWithArgs("/keys/mylocation", "set",
                "{\"name\":\"中关村\",\"city\":\"北京\",\"latitude\":39.98,\"longitude\":116.318,\"address\":\"海淀\"}");
        // The city is written straight into KeysPreferences, and with the 市 suffix, unlike the
        // location, which goes in over the bus.
        KeysPreferences.getInstance(RuntimeEnvironment.getApplication()).putString("/keys/city", "北京市");
    }

    @Test
    public void queriesAnswerWithTheServersJson() throws Exception {
        boot("data.weather.query.result", "data.stock.query.result",
                "data.vehiclerestriction.query.result", "data.chat.question.query.result");
        String[] r = ask("data.weather.query.result", "/data/weather/query",
                "{\"city\":\"北京\",\"area\":\"海淀\",\"date\":\"20260101\"}");
        assertEquals("0", r[1]);
        JSONObject weather = new JSONObject(r[0]).getJSONObject("result");
        assertEquals("海淀", weather.getString("area"));
        assertEquals("20260101", weather.getString("searchDay"));
        r = ask("data.stock.query.result", "/data/stock/query/stock", "贵州茅台");
        assertEquals("0", r[1]);
        assertEquals(-12.5, new JSONObject(r[0]).getJSONObject("result").getDouble("change"), 1e-9);
        r = ask("data.vehiclerestriction.query.result", "/data/vehiclerestriction/query", "{\"area\":\"朝阳\"}");
        assertEquals("0", r[1]);
        assertEquals("北京", new JSONObject(r[0]).getJSONObject("result").getString("city"));
        // With only a province given, the test expects the province's capital as the city.
        r = ask("data.vehiclerestriction.query.result", "/data/vehiclerestriction/query", "{\"province\":\"河北\"}");
        assertEquals("石家庄", new JSONObject(r[0]).getJSONObject("result").getString("city"));
        r = ask("data.chat.question.query.result", "/data/chat/question/query", "你好", "chat");
        assertEquals("0", r[1]);
        assertEquals("你好，我在呢，有什么可以帮你？", new JSONObject(r[0]).getJSONObject("result").getString("answer"));
    }

    @Test
    public void queryFailuresGiveTheirCodes() throws Exception {
        boot("data.weather.query.result", "data.stock.query.result",
                "data.vehiclerestriction.query.result");
        // The server's error answers.
        assertEquals("5", ask("data.weather.query.result", "/data/weather/query", "{\"city\":\"火星\"}")[1]);
        assertEquals("-4", ask("data.stock.query.result", "/data/stock/query/stock", "无此股")[1]);
        // An HTTP failure.
        prefs.edit().putString("data_server", server.baseUrl() + "/none").commit();
        assertArrayEquals(new String[] {"", "4"}, ask("data.vehiclerestriction.query.result",
                "/data/vehiclerestriction/query", "{\"city\":\"北京\"}"));
        // A server that never answers: the 8 s timeout.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            prefs.edit().putString("data_server", "http://127.0.0.1:" + silent.getLocalPort()).commit();
            assertEquals("-1", ask("data.stock.query.result", "/data/stock/query/stock", "贵州茅台")[1]);
        }
    }

    /** A query the node fails on (a chat question without its second part) is answered with the error. */
    @Test
    public void aFailingQueryIsAnsweredWithItsError() {
        boot();
        Response r = probe.getConnection().requestWithArgs("/data/chat/question/query", "你好");
        assertTrue(r.text, r.text != null && r.text.contains("ArrayIndexOutOfBoundsException"));
    }

    @Test
    public void aTimeoutCancelsOnlyItsOwnRequest() throws Exception {
        boot("data.stock.query.result");
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
                ServerSocket slow = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            // The first query goes to the silent socket, and three seconds later the second goes
            // to the slow one. The first times out at about 8 s, roughly 5 s after the second was
            // sent, while the second still waits.
            prefs.edit().putString("data_server", "http://127.0.0.1:" + silent.getLocalPort()).commit();
            probe.getConnection().requestWithArgs("/data/stock/query/stock", "贵州茅台");
            AiosHost.runFor(3000);
            prefs.edit().putString("data_server", "http://127.0.0.1:" + slow.getLocalPort()).commit();
            probe.getConnection().requestWithArgs("/data/stock/query/stock", "贵州茅台");
            // The first request times out while the second still waits for its answer.
            assertEquals("-1", probe.next("data.stock.query.result", 12000)[2]);
            // The slow socket is only served now: the request headers are read up to the blank
            // line, then a minimal HTTP 200 with a JSON body is written.
            try (Socket answer = slow.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(answer.getInputStream()));
                while (!request.readLine().isEmpty()) {
                }
                byte[] body = "{\"result\":{\"name\":\"贵州茅台\"}}".getBytes(StandardCharsets.UTF_8);
                // Content-Length counts bytes, not characters: in UTF-8 each of the four
                // characters of the stock name takes 3 bytes.
                answer.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\n"
                        + "Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                answer.getOutputStream().write(body);
                // A code of 0 here shows the earlier timeout did not cancel this request.
                assertEquals("0", probe.next("data.stock.query.result", 12000)[2]);
            }
        }
    }

    @Test
    public void poiSearchesGoThroughAimapAndTheCache() throws Exception {
        boot("data.navigation.poi.search.result", "data.nearby.poi.search.result");
        String nav = "data.navigation.poi.search.result", near = "data.nearby.poi.search.result";
        // Before kernel.ready and a location, all three searches answer "located failed" with code
        // 2, whether or not a place name is given.
        assertArrayEquals(new String[] {"located failed", "2"},
                ask(nav, "/data/navigation/poi/search", "北京南站", "autonav", "北京"));
        assertArrayEquals(new String[] {"located failed", "2"},
                ask(near, "/data/nearby/poi/search", "加油站", "autonav", ""));
        assertArrayEquals(new String[] {"located failed", "2"},
                ask(near, "/data/nearby/poi/search", "加油站", "autonav", "中关村"));
        probe.getConnection().publish("kernel.ready");
        AiosHost.runFor(1000);
        locate();
        String[] found = ask(nav, "/data/navigation/poi/search", "北京南站", "autonav", "北京");
        assertEquals("0", found[1]);
        assertEquals("北京南站", new JSONArray(found[0]).getJSONObject(0).getString("name"));
        String[] around = ask(near, "/data/nearby/poi/search", "加油站", "autonav", "");
        JSONArray pois = new JSONArray(around[0]);
        assertEquals(2, pois.length());
        assertEquals("中国石化加油站(中关村站)", pois.getJSONObject(0).getString("name"));
        // Around the first place named 中关村, distances counted from here through it.
        String[] aroundPlace = ask(near, "/data/nearby/poi/search", "加油站", "autonav", "中关村");
        // Searching around the place must give the first result the same distance as the plain
        // nearby search.
        assertEquals(pois.getJSONObject(0).getLong("distance"), new JSONArray(aroundPlace[0]).getJSONObject(0).getLong("distance"));
        // With the server gone, the same searches are answered from the cache.
        prefs.edit().putString("data_server", "http://127.0.0.1:1").commit();
        assertArrayEquals(found, ask(nav, "/data/navigation/poi/search", "北京南站", "autonav", "北京"));
        assertArrayEquals(aroundPlace, ask(near, "/data/nearby/poi/search", "加油站", "autonav", "中关村"));
        // Nothing found by the URL search, and AMap's own search can't reach its servers.
        prefs.edit().putString("data_server", server.baseUrl()).commit();
        assertArrayEquals(new String[] {"network abnormal", "3"},
                ask(nav, "/data/navigation/poi/search", "火星站", "autonav", "北京"));
        // The same through the Baidu URL search answers once AMap's search has failed, not at the 8 s timeout.
        long asked = System.currentTimeMillis();
        assertArrayEquals(new String[] {"network abnormal", "3"},
                ask(nav, "/data/navigation/poi/search", "火星站", "baidu", "北京"));
        // Well under the 8 s timeout, so the answer must have come from AMap's search failing.
        assertTrue(System.currentTimeMillis() - asked < 7000);
    }

    @Test
    public void trafficStateIsQueriedAndDrawn() throws Exception {
        boot("data.trafficstate.query.result");
        // No location fix yet: a road is found by its name and the stored city.
        KeysPreferences.getInstance(RuntimeEnvironment.getApplication()).putString("/keys/city", "北京市");
        String[] r = ask("data.trafficstate.query.result", "/data/trafficstate/query",
                "{\"road_name\":\"一零八国道\",\"req_type\":\"路况\"}");
        assertEquals("0", r[1]);
        JSONObject road = new JSONObject(r[0]).getJSONObject("result");
        assertEquals("G108", road.getString("name"));
        // The test then waits for the draw's log line to name the destLocation returned by the
        // query.
        probe.getConnection().requestWithArgs("/data/trafficDraw", "50", "100", "100", "50");
        assertTrue(AiosHost.runUntil(() -> AiosHost.logged("指定路名显示" + road.getString("destLocation")), 10000));
    }
}
