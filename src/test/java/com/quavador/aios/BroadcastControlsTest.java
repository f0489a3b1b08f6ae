/*
 * Each test sends broadcasts to the app and checks what follows: topics seen by the probe that
 * boot subscribes, bus keys read with get requests, files, preferences and dialogs of the
 * application, and broadcasts the app sends back, taken from Robolectric's record. send idles the
 * main looper so the receiver has run before the next step. shutdown after every test stops the
 * engine, nodes and probes left running.
 */
package com.quavador.aios;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.quavador.aios.nodes.RecorderNode;
import com.quavador.aios.receiver.DaemonReceiver;
import com.quavador.aios.storage.PrefUtil;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 7-14: the broadcast controls, each started by a broadcast to the receiver the app registers. */
@RunWith(AiosTestRunner.class)
public class BroadcastControlsTest {

    private final AIOSApplication app = (AIOSApplication) RuntimeEnvironment.getApplication();
    /**
     * Set by boot; tests that never boot leave it null and don't call key.
     */
    private AiosHost.Probe probe;

    /**
     * Holds the files passed to the app and the folder used as the card; each test gets a fresh
     * one.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void shutdown() {
        AiosHost.shutdown();
    }

    @Test
    public void speakAndShutupArePublished() {
        boot("speak", "shutup");
        send(new Intent("aios.intent.action.SPEAK").putExtra("aios.intent.extra.TEXT", "hello")
                .putExtra("aios.intent.extra.PRIORITY", 2).putExtra("aios.intent.extra.TTSID", 7L)
                .putExtra("aios.intent.extra.AUDIOFOCUS", 3));
        // The extras go out as strings in the order text, priority, TTS id, audio focus.
        assertArrayEquals(new String[]{"speak", "hello", "2", "7", "3"}, probe.next("speak", 5000));
        send(new Intent("aios.intent.action.SHUTUP").putExtra("aios.intent.extra.TTSID", 7L));
        assertArrayEquals(new String[]{"shutup", "7"}, probe.next("shutup", 5000));
        send(new Intent("aios.intent.action.SHUTUP"));
        // Without a TTS id the second part is empty.
        assertArrayEquals(new String[]{"shutup", ""}, probe.next("shutup", 5000));
    }

    @Test
    public void micClickVoiceToggleAndPauseArePublished() {
        boot("ui.mic.click", "ui.pause");
        send(new Intent("aios.intent.action.UI_MIC_CLICK"));
        assertTrue(probe.next("ui.mic.click", 5000) != null);
        // 600 ms of real time lets the 500 ms window run out before the next control.
        AiosHost.runFor(600);
        // The voice toggle publishes on the same topic as the mic click.
        send(new Intent("com.quavador.aios.UI_VOICE_TOGGLE"));
        assertTrue(probe.next("ui.mic.click", 5000) != null);
        AiosHost.runFor(600);
        send(new Intent("aios.intent.action.UI_PAUSE"));
        assertTrue(probe.next("ui.pause", 5000) != null);
    }

    /**
     * A click or pause within 500 ms of the last one that went out is dropped (probe.next passes
     * over other topics, so each wait looks for one); with is_aios_enabled off a click publishes nothing.
     */
    @Test
    public void micControlsAreDebouncedAndGated() {
        boot("ui.mic.click", "ui.pause");
        send(new Intent("aios.intent.action.UI_MIC_CLICK"));
        assertTrue(probe.next("ui.mic.click", 5000) != null);
        send(new Intent("aios.intent.action.UI_MIC_CLICK"));
        // Sent right after a click that went out, so it is dropped; the 1 s wait then clears the
        // window.
        assertNull(probe.next("ui.mic.click", 1000));
        send(new Intent("aios.intent.action.UI_MIC_CLICK"));
        assertTrue(probe.next("ui.mic.click", 5000) != null);
        send(new Intent("aios.intent.action.UI_PAUSE"));
        // The pause also falls in the window of that click, so both controls share one window.
        assertNull(probe.next("ui.pause", 1000));
        // The windows are past by now, so only the switch can stop the next click.
        PrefUtil.putBoolean(app, "is_aios_enabled", false);
        send(new Intent("aios.intent.action.UI_MIC_CLICK"));
        assertNull(probe.next("ui.mic.click", 1000));
    }

    @Test
    public void connectivityChangeSetsTheNetState() {
        boot("keys.net.state");
        send(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertEquals("connect", probe.next("keys.net.state", 5000)[1]);
        // With the default network inactive, the next change reports disconnect.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        send(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertEquals("disconnect", probe.next("keys.net.state", 5000)[1]);
    }

    @Test
    public void accOffAndOnSwitchLocationTrackAndRecorderKeys() throws Exception {
        boot();
        // Ready comes first, or the acc broadcasts would be held for replay.
        send(state("ready"));
        send(new Intent("com.android.action_acc_off"));
        assertTrue(AiosHost.runUntil(() -> key("/keys/acc/state").equals("off") && key("/keys/switch/wakeup").equals("disable"), 5000));
        // Location stopping is seen in logcat, and the track through TrackManager's private
        // stopped flag.
        assertTrue(AiosHost.logged("stoplocation") && trackStopped());
        // The same action with accOn true turns both keys back on.
        send(new Intent(DaemonReceiver.accStatAction).putExtra("accOn", true));
        assertTrue(AiosHost.runUntil(() -> key("/keys/acc/state").equals("on") && key("/keys/switch/wakeup").equals("enable"), 5000));
        assertTrue(AiosHost.logged("startLocation()") && !trackStopped());
    }

    /** Until aios.intent.action.STATE says ready, the controls wait, then go out again as *_AIOSREADY. */
    @Test
    public void controlsWaitForTheReadyStateAndReplay() {
        // No boot here: only the receiver's holding and replay are checked.
        send(new Intent("aios.intent.action.RECORDER_START"));
        send(new Intent("aios.intent.action.dvrstat").putExtra("reverse", true));
        send(new Intent(DaemonReceiver.accStatAction).putExtra("accOn", false));
        assertEquals(0, replayed().size());
        send(state("ready"));
        List<Intent> replayed = replayed();
        // Replays keep arrival order, and accStatAction with accOn false comes back as the acc-off
        // action.
        assertEquals(Arrays.asList("aios.intent.action.RECORDER_START_AIOSREADY",
                "aios.intent.action.dvrstat_AIOSREADY", "com.android.action_acc_off_AIOSREADY"),
                Arrays.asList(replayed.get(0).getAction(), replayed.get(1).getAction(), replayed.get(2).getAction()));
        // Extras travel with the replayed intent.
        assertTrue(replayed.get(1).getBooleanExtra("reverse", false));
        send(new Intent("aios.intent.action.RECORDER_STOP"));
        send(state("ready"));
        // After ready nothing is held, so a second ready replays nothing and the count stays 3.
        assertEquals(3, replayed().size());
    }

    @Test
    public void configCopiesProvisionAndWakeupParamAndStoresTtsVolume() throws Exception {
        boot(); // extracts aios.bin, whose res/wakeup/ takes the param
        // The app is marked foreground before the broadcasts whose reboots are counted.
        AIOSApplication.setForegroundState(true);
        File wakeupDir = new File(app.getFilesDir(), "aios/res/wakeup");
        // Both extras are paths; the app copies provision into its files folder and the param into
        // res/wakeup.
        send(new Intent("aios.intent.action.CONFIG_COPY_DATA")
                .putExtra("aios.provision", write("provision", "p1").getPath())
                .putExtra("wakeup.param", write("param", "w1").getPath()));
        assertEquals("p1", read(new File(app.getFilesDir(), "aios.provision")));
        assertEquals("w1", read(new File(wakeupDir, "param")));
        send(new Intent("aios.intent.action.TTS_VOLUME").putExtra("tts_volume", "0.5"));
        assertEquals("0.5", PrefUtil.getString(app, "tts_volume"));
        // These two controls together give two REBOOT broadcasts.
        assertEquals(2, reboots());
    }

    /** There is no logcat here: its start fails after the file, folder, space and dialog steps. */
    @Test
    public void storeLogStartsCaptureToTheNextNumberedFile() throws Exception {
        File card = storeLogOn();
        // Gives the card enough free blocks to pass the space check.
        ShadowStatFs.registerStats(card, 100000, 100000, 100000);
        // An existing file numbered 1 makes the new capture file number 2.
        assertTrue(new File(card, "aios_log_cache/1_aioslog_old.txt").getParentFile().mkdirs());
        assertTrue(new File(card, "aios_log_cache/1_aioslog_old.txt").createNewFile());
        storage(Intent.ACTION_MEDIA_MOUNTED);
        // Dialog 0 shows once the space check has passed.
        assertTrue(AiosHost.runUntil(() -> shown(0), 10000));
        assertTrue(AiosHost.logged("logcat -v threadtime -f " + card + "/aios_log_cache/2_aioslog_"));
    }

    /** Nothing without is_store_log; under 300 MB free dialog 1 instead of capture; eject gives dialog 3. */
    @Test
    public void storeLogNeedsTheSwitchAndSpaceAndStopsOnEject() throws Exception {
        File card = storeLogOn();
        PrefUtil.putBoolean(app, "is_store_log", false);
        storage(Intent.ACTION_MEDIA_MOUNTED);
        AiosHost.runFor(1000);
        // With the switch off, not even the log folder is made.
        assertFalse(new File(card, "aios_log_cache").exists());
        PrefUtil.putBoolean(app, "is_store_log", true);
        // No stats are registered this time, so the card reads as having under 300 MB free.
        storage(Intent.ACTION_MEDIA_MOUNTED);
        assertTrue(AiosHost.runUntil(() -> shown(1), 10000));
        // The folder is made before the space check fails, and no logcat is started.
        assertTrue(new File(card, "aios_log_cache").isDirectory());
        assertFalse(AiosHost.logged("logcat -v threadtime"));
        storage(Intent.ACTION_MEDIA_EJECT);
        assertTrue(AiosHost.runUntil(() -> shown(3), 10000));
    }

    @Test
    public void anrTestBlocksTheNamedNodesRequests() throws Exception {
        // The app sends the broadcast to itself, so granting it DUMP grants the sender.
        shadowOf(app).grantPermissions(Manifest.permission.DUMP);
        // A table marking recorder with is_anr true makes its request block.
        Thread blocked = recorderRequestAfterAnrTable("true");
        blocked.join(500);
        // A later table with false lets a new request return within 500 ms, while the first
        // request stays blocked.
        Thread free = recorderRequestAfterAnrTable("false");
        free.join(500);
        // Read before the interrupt, so releasing the thread can't change the result.
        boolean stillBlocked = blocked.isAlive();
        blocked.interrupt();
        assertTrue(stillBlocked);
        assertFalse(free.isAlive());
    }

    /** A sender without DUMP, as any other installed app, can't make a node block. */
    @Test
    public void anrTestIsRefusedWithoutTheDumpPermission() throws Exception {
        // Same table, but the sender lacks DUMP, so the request returns.
        Thread request = recorderRequestAfterAnrTable("true");
        request.join(500);
        boolean blocked = request.isAlive();
        request.interrupt();
        assertFalse(blocked);
    }

    @Test
    public void audioStreamIsStoredAndAsksForAReboot() {
        boot();
        AIOSApplication.setForegroundState(true);
        send(new Intent("aios.intent.action.AUDIO_STREAM").putExtra("AUDIO_STREAM", 3));
        assertEquals(3, PrefUtil.getInt(app, "player_stream", 4));
        // The same stream again gives one REBOOT in all, so only one of the two sends asks for it.
        send(new Intent("aios.intent.action.AUDIO_STREAM").putExtra("AUDIO_STREAM", 3));
        assertEquals(1, reboots());
    }

    private void boot(String... topics) {
        // Waits until every node has joined, with the probe subscribed to the topics.
        probe = AiosHost.boot(topics);
    }

    private String key(String path) {
        // A get argument reads the key's value back as bytes.
        return new String(probe.getConnection().requestWithArgs(path, new String[]{"get"}).data);
    }

    private static boolean trackStopped() throws Exception {
        Class<?> manager = Class.forName("com.quavador.service.track.TrackManager");
        // TrackManager's singleton and its stopped flag are private, so both are read by
        // reflection.
        return field(manager, "stopped").getBoolean(field(manager, "instance").get(null));
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Delivers the broadcast now, so the receiver has run when send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent state(String state) {
        return new Intent("aios.intent.action.STATE").putExtra("aios.intent.extra.STATE", state);
    }

    private List<Intent> replayed() {
        List<Intent> found = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Held controls come back with _AIOSREADY added to their action.
            if (i.getAction().endsWith("_AIOSREADY")) {
                found.add(i);
            }
        }
        return found;
    }

    private int reboots() {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            n += "aios.intent.action.REBOOT".equals(i.getAction()) ? 1 : 0;
        }
        return n;
    }

    private File write(String name, String text) throws Exception {
        // Each name makes a new temp file, so a name used twice in one test would fail.
        return Files.write(tmp.newFile(name).toPath(), text.getBytes()).toFile();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    private File storeLogOn() throws Exception {
        File card = tmp.newFolder();
        PrefUtil.putBoolean(app, "is_store_log", true);
        PrefUtil.putString(app, "log_cache_folder", card.getPath());
        return card;
    }

    /** Robolectric registers manifest receivers by their actions alone, so no file: URI goes with these. */
    private void storage(String action) {
        // Unlike send, this doesn't idle the looper; callers wait with runFor or runUntil.
        app.sendBroadcast(new Intent(action));
    }

    private boolean shown(int dialog) {
        // An entry stays null until the app builds that dialog.
        return app.dialogs[dialog] != null && app.dialogs[dialog].isShowing();
    }

    private Thread recorderRequestAfterAnrTable(String isAnr) {
        // A one-entry JSON table naming the recorder node.
        send(new Intent("aios.intent.action.ANR_TEST").putExtra("aios.intent.extra.TEXT",
                "[{\"node_name\":\"recorder\",\"is_anr\":\"" + isAnr + "\"}]"));
        // The request runs on its own thread, so a block shows as a live thread instead of
        // stopping the test.
        Thread t = new Thread(() -> new RecorderNode().request("/recorder/state"));
        t.start();
        return t;
    }
}
