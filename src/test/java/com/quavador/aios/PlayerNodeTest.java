/*
 * Tests the player node end to end over the bus: chunks published as TTS pcm, tips and player-path
 * data are matched against what reaches the AudioTrack shadow, recorded in written. The speaker
 * listener stalls the write of any chunk starting with hold, which keeps the track busy so later
 * chunks queue. The tests then send shutup or emergency chunks and release gate to see which
 * queued chunks are dropped and in what order the rest play.
 */
package com.quavador.aios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

/** PlayerNode through the bus: what it writes to the speaker (the AudioTrack shadow) and publishes. */
@RunWith(AiosTestRunner.class)
public class PlayerNodeTest {

    /**
     * Each chunk handed to the track, in write order; a copy-on-write list, as the writing thread
     * adds while the test thread reads.
     */
    private final List<String> written = new CopyOnWriteArrayList<>();
    /**
     * Starts with no permits, so each hold chunk blocks until the test releases one.
     */
    private final Semaphore gate = new Semaphore(0);
    /** A write of a chunk starting with "hold" blocks, as a full track does, until the gate opens. */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        String s = new String(data);
        written.add(s);
        if (s.startsWith("hold")) {
            gate.acquireUninterruptibly();
        }
    };
    private BusClient bus;

    @Before
    public void listen() {
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void shutdown() {
        // Enough permits to free any writer still blocked before the host shuts down and the
        // listener is removed.
        gate.release(100);
        ShadowAudioTrack.removeAudioDataListener(speaker);
        AiosHost.shutdown();
    }

    /** Stream 2 queues on level 1, stream 3 on the emergency level 0, any other on level 2. */
    private void pcm(String data, String stream, String id) {
        // The fourth field is always 3 here.
        bus.publish("tts.speak.pcm", data.getBytes(), stream.getBytes(), id.getBytes(), "3".getBytes());
    }

    private void awaitWritten(String data) {
        assertTrue(data, AiosHost.runUntil(() -> written.contains(data), 5000));
    }

    @Test
    public void playsTtsTipsAndThePlayerPath() {
        AiosHost.Probe probe = AiosHost.boot("player.tts.state", "sdk.audio.request.focus", "sdk.audio.abandon.focus",
                "tips.end", "player.state");
        bus = probe.getConnection();
        bus.publish("sdk.audio.focus.enable", "false");
        bus.publish("tts.speak.pcm", "tts0".getBytes());
        assertNotNull(probe.next("sdk.audio.request.focus", 5000));
        assertEquals("busy", probe.next("player.tts.state", 5000)[1]);
        // An empty chunk ends the utterance: the TTS state turns to wait, and focus is abandoned.
        pcm("", "1", "0");
        assertEquals("wait", probe.next("player.tts.state", 5000)[1]);
        assertNotNull(probe.next("sdk.audio.abandon.focus", 5000));
        awaitWritten("tts0");

        // The tip's clip is written and tips.end is published, with no DING written alongside.
        bus.publish("tips.asrstart", "clip".getBytes(), "asrstart".getBytes());
        assertNotNull(probe.next("tips.end", 5000));
        assertTrue(written.contains("clip"));
        assertFalse(written.contains("DING"));

        // Start points the player at probe.play; path is written and the empty message ends it,
        // which turns the player state to wait.
        bus.requestWithArgs("/player/start", "probe.play");
        bus.publish("probe.play", "path");
        bus.publish("probe.play", "");
        assertEquals("wait", probe.next("player.state", 5000)[1]);
        awaitWritten("path");
        bus.requestWithArgs("/player/stop");
        bus.publish("probe.play", "late");
        // Waiting for a second tip's end gives the late message time to be handled before the
        // check that it was never written after stop.
        bus.publish("tips.asrstart", "clip2".getBytes(), "asrstart".getBytes());
        assertNotNull(probe.next("tips.end", 5000));
        assertFalse(written.contains("late"));
    }

    /** Track 1 is held in a write while chunks queue up behind it. */
    @Test
    public void shutUpByIdOrAllAndEmergencyBreaksIn() {
        AiosHost.Probe probe = AiosHost.boot("shutup-ack");
        bus = probe.getConnection();
        pcm("hold1", "1", "7");
        awaitWritten("hold1");
        // While hold1 blocks, a7 and c7 share id 7 on different streams and b8 has id 8; after
        // shutup 7 and the release, b8 plays, and the closing check shows that a7 and c7 never
        // did.
        pcm("a7", "1", "7");
        pcm("b8", "1", "8");
        pcm("c7", "2", "7");
        bus.publish("shutup", "7");
        assertEquals("7", probe.next("shutup-ack", 5000)[1]);
        gate.release();
        awaitWritten("b8");

        pcm("hold2", "1", "9");
        awaitWritten("hold2");
        pcm("d9", "1", "9");
        // An empty id drops everything queued, here d9.
        bus.publish("shutup", "");
        assertEquals("", probe.next("shutup-ack", 5000)[1]);
        gate.release();

        // stream 3 drops the rest of the playing utterance (up to its end chunk) and plays first
        pcm("hold3", "1", "11");
        awaitWritten("hold3");
        pcm("e11", "1", "11");
        pcm("", "1", "11");
        pcm("f12", "1", "12");
        // x13 on stream 3 arrives after f12 yet is written first, and e11, the rest of utterance
        // 11, is dropped.
        pcm("x13", "3", "13");
        pcm("", "3", "13");
        bus.publish("shutup", "99"); // an id with nothing queued: its ack shows the chunks are queued
        assertEquals("99", probe.next("shutup-ack", 5000)[1]);
        gate.release();
        awaitWritten("f12");
        assertTrue(written.indexOf("x13") >= 0 && written.indexOf("x13") < written.indexOf("f12"));
        assertFalse(written.contains("a7") || written.contains("c7") || written.contains("d9")
                || written.contains("e11"));
    }
}
