package com.quavador.aios;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The host's part of running the app under Robolectric, and no more: it creates and starts
 * DaemonService when the app asks for it (Robolectric only records startService), keeps the main
 * looper running with its clock following real time, and reads logcat.
 */
final class AiosHost {

    private AiosHost() {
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
}
