/*
 * Exercises the app's start, stop and crash paths on Robolectric: booting against a remote bus,
 * holding the boot until the introduction ends, the enable broadcast, crash records and cache
 * clearing, the crash callback and the reboot-on-error marker. Tests that expect the app to exit
 * first call trapExit, which installs a security manager that records each exit code in exits and
 * parks the exiting thread. After every test, shutdown stops the host and removes that manager.
 * The other tests boot the host through AiosHost and watch the bus through a probe.
 */
package com.quavador.aios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.quavador.aios.storage.KeysPreferences;
import com.quavador.aios.storage.PrefUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/** Start, stop and crash paths of the app (jobs 2 to 6). */
@RunWith(AiosTestRunner.class)
public class LifecycleTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Exit codes that the app asked for; the exits themselves don't happen. */
    private static final List<Integer> exits = new java.util.concurrent.CopyOnWriteArrayList<>();

    @After
    public void shutdown() {
        AiosHost.shutdown();
        // Drops the exit trap so that it cannot catch exits in later tests.
        System.setSecurityManager(null);
    }

    @SuppressWarnings("removal")
    private static void trapExit() {
        // Clears codes recorded by an earlier test, so each assertion sees only its own exits.
        exits.clear();
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check passes, so the manager blocks nothing but exits, and
            // shutdown can still remove it.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            /** The exiting thread stops for good, as it would with its process. */
            @Override
            public void checkExit(int status) {
                exits.add(status);
                // Parking in a loop means checkExit never returns, so System.exit never goes on,
                // and a spurious wakeup just puts the thread back to sleep.
                while (true) {
                    java.util.concurrent.locks.LockSupport.park();
                }
            }
        });
    }

    @Test
    public void bootsAgainstARemoteBus() throws Exception {
        String[] kernel = {"00-bus", "01-keys", "02-tts", "03-vad", "04-asr", "05-wakeup", "06-processor",
                "07-cloud", "08-aec", "09-asset"};
        for (String script : kernel) {
            stubs.Engine.execute("", script);
        }
        // With the remote bus preference on, boot takes the stored address: the client's default
        // address becomes it, a toast names it, and no aios directory is extracted.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("is_use_remote_bus_server", true)
                .putString("remote_bus_server", "localhost:50001").commit();
        try {
            AiosHost.boot();
            assertEquals("localhost:50001", BusClient.defaultAddress);
            assertEquals(app.getString(R.string.use_remote_bus_service, "localhost:50001"),
                    ShadowToast.getTextOfLatestToast());
            assertFalse("no aios.bin extracted", new File(app.getFilesDir(), "aios").exists());
        } finally {
            AiosHost.shutdown();
            // Runs the exit thread's body on this thread with /bus/exit, so it finishes before the
            // next test starts.
            new BusExitThread("/bus/exit").run();
        }
    }

    @Test
    public void waitsForTheIntroductionBeforeBooting() throws Exception {
        File conf = new File(app.getFilesDir(), "conf");
        conf.mkdirs();
        // Writing ro_first_boot_auto_start=false and pointing the conf path property at this
        // directory makes the service hold its boot.
        try (FileWriter writer = new FileWriter(new File(conf, "aios.properties"))) {
            writer.write("ro_first_boot_auto_start=false\n");
        }
        ShadowSystemProperties.override("ro.quavador.aios.conf_path", conf.getPath());
        final DaemonService service = AiosHost.startDaemonService();
        assertTrue(AiosHost.runUntil(() -> service.label != null, 10000));
        // Runs the host for 500 ms, then skips 30 seconds ahead, and checks that nothing booted in
        // that time.
        AiosHost.runFor(500);
        AiosHost.skip(30000);
        assertFalse(AiosHost.logged("booted"));

        // The introduce_end broadcast releases the boot: a new probe then sees every one of NODES
        // joined, and the flag is kept in preferences.
        app.sendBroadcast(new Intent("aios.intent.action.introduce_end"));
        AiosHost.Probe probe = new AiosHost.Probe("probe");
        assertTrue(AiosHost.runUntil(() -> AiosHost.joined(probe.getConnection(), AiosHost.NODES), 30000));
        assertTrue(PrefUtil.getBoolean(app, "yunos_introduce_end", false));
    }

    @Test
    public void enableBroadcastStoresTheSwitchAndRebootStopsServiceAndEngine() {
        AiosHost.Probe probe = AiosHost.boot();
        DaemonService service = DaemonService.getInstance();
        trapExit();
        Intent enable = new Intent("aios.intent.action.ENABLE");
        enable.putExtra("aios_enable", false);
        // Disabling through the broadcast stores is_aios_enabled as false, stops the service from
        // inside, and asks for exit code 0.
        app.sendBroadcast(enable);
        assertTrue(AiosHost.runUntil(() -> exits.contains(0), 10000));
        assertFalse(PrefUtil.getBoolean(app, "is_aios_enabled", true));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // After the destroy, Bootloader.shutdown returns false because the engine has already
        // stopped, and the probe loses its connection.
        service.onDestroy();
        assertFalse("engine stopped", Bootloader.shutdown());
        assertTrue(AiosHost.runUntil(() -> probe.getConnection() == null, 10000));
    }

    @Test
    public void crashesAreRecordedAndThreeQuickOnesClearTheCaches() throws Exception {
        trapExit();
        // An uncaught exception on a fresh thread leads to exit code -1 and fills only the first
        // crash-time slot.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        crashing.start();
        assertTrue(AiosHost.runUntil(() -> exits.contains(-1), 20000));
        KeysPreferences keys = KeysPreferences.getInstance(app);
        assertTrue(keys.getLong("crashtime_1", 0) > 0);
        assertEquals(0, keys.getLong("crashtime_2", 0));

        // Three crashes within 8000 ms (at 1000, 5000 and 9000): on start, the service deletes the
        // stale file in filesDir and resets the slots.
        keys.putLong("crashtime_1", 1000);
        keys.putLong("crashtime_2", 5000);
        keys.putLong("crashtime_3", 9000);
        File stale = new File(app.getFilesDir(), "stale");
        assertTrue(stale.createNewFile());
        final DaemonService service = AiosHost.startDaemonService();
        assertTrue(AiosHost.runUntil(() -> service.label != null, 10000));
        assertFalse(stale.exists());
        assertEquals(0, keys.getLong("crashtime_3", -1));

        // Slots full but the crashes far apart: only the slots are reset.
        keys.putLong("crashtime_1", 1000);
        keys.putLong("crashtime_2", 5000);
        keys.putLong("crashtime_3", 60000);
        assertTrue(stale.createNewFile());
        // The span is now 59000 ms instead of 8000; the runnable is run directly on this thread
        // with false, false and null.
        new BootloaderRunnable(service, false, false, null).run();
        assertTrue(stale.exists());
        assertEquals(0, keys.getLong("crashtime_1", -1));
    }

    /** A crash of type 4 gets the callback's result at once; the exit follows on its own thread. */
    @Test
    public void aType4CrashReturnsBeforeTheExit() throws Exception {
        trapExit();
        Thread handler = new Thread(() -> new CrashCallback((AIOSApplication) app).onCrashHandleStart(4, "ANR", "anr", ""));
        handler.start();
        // If the exit ran on the handler thread, that thread would park there for good, so a dead
        // handler after the join shows that the call returned first.
        handler.join(5000);
        assertFalse(handler.isAlive());
        assertTrue(AiosHost.runUntil(() -> exits.contains(-1), 5000));
    }

    @Test
    public void reportCrashLeavesAMarkerReadOnceAfterTheRestart() {
        // The trap keeps any exit that the crash path asks for from ending the test run.
        trapExit();
        AIOSApplication.reportCrash("watchdog");
        assertTrue(new File(app.getFilesDir(), ".isLastSessionRebootOnError").exists());
        assertNotNull(shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "aios.intent.action.REBOOT".equals(i.getAction())).findFirst().orElse(null));

        // Clearing the cached static makes the next call read the marker file; that call deletes
        // the file, and the second call still answers true from the cache.
        ReflectionHelpers.setStaticField(AIOSApplication.class, "lastSessionRebootOnError", null);
        assertTrue(AIOSApplication.isLastSessionRebootOnError());
        assertFalse(new File(app.getFilesDir(), ".isLastSessionRebootOnError").exists());
        assertTrue(AIOSApplication.isLastSessionRebootOnError());

        // While in the foreground a crash report does nothing.
        AIOSApplication.setForegroundState(true);
        AIOSApplication.reportCrash("ignored");
        assertFalse(new File(app.getFilesDir(), ".isLastSessionRebootOnError").exists());
    }

    @Test
    public void mainActivityClicksTheMic() {
        // Setting up MainActivity is enough to publish ui.mic.click on the bus.
        AiosHost.Probe probe = AiosHost.boot("ui.mic.click");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(probe.next("ui.mic.click", 10000));
    }
}
