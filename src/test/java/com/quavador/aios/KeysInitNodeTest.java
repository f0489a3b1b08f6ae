/*
 * Checks the keys node through the bus: publishing kernel.ready makes it set the startup keys, and
 * later key sets are written to KeysPreferences, except when a shipped default is set on its own
 * key. Key values are read back with get requests on the same probe connection.
 */
package com.quavador.aios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavador.aios.storage.KeysPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AiosTestRunner.class)
public class KeysInitNodeTest {

    private AiosHost.Probe probe;

    @After
    public void shutdown() {
        AiosHost.shutdown();
    }

    @Test
    public void kernelReadySetsStartupKeysAndKeyEventsAreStored() {
        probe = AiosHost.boot();
        final BusClient bus = probe.getConnection();
        bus.publish("kernel.ready");
        // Polls the tts resource key until it holds its startup value, then reads each of the
        // other startup keys once.
        assertTrue(AiosHost.runUntil(() -> "lin-zhi-ling".equals(key(bus, "/keys/tts/res")), 5000));
        assertEquals("enable", key(bus, "/keys/switch/tts/simple"));
        assertEquals("enable", key(bus, "/keys/switch/wakeup"));
        assertEquals("disable", key(bus, "/keys/switch/poicluster"));
        assertEquals("1", key(bus, "/keys/aios/log/level"));

        // a key event is stored, unless it is a shipped default never stored before
        KeysPreferences prefs = KeysPreferences.getInstance(RuntimeEnvironment.getApplication());
        bus.requestWithArgs("/keys/switch/wakeupsave", "set", "disable");
        // The stored value is polled because the test does not assume the preference write has
        // happened by the time the request returns.
        assertTrue(AiosHost.runUntil(() -> "disable".equals(prefs.getString("/keys/switch/wakeupsave", "")), 3000));
        // the shipped wakeup default "enable" is dropped only for /keys/switch/wakeup itself
        bus.requestWithArgs("/keys/switch/wakeupsave", "set", "enable");
        assertTrue(AiosHost.runUntil(() -> "enable".equals(prefs.getString("/keys/switch/wakeupsave", "")), 3000));
        // The startup value of /keys/tts/res went through the same node but was never stored.
        assertEquals("", prefs.getString("/keys/tts/res", ""));
    }

    /**
     * Sends a get request for the key and turns the reply's data bytes into a string.
     */
    private static String key(BusClient bus, String path) {
        return new String(bus.requestWithArgs(path, "get").data);
    }
}
