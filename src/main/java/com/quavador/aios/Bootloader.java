/*
 * Boots the AIOS runtime. start extracts the resource bundle, runs the first init Lua script,
 * which it treats as the bus, and launches a BusStarterThread that connects to the bus as
 * "__police" and forwards each node's join event to readyQueue. It then starts the other init
 * scripts and the given NodeThreads, keeping the number of Lua nodes that have not yet joined
 * below the CPU count. start returns once the police client is stopped and its thread has ended.
 * shutdown asks the bus to exit and stops the NodeThreads; both methods are synchronized on the
 * class and guarded by status.
 */
package com.quavador.aios;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.quavador.aios.storage.AssetsUtil;
import com.quavador.aios.storage.DeviceUtil;
import com.quavador.lasa;
import com.quavador.log.AILog;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Boot loader.
 */
public class Bootloader {

    /**
     * Either "idle" or "busy": start proceeds only when not busy, and shutdown only when not idle.
     */
    private static String status = "idle";

    private static String aiosRoot;

    /**
     * Counts from the last start: shutdown sends the bus exit request only if init scripts ran,
     * and stops NodeThreads only if any were given.
     */
    private static int initCount = 0;
    private static int nodeCount = 0;
    private static NodeThread[] nodes;

    private static Thread policeThread;

    static BusClient bus;

    /**
     * Names of nodes that were started but have not yet been seen joining; start replaces this set
     * on each boot and drops it when booted.
     */
    private static Set<String> startedNodes = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Receives node names from BusEventHandler on join events, and "bus" from BusStarterThread
     * once the police client has subscribed; start polls it to free start slots.
     */
    static BlockingQueue<String> readyQueue = new LinkedBlockingQueue<>();

    /**
     * Timestamped notes for one boot, written to the log in one piece at the end of start.
     */
    private static StringBuffer bootLog = new StringBuffer();

    /**
     * Puts a prelude in front of the script file's text and passes the whole to lasa.execute under
     * a name cut from the file name. The prelude points Lua's module search at aiosRoot's lualib
     * and the CPU-specific luaclib, and binds aiosconf to config. A read failure becomes a
     * RuntimeException that propagates out of start.
     */
    private static int runLuaScript(Context context, String config, String path) {
        String cpu = DeviceUtil.getCpuArch();
        AILog.debugText("Bootloader", "cpu:" + cpu);
        // Only x86 gets its own native library directory; every other architecture uses the
        // armeabi one.
        String cpuLibDir = cpu.equals("x86") ? "android-x86" : "android-armeabi";
        // config is spliced in as Lua source, so after its placeholders are replaced it must be a
        // valid Lua expression.
        String script = "package.path='" + aiosRoot + "/lualib/?.lua;" + aiosRoot + "/lualib/?/init.lua';\n"
                + "package.cpath='" + aiosRoot + "/luaclib/" + cpuLibDir + "/?.so';\n" + "aiosconf=" + config + ";\n";
        try (FileInputStream is = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int ch;
            // Bytes are copied one at a time and turned into text with the platform default
            // charset.
            while ((ch = is.read()) != -1) {
                out.write(ch);
            }
            script += out.toString();
            out.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Example: "10-dialogue-manager.lua" loses every ".lua" and is cut to 15 characters,
        // giving "10-dialogue-man".
        String name = new File(path).getName();
        name = name.replace(".lua", "");
        name = name.substring(0, name.length() > 15 ? 15 : name.length());
        return lasa.execute(script, name);
    }

    /**
     * Shutdown AIOS.
     */
    public synchronized static boolean shutdown() {
        boolean ret = false;
        // Returns false when already idle. Status is set to idle before the exit request, so start
        // may run again afterwards.
        if (!status.equals("idle")) {
            status = "idle";
            if (initCount > 0) {
                // The exit request goes through its own client on another thread; waiting at most
                // 3 seconds and then interrupting keeps shutdown from hanging on a bus that does
                // not answer.
                Thread shutdownThread = new BusExitThread("/bus/exit");
                try {
                    shutdownThread.start();
                    shutdownThread.join(3000);
                    shutdownThread.interrupt();
                } catch (Exception e) {
                    // do nothing.
                }
            }
            if (nodeCount > 0) {
                for (NodeThread node : nodes) {
                    node.stop();
                }
                nodes = null;
            }
            AILog.infoText("Bootloader", "aios shutdown");
            ret = true;
        }
        return ret;
    }

    /**
     * Start AIOS.
     */
    public synchronized static boolean start(Context context, String config, String binaryName, NodeThread... nodes) {
        boolean ret = false;
        // Returns false if a boot is already running, if extraction fails or if no init script is
        // found, and true once every node has started and the police client has stopped. A node
        // that does not join within 60 seconds makes start throw.
        if (!status.equals("busy")) {
            status = "busy";
            int n = 0;
            List<String> luaFiles = null;
            readyQueue = new LinkedBlockingQueue<>();
            startedNodes = new HashSet<>();
            bootLog = new StringBuffer();
            // With no binaryName nothing is extracted and no Lua script runs: initCount stays 0
            // and the loop below only starts the NodeThreads.
            if (binaryName != null) {
                appendLog("extract aios.bin start");
                AssetsUtil.clearTipsCache(context);
                AssetsUtil.moveResourcesIn(context);
                // A null root means extraction failed.
                aiosRoot = AssetsUtil.extractResourceDelayed(context, binaryName, 0, 50 * 1024 * 1024);
                AssetsUtil.moveResourcesOut(context);
                appendLog("extract aios.bin finish");

                // On failure the error is reported and the thread sleeps two minutes so the report
                // can go out; then a reboot broadcast is sent and false is returned.
                if (aiosRoot == null) {
                    try {
                        // 上报错误信息
                        CrashReport.postCatchedException(new Throwable("extract aios.bin failed. Reboot AIOS."));
                        // 等待日志上报后重启
                        Thread.sleep(2 * 60 * 1000);
                        Intent intent = new Intent("aios.intent.action.REBOOT");
                        context.sendBroadcast(intent);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return ret;
                }
                AILog.infoText("Bootloader", aiosRoot);
                File dir = new File(aiosRoot, "init");
                // Only names like "<number>-<name>.lua" are kept, ordered by the leading number,
                // so "2-audio.lua" runs before "10-vad.lua"; the first of them is run as the bus.
                luaFiles = Arrays.asList(dir.list(new InitScriptFilter()));
                Collections.sort(luaFiles, new InitScriptComparator());
                n = luaFiles.size();
                if (n == 0) {
                    AILog.errorText("Bootloader", "no init script found");
                    return ret;
                }

                appendLog("get external cache start");
                // An empty cache dir is reported to the crash reporter, but the boot continues.
                String cacheDir = DeviceUtil.waitForCacheDirPath(context, 3);
                appendLog("get external cache finish: " + cacheDir);
                if (TextUtils.isEmpty(cacheDir)) {
                    AILog.wtfText("Bootloader", "AIOS get external cache dir return null!!");
                    CrashReport.postCatchedException(new Throwable("Cache dir is null."));
                }
                // Every script's aiosconf sees $AIOS_ROOT as the extraction root and $CACHE_ROOT
                // as the cache dir.
                config = config
                        .replace("$AIOS_ROOT", aiosRoot)
                        .replace("$CACHE_ROOT", cacheDir);

                // bus is marked started before its script runs, so the loop below blocks until
                // BusStarterThread has offered "bus" to readyQueue.
                startedNodes.add("bus");
                appendLog("bus new");
                runLuaScript(context, config, aiosRoot + "/init/" + luaFiles.get(0));
            }

            // Started even without init scripts, because start waits below for it to set
            // Bootloader.bus.
            policeThread = new BusStarterThread("__police");
            policeThread.start();

            Bootloader.nodes = nodes;
            initCount = n;
            nodeCount = Bootloader.nodes.length;

            int cpu = Runtime.getRuntime().availableProcessors();
            appendLog("cpu " + cpu);

            // Index 0 is skipped when init scripts exist, because the bus script has already run.
            // Example: 3 scripts and 2 NodeThreads give i = 1..4, where 1 and 2 are scripts and 3
            // and 4 are nodes[0] and nodes[1].
            for (int i = initCount == 0 ? 0 : 1, len = initCount + nodeCount; i < len; i++) {
                // Also waits while the number of nodes that have not yet joined has reached the
                // CPU count. Example with 4 CPUs: after "bus" is removed, four scripts start, and
                // the fifth waits until one of them joins.
                while (startedNodes.size() >= cpu || startedNodes.contains("bus")) {
                    //若startedNode中含有bus, 则阻塞，不管cpu的数量是否满足
                    String note = null;
                    try {
                        // Each wait is bounded to 60 seconds; a timeout or an interrupt leaves
                        // note null and aborts the boot, naming the nodes still pending.
                        note = readyQueue.poll(60L * 1000, TimeUnit.MILLISECONDS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (note == null) {
                        throw new RuntimeException("wait starting node failed: " + startedNodes);
                    }
                    appendLog(note + " ready");
                    startedNodes.remove(note);
                }
                if (i < initCount) {
                    String name = luaFiles.get(i);
                    // The node name is the text between the first separator ('-' or '.') and the
                    // next one, so "10-audio.lua" gives "audio".
                    String nodeName = name.split("[-.]")[1];
                    startedNodes.add(nodeName);
                    appendLog(nodeName + " new");
                    runLuaScript(context, config, aiosRoot + "/init/" + name);
                } else {
                    // NodeThreads are never added to startedNodes, so they do not count toward the
                    // CPU limit.
                    NodeThread node = Bootloader.nodes[i - initCount];
                    appendLog(node.getName() + " new");
                    node.start();
                }
            }

            // BusStarterThread notifies startLock once Bootloader.bus exists; bus is checked under
            // the lock, so a notify that comes before the wait is not missed.
            try {
                synchronized (startLock) {
                    while (bus == null) {
                        startLock.wait();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Stopping the police client ends its serve loop; BusStarterThread then closes the
            // client and exits, and the join waits for that.
            bus.stop();
            try {
                policeThread.join();
                policeThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            appendLog("booted");
            // The boot log is written once, and then the collections used only during boot are
            // released.
            AILog.infoText("Bootloader", bootLog.toString());
            bootLog.setLength(0);
            bootLog = null;
            readyQueue.clear();
            readyQueue = null;
            startedNodes.clear();
            startedNodes = null;
            ret = true;
        }
        return ret;
    }

    static Object startLock = new Object();

    /**
     * Each note becomes one line such as "bootlog 123456 - audio new", with the milliseconds since
     * device boot.
     */
    static void appendLog(String note) {
        bootLog.append("bootlog ");
        bootLog.append(SystemClock.elapsedRealtime());
        bootLog.append(" - ");
        bootLog.append(note);
        bootLog.append("\n");
    }

}
