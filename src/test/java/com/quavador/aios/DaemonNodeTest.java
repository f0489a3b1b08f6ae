/*
 * Drives the daemon side of the host and checks its effects through the bus and through Android.
 * Covered here: the ready check with its launch tip toast and quiet first auth refusal, the STATE
 * broadcast, the configured delay before "nodes.ready", forwarding to a node that an external app
 * starts on demand, restarts of watched nodes, keys set from the device id type and customize
 * topics, and waiting for a real MAC address. Every booted probe and test-made node is passed
 * through node(), which records it so shutdown can stop each one before the host goes down.
 * Broadcasts are counted and read back from Robolectric's list of sent intents.
 */
package com.quavador.aios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.quavador.aios.storage.KeysPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(AiosTestRunner.class)
public class DaemonNodeTest {

    /**
     * Nodes this test made or booted; each is stopped in shutdown.
     */
    private final List<NodeThread> nodes = new ArrayList<>();

    @After
    public void shutdown() {
        for (NodeThread node : nodes) {
            node.stop();
        }
        AiosHost.shutdown();
    }

    @Test
    public void readyLaunchTipStateAndAuthRefusal() {
        // Set true here so the wait below can see the boot path clear it.
        AIOSApplication.debugEnabled = true;
        AiosHost.Probe probe = node(AiosHost.boot("nodes.ready"));
        // the ready check: launch tip toast and nodes.ready; its auth request is refused once, quietly
        assertNotNull(probe.next("nodes.ready", 5000));
        assertTrue(AiosHost.runUntil(() -> !AIOSApplication.debugEnabled, 3000));
        // The first refusal must stay silent, so the refusal toast must not have shown yet.
        assertFalse(ShadowToast.showedToast("授权失败, 请检测网络"));
        probe.getConnection().publish("sdk.customize.launch.tips.customize", "tip of the day");
        assertTrue(AiosHost.runUntil(() -> ShadowToast.showedToast("tip of the day"), 5000));
        // a later refusal shows the toast
        probe.getConnection().requestWithArgs("/keys/auth/activationKey", "set", "0000");
        assertTrue(AiosHost.runUntil(() -> ShadowToast.showedToast("授权失败, 请检测网络"), 3000));
        // aios.state goes out as the STATE broadcast, and "ready" ends the ready check
        probe.getConnection().publish("aios.state", "ready", "wakeup");
        assertTrue(AiosHost.runUntil(() -> broadcasts("aios.intent.action.STATE") > 0, 3000));
        Intent state = last("aios.intent.action.STATE");
        assertEquals("ready", state.getStringExtra("aios.intent.extra.STATE"));
        assertEquals("wakeup", state.getStringExtra("aios.intent.extra.STATE_CHANGE_REASON"));
        // Gives the ready check time to see "ready"; any nodes.ready already queued is then
        // drained with a zero timeout. The 4 s wait afterwards proves no new one is sent.
        AiosHost.runFor(3500);
        while (probe.next("nodes.ready", 0) != null) {
            continue;
        }
        assertNull(probe.next("nodes.ready", 4000));
    }

    @Test
    public void launchTipWaitsTheConfiguredSeconds() throws Exception {
        File conf = Files.createTempDirectory("conf").toFile();
        // A five-second startup tip delay in the conf file that the system property below points
        // at.
        Files.write(new File(conf, "aios.properties").toPath(), "ro_delay_on_startup_tips=5\n".getBytes(StandardCharsets.UTF_8));
        ShadowSystemProperties.override("ro.quavador.aios.conf_path", conf.getPath());
        AiosHost.Probe probe = node(AiosHost.boot("nodes.ready"));
        // The log line shows the delay was read; no nodes.ready may come in the next second, only
        // after skipping 5000 ms.
        assertTrue(AiosHost.runUntil(() -> AiosHost.logged("publish nodes.ready after 5s"), 5000));
        assertNull(probe.next("nodes.ready", 1000));
        AiosHost.skip(5000);
        assertNotNull(probe.next("nodes.ready", 1000));
    }

    @Test
    public void forwardsToOnDemandNodeAndWatchesNodes() throws Exception {
        final AiosHost.Probe probe = node(AiosHost.boot());
        // the external app answers the start broadcast by joining the node
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                node(new Answering("music"));
            }
        }, new IntentFilter("aios.intent.action.START_MUSIC_NODE"), Context.RECEIVER_EXPORTED);
        final Response[] answer = new Response[1];
        // The request runs on its own thread so the test thread stays free to poll the host; the
        // one-slot array carries the answer out of the lambda.
        new Thread(() -> answer[0] = probe.getConnection().requestWithArgs("/music/play", "song")).start();
        assertTrue(AiosHost.runUntil(() -> answer[0] != null, 8000));
        // The echo from Answering shows the request reached the on-demand node with its path and
        // args intact.
        assertEquals("/music/play song", new String(answer[0].data));

        // phone, watched but absent, is restarted every 3 s until it joins, and again once it exits
        assertTrue(AiosHost.runUntil(() -> broadcasts("aios.intent.action.START_PHONE_NODE") > 0, 3000));
        NodeThread phone = node(new Answering("phone"));
        AiosHost.runFor(1000);
        // Counted after phone has been joined for a second; no restart may be sent in the next
        // four seconds, and a new one must follow within two after it stops.
        int restarts = broadcasts("aios.intent.action.START_PHONE_NODE");
        AiosHost.runFor(4000);
        assertEquals(restarts, broadcasts("aios.intent.action.START_PHONE_NODE"));
        phone.stop();
        assertTrue(AiosHost.runUntil(() -> broadcasts("aios.intent.action.START_PHONE_NODE") > restarts, 2000));
    }

    @Test
    public void deviceIdTypeAndCustomizeTopicsSetKeys() {
        // Set before boot so the androidId device id key reads this value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        AiosHost.Probe probe = node(AiosHost.boot());
        BusClient bus = probe.getConnection();
        bus.requestWithArgs("/keys/auth/deviceIdType", "set", "androidId");
        bus.publish("sdk.customize.major.wakeup.customize.thresh", "0.32");
        bus.publish("sdk.customize.native.shortcut.enable", "TRUE");
        bus.publish("sdk.customize.oneshot_switch.enable", "yes");
        bus.publish("sdk.customize.major.wakeup.customize",
                "[{\"major\":\"ni hao\",\"pinyin\":\"ni hao\",\"confidence\":0.2}]");
        // The wakeup major key is the last one published, so the test waits for it before reading
        // the others.
        assertTrue(AiosHost.runUntil(() -> !key(bus, "/keys/wakeup/major").isEmpty(), 3000));
        assertEquals("a1b2c3", key(bus, "/keys/deviceId/androidId"));
        assertEquals("androidId", KeysPreferences.getInstance(RuntimeEnvironment.getApplication())
                .getString("/keys/auth/deviceIdType", ""));
        assertEquals("0.32", key(bus, "/keys/wakeup/thresh"));
        // The test expects "TRUE" to turn commandwakeup on, while "yes" leaves oneshot disabled.
        assertEquals("enable", key(bus, "/keys/switch/commandwakeup"));
        assertEquals("disable", key(bus, "/keys/switch/oneshot"));
        // Each entry is rewritten: major becomes name, pinyin is kept, and the numeric confidence
        // 0.2 becomes the string threshold "0.2".
        assertEquals("[{\"name\":\"ni hao\",\"pinyin\":\"ni hao\",\"threshold\":\"0.2\"}]", key(bus, "/keys/wakeup/major"));
    }

    @Test
    public void macIdWaitsForARealAddress() {
        // Wi-Fi reports the fixed placeholder, and there is no wlan0 address file to read.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("02:00:00:00:00:00");
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        BusClient bus = node(AiosHost.boot()).getConnection();
        bus.requestWithArgs("/keys/auth/deviceIdType", "set", "mac");
        // A second with only the placeholder address, then a real one; the key must pick it up
        // afterwards, so the node keeps trying.
        AiosHost.runFor(1000);
        shadowOf(wifi).setMacAddress("12:34:56:78:9a:bc");
        assertTrue(AiosHost.runUntil(() -> "12:34:56:78:9a:bc".equals(key(bus, "/keys/deviceId/mac")), 5000));
    }

    private static String key(BusClient bus, String path) {
        // Reads a key's value with a get request; the bytes are decoded with the platform default
        // charset.
        return new String(bus.requestWithArgs(path, "get").data);
    }

    /**
     * Counts every broadcast with this action that Robolectric recorded for the application.
     */
    private static int broadcasts(String action) {
        int n = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            n += action.equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }

    /**
     * The latest recorded broadcast with this action, or null if none was sent.
     */
    private static Intent last(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            found = action.equals(intent.getAction()) ? intent : found;
        }
        return found;
    }

    /**
     * Records the node for shutdown and returns it typed as passed, so calls can wrap a boot or a
     * constructor in place.
     */
    private <T extends NodeThread> T node(T node) {
        nodes.add(node);
        return node;
    }

    /** A node of an external app: it joins under its name and answers a request with its path and args. */
    static final class Answering extends NodeThread {
        private final String name;

        Answering(String name) {
            this.name = name;
            // Joining from the constructor means building the node is enough to put it on the bus.
            start();
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Response request(String path, byte[]... args) {
            // For example, path "/music/play" with the arg "song" gives "/music/play song".
            StringBuilder text = new StringBuilder(path);
            for (byte[] arg : args) {
                text.append(' ').append(new String(arg));
            }
            return new Response(text.toString());
        }
    }
}
