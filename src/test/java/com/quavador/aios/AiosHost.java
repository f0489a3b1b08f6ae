package com.quavador.aios;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.quavador.aios.nodes.PushMessageNode;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The host's part of running the app under Robolectric, and no more: it creates and starts
 * DaemonService when the app asks for it (Robolectric only records startService), keeps the main
 * looper running with its clock following real time, and reads logcat.
 */
final class AiosHost {

    /** The nodes that a boot joins to the bus: the stand-in kernel's and the app's own. */
    static final String[] NODES = {"keys", "tts", "vad", "asr", "wakeup", "processor", "cloud", "aec", "asset",
            "contactsInfo", "player", "recorder", "daemon", "data", "KeysInitNode", "push_massage"};

    private AiosHost() {
    }

    /**
     * Boots the app as Android does (the auto-start path, whose 20 s delay the clock skips) and
     * waits until every node has joined. The caller ends it with Bootloader.shutdown().
     */
    static Probe boot(String... topics) {
        startDaemonService();
        if (!runUntil(() -> logged("aios reboot - Bootloader started"), 10000)) {
            throw new AssertionError("no aiosconf built");
        }
        skip(20000);
        final Probe probe = new Probe("probe", topics);
        if (!runUntil(() -> joined(probe.getConnection(), NODES), 30000)) {
            throw new AssertionError("nodes missing: " + new String(probe.getConnection().request("/bus/nodes").data));
        }
        return probe;
    }

    /**
     * Ends what a test left running, as the end of the app's process does: the engine and its
     * nodes, the push node that lives as long as the process, the test's probes, and the police
     * client that a new process would not have.
     */
    static void shutdown() {
        Bootloader.shutdown();
        Bootloader.bus = null;
        PushMessageNode.getInstance().stop();
        for (Probe probe : Probe.started) {
            probe.stop();
        }
        Probe.started.clear();
    }

    /** True when /bus/nodes lists every name. */
    static boolean joined(BusClient client, String... names) {
        String nodes = new String(client.request("/bus/nodes").data);
        for (String name : names) {
            if (!nodes.contains(name)) {
                return false;
            }
        }
        return true;
    }

    /** Runs the app's pending start and creates the service that it asked for. */
    static DaemonService startDaemonService() {
        runFor(0);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) {
            throw new AssertionError("the app started no service");
        }
        return Robolectric.buildService(DaemonService.class, intent).create().startCommand(0, 1).get();
    }

    /** Keeps the main looper running for the given real time. */
    static void runFor(long millis) {
        runUntil(() -> false, millis);
    }

    /** Keeps the main looper running until the condition holds; false when the time ran out. */
    static boolean runUntil(Callable<Boolean> condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        long last = System.nanoTime();
        try {
            while (true) {
                long now = System.nanoTime();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
                last = now;
                if (condition.call()) {
                    return true;
                }
                if (System.currentTimeMillis() >= end) {
                    return false;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the looper's clock jump ahead, as a device that waited that long. */
    static void skip(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** True when a logcat message holds the text. */
    static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** A bus node of the test's own: it records what is published on the topics it subscribes. */
    static final class Probe extends NodeThread {
        private final String name;
        private final String[] topics;
        private final BlockingQueue<String[]> received = new LinkedBlockingQueue<>();
        static final java.util.List<Probe> started = new java.util.ArrayList<>();

        Probe(String name, String... topics) {
            this.name = name;
            this.topics = topics;
            started.add(this);
            start();
            if (!runUntil(() -> getConnection() != null, 10000)) {
                throw new AssertionError(name + " did not join");
            }
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void onJoin() {
            if (topics.length > 0) {
                connection.subscribe(topics);
            }
        }

        @Override
        public void send(String topic, byte[]... parts) {
            String[] message = new String[parts.length + 1];
            message[0] = topic;
            for (int i = 0; i < parts.length; i++) {
                message[i + 1] = new String(parts[i]);
            }
            received.add(message);
        }

        @Override
        public Response request(String path, byte[]... args) {
            return null;
        }

        /** The next message on the topic (others are passed over), or null after the time. */
        String[] next(final String topic, long timeoutMillis) {
            final String[][] found = new String[1][];
            runUntil(() -> {
                for (String[] m = received.poll(); m != null; m = received.poll()) {
                    if (m[0].equals(topic)) {
                        found[0] = m;
                        return true;
                    }
                }
                return false;
            }, timeoutMillis);
            return found[0];
        }
    }
}
