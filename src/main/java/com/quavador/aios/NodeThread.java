/*
 * Runs one bus client per node on a dedicated thread. start creates the thread, and run opens a
 * BusClient under getName(), calls the onCreate/onJoin/onExit/onDestroy hooks around it, and
 * serves requests until the connection ends. stop ends the connection, wakes any retry wait and
 * resets the state. Subclasses supply getName and may override the hooks and getBufferSize.
 */
package com.quavador.aios;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Queue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Base class for bus nodes. start runs the node on its own thread, and run reconnects to the bus
 * until stopped. State is idle, then busy while the thread runs, then wait after run ends.
 */
public abstract class NodeThread implements RequestHandler, Runnable {
    /**
     * Resolved to android.util.Log.i by reflection; it stays null outside Android, where log falls
     * back to standard output.
     */
    private static Method logMethod;
    private String state = "idle";
    private Thread thread;
    /**
     * Starts with zero permits; stop releases one to end the retry wait in run.
     */
    private Semaphore stopSignal = new Semaphore(0);
    private String tag;

    public BusClient connection;
    /**
     * scheduleTask does nothing while this is null.
     */
    Queue<MessageBuilder> messageQueue = null;
    /**
     * Zero means the StateWatcher task hasn't yet been scheduled on the connection.
     */
    volatile long taskId = 0L;
    Runnable task = null;

    public NodeThread() {
        try {
            logMethod = Class.forName("android.util.Log").getMethod("i", String.class, String.class);
        } catch (Exception e) {
        }
    }

    private void log(String msg) {
        if (logMethod != null) {
            try {
                // On Android, messages print only when BusClient.logLevel is 3 or lower; the
                // standard output path has no level check.
                if (BusClient.logLevel <= 3)
                    logMethod.invoke(null, "aios." + tag, msg);
            } catch (Exception e) {
            }
        } else {
            System.out.println(tag + " - " + msg);
        }
    }

    public abstract String getName();

    @Override
    public void send(String destination, byte[]... messages) throws Exception {
        log("onMessage");
    }

    synchronized private void scheduleTask() {
        if (this.messageQueue == null) return;
        if (this.task == null) this.task = new StateWatcher(this);
        // The task is scheduled with zero delay, and only while taskId is still zero.
        if (this.connection != null && this.taskId == 0L) this.taskId = this.connection.schedule(this.task, 0);
    }

    public void onCreate() {
        log("onCreate");
    }

    public void onJoin() {
        log("onJoin");
    }

    public void onExit() {
        log("onExit");
    }

    public void onDestroy() {
        log("onDestroy");
    }

    public int getBufferSize() {
        return 65536;
    }

    final public synchronized BusClient getConnection() {
        return connection;
    }

    final public synchronized boolean start() {
        tag = getName();
        // A null or empty name is logged as "????".
        tag = (tag == null || tag.equals("") ? "????" : tag);
        log("try to start \"" + getName() + "\" node, state: " + state);
        // A node whose run has ended is reset to idle here, so it can be started again.
        if (state.equals("wait")) {
            stop();
        }
        if (state.equals("idle")) {
            state = "busy";
            // A permit left by a stop that found no retry wait must not end this run's first one.
            stopSignal.drainPermits();
            thread = new Thread(this, getName());
            thread.start();
            return true;
        }
        // Returns false when the node is already busy.
        return false;
    }

    final public synchronized boolean stop() {
        if (!state.equals("idle")) {
            // Stopping the connection makes serve return. This is skipped in the wait state, where
            // run has already ended.
            if (!state.equals("wait") && connection != null) connection.stop();
            try {
                stopSignal.release();
                // Waits at most 3 s; the state below becomes idle even if the thread is still
                // running.
                thread.join(3000);
                thread.interrupt(); // just to awake the thread if it is sleeping
            } catch(Exception e) {}
            state = "idle";
            return true;
        }
        return false;
    }

    @Override
    public void run() {
        onCreate();
        // reconnects every 3s after a runtime error until stopped
        for (int t=0; ; t++) {
            try {
                // The first try connects at once. Each later try waits 3 s first, or ends the loop
                // early if stop released a permit.
                if (t>0 && stopSignal.tryAcquire(3000, TimeUnit.MILLISECONDS)) break;
                connection = new BusClient(getName(), getBufferSize());
                onJoin();
                scheduleTask();
                // serve blocks until the connection stops, and a normal return ends the loop.
                connection.serve(this);
                break;
            } catch (InterruptedException e) {
                break;
            } catch (RuntimeException e) {
                StringWriter stackTrace = new StringWriter();
                PrintWriter writer = new PrintWriter(stackTrace);
                e.printStackTrace(writer);
                log("I will be back in 3s, on error: " + e.getMessage()
                        + "\n" + stackTrace.toString());
                try {
                    stackTrace.close();
                    writer.close();
                } catch (Exception ee) { }
            } finally {
                // Runs after every attempt, so getConnection returns null between retries and
                // onExit runs once for each connection that was created.
                if (connection != null) {
                    onExit();
                    connection.close();
                    connection = null;
                }
            }
        }
        onDestroy();
        state = "wait";
        return;
    }
}
