/*
 * Tests the recorder node over the bus with a fake microphone that fills every read with repeating
 * LLRR bytes and takes 50 ms per read. One test starts and stops recording and checks the state
 * events, the state request and a published pcm chunk. The other checks the keys set on
 * kernel.ready, how vad.state maps to the two SDK status events, and the stereo capture published
 * on aec.pcm after the recorder is customised.
 */
package com.quavador.aios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAudioRecord;

/** RecorderNode through the bus, the microphone (the AudioRecord shadow) fed "LLRR" frames. */
@RunWith(AiosTestRunner.class)
public class RecorderNodeTest {

    @Before
    public void microphone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // The pattern starts at offset, so each read begins with L whatever part of the
                // buffer it fills.
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = (byte) "LLRR".charAt(i % 4);
                }
                try {
                    // The sleep paces the reads; an interrupt ends it early and sets the flag
                    // again for the reading thread.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Every read reports the full size asked for.
                return size;
            }
        });
    }

    @After
    public void shutdown() {
        AiosHost.shutdown();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordsUntilStopped() {
        AiosHost.Probe probe = AiosHost.boot("recorder.state", "recorder.pcm");
        BusClient bus = probe.getConnection();
        bus.request("/recorder/start");
        assertEquals("busy", probe.next("recorder.state", 5000)[1]);
        String pcm = probe.next("recorder.pcm", 5000)[1];
        // Each published chunk is 3200 bytes of the pattern as captured, with the channels in
        // place.
        assertEquals(3200, pcm.length());
        assertTrue(pcm.startsWith("LLRRLLRR"));
        // The state request answers busy while recording and idle after stop.
        assertEquals("busy", new String(bus.request("/recorder/state").data));
        bus.request("/recorder/stop");
        assertEquals("idle", probe.next("recorder.state", 5000)[1]);
        assertEquals("idle", new String(bus.request("/recorder/state").data));
    }

    @Test
    public void readyKeysVadStatusAndSwappedStereoCapture() {
        AiosHost.Probe probe = AiosHost.boot("keys.switch.aec", "keys.vad.pausetime",
                "sdk.status.recognition.change", "sdk.status.listen.change", "aec.pcm");
        BusClient bus = probe.getConnection();
        bus.publish("kernel.ready");
        assertEquals("disable", probe.next("keys.switch.aec", 5000)[1]);
        assertEquals("0", probe.next("keys.vad.pausetime", 5000)[1]);

        // busy starts both recognition and listening, wait stops only listening, and idle stops
        // recognition.
        bus.publish("vad.state", "busy");
        assertEquals("start", probe.next("sdk.status.recognition.change", 5000)[1]);
        assertEquals("start", probe.next("sdk.status.listen.change", 5000)[1]);
        bus.publish("vad.state", "wait");
        assertEquals("stop", probe.next("sdk.status.listen.change", 5000)[1]);
        bus.publish("vad.state", "idle");
        assertEquals("stop", probe.next("sdk.status.recognition.change", 5000)[1]);

        // AEC on and channels reversed: the recorder restarts in stereo
        bus.publish("sdk.customize.recorder.customize", "true", "true", "true");
        assertEquals("enable", probe.next("keys.switch.aec", 5000)[1]);
        String[] aec = probe.next("aec.pcm", 5000);
        assertEquals("stereo", aec[1]);
        // 6400 is twice the mono chunk, and each LLRR frame arrives as RRLL, with its channel
        // halves swapped.
        assertEquals(6400, aec[2].length());
        assertTrue(aec[2].startsWith("RRLLRRLL"));
    }
}
