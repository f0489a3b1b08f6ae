/*
 * Client for the local AIOS message bus, speaking a multipart protocol over one SocketClient. Only
 * the thread that built the client touches the socket. On that thread, send and sendRequest write
 * directly; other threads wrap their work in tasks put on scheduledTasks and wake the owner, and
 * those tasks run only inside serve. serve reads messages into the pending queues and then drains
 * them: requests go one at a time to a RequestThread under a 5-second timeout, publishes go to the
 * handler for subscribed topics, and then due tasks run.
 */
package com.quavador.aios;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.FutureTask;

/**
 * AIOS client.
 */
public class BusClient {

    public static String logTag = "AIN-BusClient ";
    public static String hfLogTag = "AIHF-BusClient ";

    /**
     * Log level; handled and discarded topics are logged at 1 or below.
     */
    public static int logLevel = 3;

    /**
     * Used when no address is given; it is the loopback interface.
     */
    public static String defaultAddress = "127.0.0.1:50001";

    String name = null;
    private boolean initialized = true;
    /**
     * Cleared by close, by stop, by an I/O error and by a keepalive or handler failure; schedule,
     * send and sendRequest refuse work once it is false.
     */
    boolean running = true;
    /**
     * Error that stopped the client; serve rethrows it wrapped when it ends.
     */
    Exception failure = null;

    SocketClient connection = null;

    /**
     * Messages read while waiting for a response, or read by serve, stay here until serve handles
     * them.
     */
    private Queue<MessageBuilder> pendingRequests = new LinkedList<MessageBuilder>();
    private Queue<MessageBuilder> pendingPublishes = new LinkedList<MessageBuilder>();
    /**
     * Guarded by this; read and changed only inside synchronized blocks or methods.
     */
    private LinkedList<ScheduledTask> scheduledTasks = new LinkedList<ScheduledTask>();
    /**
     * Earliest due time among scheduled tasks, or Long.MAX_VALUE; after cancelTask it may be
     * earlier than any remaining task, and serve then just recomputes it.
     */
    private long nextDueTime = Long.MAX_VALUE;
    private long lastTaskId = 0;
    /**
     * Maps a topic to a task for publishes the client handles itself; serve runs the task after
     * putting the payload in pendingResponse.
     */
    private Map<String, FutureTask<Response>> localHandlers = new Hashtable<String, FutureTask<Response>>();
    private Set<String> subscriptions = Collections.synchronizedSet(new HashSet<String>());
    private Response pendingResponse = null;
    Response response = null;
    private RequestThread oncallThread = null;
    MessageListener oncallCallback = null;

    public BusClient() {
        this(null);
    }

    public BusClient(String name) {
        this(name, defaultAddress, 0);
    }

    public BusClient(String name, int bufferSize) {
        this(name, defaultAddress, bufferSize);
    }

    public BusClient(String name, String address, int bufferSize) {
        // Only the part before the first comma names the client, while the whole string is sent to
        // /bus/join: "audio,vad" logs as "audio" but joins as "audio,vad". A null or empty name
        // gives "????" and no join.
        this.name = name == null || name.equals("") ? "????" : name.split(",")[0];
        connection = new SocketClient(this.name, bufferSize);

        // If connecting and joining take more than 3 seconds, the timer closes the connection so
        // the blocking call fails; otherwise the finally cancels the timer.
        TimerTask timeout = new CreateTimeoutTask(this);
        timer.schedule(timeout, 3000);
        try {
            connection.connect(address);
            // This runs on the creating thread, which ownerThread's initializer has already
            // recorded, so the join request is written directly. A reply with error text makes the
            // constructor fail.
            if (name != null && !name.equals("")) {
                Response response = requestWithArgs("/bus/join", name);
                if (response.text != null) {
                    this.close();
                    throw new RuntimeException(response.text);
                }
            }
        } catch (Exception e) {
            Logger.warn(logTag, this.name + "\tcreate failed: " + e.getMessage());
            this.close();
            // RuntimeExceptions keep their message; any other failure becomes "unavailable".
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException("unavailable");
        } finally {
            timeout.cancel();
        }

        Logger.info(logTag, this.name + "\tcreated");
    }

    /**
     * Bus errors are not thrown: they come back as a Response with null data and the error text.
     */
    Response sendRequest(MessageBuilder builder) {
        Response result;
        if (!running) {
            Logger.error(logTag, "bus client is not running");
            result = new Response(null, "bus client is not running");
        } else if (Thread.currentThread().equals(ownerThread)) {
            try {
                connection.writeMessage(builder);
                for (; ; ) {
                    MessageBuilder reply = connection.readMessage();
                    String cmd = reply.getText(0);
                    if (cmd.equals("publish")) {
                        pendingPublishes.offer(reply);
                    } else if (cmd.equals("response")) {
                        // Part 1 carries the data and part 2 the error text.
                        result = new Response(reply.getPart(1), reply.getText(2));
                        break;
                    } else if (cmd.equals("request")) {
                        pendingRequests.offer(reply);
                    } else if (cmd.equals("keepalive")) {
                        lastActivity = nowMillis();
                        connection.writeMessage(new MessageBuilder().addStrings("keepalive-ack"));
                    } else {
                        Logger.error(logTag, "unexpected protocol. multipart:" + cmd);
                    }
                }
            } catch (IOException e) {
                // An I/O error stops the client for good.
                running = false;
                failure = e;
                result = new Response(null, e.getMessage());
            }
        } else {
            // Other threads: the request is handed to the owner as a task due now, and this thread
            // blocks until serve runs it. If the task is cancelled because the client stopped, get
            // throws, and the caller receives an error Response.
            FutureTask<Response> task = new FutureTask<Response>(new RequestCallable(this, builder));
            schedule(task, 0);
            try {
                result = task.get();
            } catch (Exception e) {
                result = new Response(null, "timer future get error: " + e.getMessage());
            }
        }
        return result;
    }

    private static final Timer timer = new Timer(true);

    /**
     * Monotonic milliseconds taken from nanoTime, so changes to the wall clock do not move due
     * times.
     */
    static long nowMillis() {
        return System.nanoTime() / 1000000;
    }

    /**
     * Returns ids counting up from 1, or -1 when the client is not running; in that case a
     * FutureTask is cancelled so its waiter returns. Example: with nextDueTime at now+5000,
     * scheduling with interval 0 moves it to now.
     */
    public synchronized long schedule(Runnable task, long interval) {
        long taskId = -1;
        if (!running) {
            Logger.error(logTag, "bus client is not running");
            cancel(task);
        } else {
            long due = nowMillis() + interval;
            if (due < nextDueTime) {
                nextDueTime = due;
            }
            scheduledTasks.add(new ScheduledTask(++lastTaskId, task, due));
            // A call from another thread wakes the owner so that it sees the new due time.
            if (!Thread.currentThread().equals(ownerThread) && connection != null) {
                connection.wakeup();
            }
            taskId = lastTaskId;
        }
        return taskId;
    }

    /**
     * A request of another thread that will never run is cancelled, so its caller's wait ends.
     */
    private static void cancel(Runnable task) {
        if (task instanceof FutureTask) {
            ((FutureTask<?>) task).cancel(false);
        }
    }

    /**
     * Time of the last keepalive from the bus; KeepaliveTask compares it with the current time.
     */
    long lastActivity;
    Runnable keepaliveTask;

    /**
     * Request a path from AIOS with string list.
     */
    public Response requestWithList(String path, List<String> args) {
        return sendRequest(new MessageBuilder().addStrings("request").addStrings(path).addStringList(args));
    }

    /**
     * Disconnect client and release resources.
     */
    public void close() {
        // May be called from any thread. Cancelling the queued tasks releases threads blocked in
        // sendRequest, and connection is nulled even if closing throws.
        try {
            running = false;
            pendingPublishes.clear();
            pendingRequests.clear();
            synchronized (this) {
                for (ScheduledTask task : scheduledTasks) {
                    cancel(task.task);
                }
                scheduledTasks.clear();
            }
            if (connection != null) {
                if (connection.isConnected()) {
                    Logger.info(logTag, name + "\tdeleted");
                }
                connection.close();
            }
        } catch (RuntimeException e) {
            Logger.warn(logTag, "ignore runtime exception: " + e.getMessage());
        } finally {
            connection = null;
        }
    }

    /**
     * Cancel the task of the specified task id.
     */
    public synchronized void cancelTask(long taskId) {
        // Removes only the first task with this id and leaves nextDueTime alone, so an early
        // wake-up finds nothing due and recomputes it.
        Iterator<ScheduledTask> i = scheduledTasks.iterator();
        while (i.hasNext()) {
            if (i.next().sequence == taskId) {
                i.remove();
                break;
            }
        }
    }

    /**
     * Start to handle both request and publish from AIOS.
     */
    public void serve(RequestHandler handler) {
        // Must run on the owner thread and blocks until the client stops. It returns normally
        // after stop or an exit request, and throws if an error ended the loop.
        if (!Thread.currentThread().equals(ownerThread)) {
            throw new RuntimeException("not thread safe");
        }
        lastActivity = nowMillis();
        keepaliveTask = new KeepaliveTask(this);
        // Keepalive checks start 3 seconds after serve begins and then repeat every 3 seconds.
        schedule(keepaliveTask, 3000);
        try {
            while (running) {
                for (; ; ) {
                    // When the socket is readable, a pass reads one message. Otherwise queued work
                    // or a due task is handled at once; with neither, the loop waits until the
                    // next due time (passing -1 when no task is scheduled) and handles work if
                    // that wait returns false.
                    long current = nowMillis();
                    // Handle queued work when nothing is readable and work is pending or the wait timed out
                    if (!connection.pollReadable()
                            && ((scheduledTasks.size() > 0 && current >= nextDueTime)
                            || !pendingRequests.isEmpty() || !pendingPublishes.isEmpty()
                            || !connection.waitReadable(scheduledTasks.size() > 0 ? nextDueTime - current : -1))) {
                        // Requests are handled one at a time: a new one is taken only while
                        // oncallTimerId is -1.
                        while (!pendingRequests.isEmpty() && running) {
                            if (oncallTimerId == -1) {
                                MessageBuilder builder = pendingRequests.poll();
                                currentRequest = builder;
                                // A request for "/<name>/exit" is answered with an empty response
                                // and ends the loop without reaching the handler.
                                if (new String(builder.getPart(1)).equals("/" + name + "/exit")) {
                                    try {
                                        connection.writeMessage(new MessageBuilder().addStrings("response"));
                                    } catch (Exception e) {
                                    }
                                    running = false;
                                    Logger.info(logTag, name + "\texit");
                                    break;
                                }

                                // Without a handler each request still gets a response, with empty
                                // data and an error text, so the caller does not wait.
                                if (handler == null) {
                                    connection.writeMessage(new MessageBuilder().addStrings("response").addStrings("").addStrings("not implement"));
                                } else {
                                    // The 5-second oncall timer starts before the handler runs.
                                    // One RequestThread is created on the first request; later
                                    // requests are handed to it and it is notified.
                                    oncallTimerId = schedule(oncallTimeoutTask, 5000);
                                    if (oncallThread == null) {
                                        oncallThread = new RequestThread(this, builder, handler);
                                        oncallThread.start();
                                    } else {
                                        synchronized (oncallThread) {
                                            oncallThread.setRequest(builder);
                                            oncallThread.notify();
                                        }
                                    }
                                }
                            } else {
                                break;
                            }
                        }
                        // Publishes are handled only while nothing new is readable, so incoming
                        // traffic is read first.
                        while (!pendingPublishes.isEmpty() && running && !connection.pollReadable()) {
                            MessageBuilder builder = pendingPublishes.poll();
                            if (handler != null) {
                                String topic = builder.getText(1);
                                // A locally registered topic runs its task and skips both the
                                // handler and the logging. Subscribed topics reach the handler
                                // with the parts after the topic, and all other topics are
                                // dropped.
                                if (localHandlers.size() > 0 && localHandlers.containsKey(topic)) {
                                    FutureTask<Response> task = localHandlers.get(topic);
                                    pendingResponse = new Response(builder.getPart(2));
                                    task.run();
                                    continue;
                                } else if (subscriptions.contains(topic)) {
                                    handler.send(builder.getText(1), builder.getParts(2, builder.size()));
                                } else {
                                    if (logLevel <= 1) {
                                        Logger.verbose(logTag, name + "\tdiscard unsubscribing topic: " + topic);
                                    }
                                }
                                // Audio-rate topics are logged under a separate tag.
                                if (logLevel <= 1) {
                                    if (topic.equals("vad.speech")
                                            || topic.equals("vad.volume")
                                            || topic.endsWith("pcm")) {
                                        Logger.verbose(hfLogTag, name + "\t-\thandle\t\t" + topic);
                                    } else {
                                        Logger.verbose(logTag, name + "\t-\thandle\t\t" + topic);
                                    }
                                }
                            }
                        }
                        // Once the earliest due time has passed, the due tasks are taken out and
                        // the next due time is recomputed under the lock. The tasks then run
                        // outside the lock, so other threads can keep scheduling.
                        long now = nowMillis();
                        if (nextDueTime <= now) {
                            nextDueTime = Long.MAX_VALUE;
                            dueTasks.clear();
                            synchronized (this) {
                                Iterator<ScheduledTask> iter = scheduledTasks.iterator();
                                while (iter.hasNext()) {
                                    ScheduledTask task = iter.next();
                                    if (task.time <= now) {
                                        iter.remove();
                                        dueTasks.add(task);
                                    } else if (task.time < nextDueTime) {
                                        nextDueTime = task.time;
                                    }
                                }
                            }
                            Collections.sort(dueTasks, taskOrder);
                            Iterator<ScheduledTask> iter = dueTasks.iterator();
                            while (iter.hasNext() && running) {
                                iter.next().task.run();
                            }
                            // If a task stopped the client, the remaining tasks are cancelled
                            // instead of run, which releases any callers waiting on them.
                            while (iter.hasNext()) {
                                cancel(iter.next().task);
                            }
                            dueTasks.clear();
                        }
                        // Leaves the inner loop so that running is checked again before the next
                        // pass.
                        break;
                    }
                    // Messages are only queued here; they are handled in a later pass.
                    MessageBuilder builder = connection.readMessage();
                    String cmd = builder.getText(0);
                    if (cmd.equals("publish")) {
                        pendingPublishes.offer(builder);
                    } else if (cmd.equals("request")) {
                        pendingRequests.offer(builder);
                    } else if (cmd.equals("keepalive")) {
                        lastActivity = nowMillis();
                        connection.writeMessage(new MessageBuilder().addStrings("keepalive-ack"));
                    } else {
                        Logger.error(logTag, "unexpected protocol. multipart:" + cmd);
                    }
                }
            }
        } catch (Exception e) {
            running = false;
            failure = e;
        }
        // Set by I/O errors, by the keepalive task or by an exception from a handler or task; stop
        // leaves it null.
        if (failure != null) {
            throw new RuntimeException(failure);
        }

    }

    /**
     * Push a message.
     */
    public void send(MessageBuilder builder) {
        // No result is returned: on the owner thread the message is written at once, and from
        // another thread a SendTask writes it later on the owner. Write errors stop the client
        // instead of reaching the caller.
        if (!running) {
            Logger.error(logTag, "bus client is not running");
        } else if (Thread.currentThread().equals(ownerThread)) {
            try {
                if (connection != null) {
                    connection.writeMessage(builder);
                }
            } catch (IOException e) {
                running = false;
                failure = e;
            }
        } else {
            schedule(new SendTask(this, builder), 0);
        }
    }

    /**
     * Publish a empty message.
     */
    public void publish(String topic) {
        send(new MessageBuilder().addStrings("publish").addStrings(topic));
    }

    /**
     * Publish a message with string arguments.
     */
    public void publish(String topic, String... args) {
        send(new MessageBuilder().addStrings("publish").addStrings(topic).addStrings(args));
    }

    /**
     * Similar to publish.
     */
    public void publish(String topic, byte[]... blocks) {
        send(new MessageBuilder().addStrings("publish").addStrings(topic).addParts(blocks));
    }

    /**
     * Subscribe a topic from AIOS.
     */
    public void subscribe(String... topics) {
        // Only topics not yet in the set are sent to the bus; the set is updated before the
        // request, and the response is not checked.
        List<String> changedTopics = new ArrayList<String>();
        for (String topic : topics) {
            if (!subscriptions.contains(topic)) {
                subscriptions.add(topic);
                changedTopics.add(topic);
            }
        }
        if (changedTopics.size() > 0) {
            requestWithList("/bus/subscribe", changedTopics);
        }
    }

    /**
     * Request a path from AIOS.
     */
    public Response request(String path) {
        return sendRequest(new MessageBuilder().addStrings("request").addStrings(path));
    }

    /**
     * Request a path from AIOS with string arguments.
     */
    public Response requestWithArgs(String path, String... args) {
        return sendRequest(new MessageBuilder().addStrings("request").addStrings(path).addStrings(args));
    }

    /**
     * Similar to request.
     */
    public Response requestWithBytes(String path, byte[]... blocks) {
        return sendRequest(new MessageBuilder().addStrings("request").addStrings(path).addParts(blocks));
    }

    public void stop() {
        // The idle task wakes the owner, which sees running cleared and ends the serve loop after
        // its current pass.
        schedule(new IdleTask(this), 0);
        // Cleared only after the IdleTask is queued, because schedule refuses and cancels tasks
        // once running is false.
        running = false;
    }

    /**
     * Unsubscribe a topic from AIOS.
     */
    public void unsubscribe(String... topics) {
        List<String> changedTopics = new ArrayList<String>();
        for (String topic : topics) {
            if (subscriptions.contains(topic)) {
                subscriptions.remove(topic);
                changedTopics.add(topic);
            }
        }
        if (changedTopics.size() > 0) {
            requestWithList("/bus/unsubscribe", changedTopics);
        }
    }

    /**
     * Scratch list that serve reuses for the tasks due in one pass.
     */
    private List<ScheduledTask> dueTasks = new LinkedList<ScheduledTask>();
    private Comparator<ScheduledTask> taskOrder = new TaskComparator(this);

    static {
        try {
            System.setProperty("java.net.perferIPv4Stack", "true");
            System.setProperty("java.net.perferIPv6Addresses", "false");
        } catch (Exception e) {
        }
    }

    /**
     * The thread that constructed the client; serve must be called from it.
     */
    private Thread ownerThread = Thread.currentThread();
    MessageBuilder currentRequest = null;

    /**
     * -1 while no request is with the handler; otherwise the id of that request's oncall timeout
     * task.
     */
    long oncallTimerId = -1;
    Runnable oncallTimeoutTask = new OncallTimeoutTask(this);
    Runnable pollTask = new SendResponseTask(this);
}
