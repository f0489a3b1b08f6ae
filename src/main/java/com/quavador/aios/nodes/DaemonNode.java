/*
 * Runs as the "daemon" bus node: it restarts watched nodes through watchdog timers, forwards
 * kernel state to apps as an Android broadcast, turns customization topics into key writes over
 * the connection, and drives an optional mic view on the main thread. onCreate fills the node name
 * sets, onJoin subscribes to topics and starts the watchdog, send dispatches each subscribed
 * topic, and request starts a node on demand and then forwards the call to it. watchdogTimers
 * holds one scheduled task id per watched node, with -1 written once no restart task is pending.
 */
package com.quavador.aios.nodes;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.quavador.aios.AIOSApplication;
import com.quavador.aios.NodeThread;
import com.quavador.aios.Response;
import com.quavador.aios.common.anr.AnrTestManager;
import com.quavador.aios.common.bean.MajorWakeup;
import com.quavador.aios.storage.AssetsUtil;
import com.quavador.aios.storage.DeviceUtil;
import com.quavador.aios.storage.KeysPreferences;
import com.quavador.aios.storage.PrefUtil;
import com.quavador.aios.storage.StringUtil;
import com.quavador.aios.widgets.MicView;
import com.quavador.log.AILog;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台服务
 *
 * Manage nodes life
 */
public class DaemonNode extends NodeThread {
    
    /**
     * Single shared instance, created on first call to getInstance() and returned by every later
     * call.
     */
    private static DaemonNode instance;

    /**
     * Names of optional nodes, seeded in onCreate; the sdk.system.daemon.thread.enable topic adds
     * or removes entries at runtime.
     */
    Set<String> thirdPartyNodes;
    Set<String> coreNodes;
    /**
     * Only grows in this class: disabling a daemon thread removes the name from thirdPartyNodes
     * but leaves it here.
     */
    Set<String> systemDaemonNodes; // 需要守护的系统进程
    
    /**
     * Last state string received on aios.state; it stays "unknown" until the first such event.
     */
    String aiosState = "unknown";

    MicView micView;
    LinearLayout micContainer;

    /**
     * Posted 500 ms after each vad.volume event and cancelled by the next one, so it runs only
     * once volume events pause for half a second.
     */
    private final Runnable volumeResetTask = new DrainTask(this);
    /**
     * Bound to the main looper, so every mic view update and the StartNodeCallable in request run
     * on the UI thread, not on the node thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read once in onCreate; it gates both the mic view subscriptions in onJoin and the view
     * updates in send.
     */
    private boolean showMicView;

    private DaemonNode() {}
    
    /**
     * Synchronized so two threads making the first call at once cannot create two instances.
     */
    public static synchronized DaemonNode getInstance() {
        if (instance == null) {
            instance = new DaemonNode();
        }
        return instance;
    }
    
    @Override
    public String getName() {
        return "daemon";
    }
    
    public void setViews(MicView micView, LinearLayout micContainer) {
        this.micView = micView;
        this.micContainer = micContainer;
    }
    
    Map<String, Long> watchdogTimers = new DaemonNodeMap(this);
    
    /**
     * "init" rechecks the live node list and treats absence as an exit, "exit" schedules a
     * WatchdogTask at once and stores its id, "join" cancels that task. Names that are not already
     * keys in watchdogTimers are ignored for every type.
     */
    public void onWatchdogEvent(String type, String name) {
        AILog.infoText("DaemonNode", "watchdog process: " + type + ", " + name);
        if (watchdogTimers.containsKey(name)) {
            if (type.equals("init")) {
                // double check
                Response response = connection.request("/bus/nodes");
                // Presence is tested with String.contains on the whole list, so a name that is a
                // substring of another node's name counts as present.
                String nodes = new String(response.data);
                if (!nodes.contains(name)) {
                    onWatchdogEvent("exit", name);
                }
            } else if (type.equals("exit")) {
                long timer = connection.schedule(new WatchdogTask(this, name), 0L);
                watchdogTimers.put(name, timer);
            } else if (type.equals("join")) {
                connection.cancelTask(watchdogTimers.get(name));
                // -1 marks that no restart task is pending; resetWatchdog writes the same marker.
                watchdogTimers.put(name, -1L);
            }
        }
    }

    @Override
    public void send(String topic, byte[]... args) throws Exception {
        // Every message reaches NodeThread.send first; the branches below only add this node's
        // reactions per topic.
        super.send(topic, args);

        if (topic.equals("bus.event")) { // watchdog
            // A bus event with fewer than two parts carries no node name and is dropped.
            if (args.length >= 2) {
                onWatchdogEvent(new String(args[0]), new String(args[1]));
            }
        } else if (topic.equals("aios.state")) { // forward state event to applications
            aiosState = new String(args[0]);
            String reason = null;
            if (args.length >= 2) {
                reason = new String(args[1]);
            }

            AILog.infoText("performance", "postBroadcast: aios.intent.action.STATE" + " - " + new String(args[0]));
            Intent intent = new Intent("aios.intent.action.STATE");
            intent.putExtra("aios.intent.extra.STATE", aiosState);
            // The reason extra is added only when a second argument exists and is not empty.
            if (!TextUtils.isEmpty(reason)) intent.putExtra("aios.intent.extra.STATE_CHANGE_REASON", reason);
            // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach apps that are in the stopped
            // state.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            AIOSApplication.postIntent(intent);
        } else if (topic.equals("keys.auth.result")) {
            if (args.length > 0) {
                // Success sets the dev flag and publishes kernel.ready. On failure, the first one
                // while debugEnabled is true only clears that flag, so only later failures show
                // the toast.
                if ("succeeded".equals(new String(args[0]))) {
                    AILog.warnText("DaemonNode", "auth succeeded!!!");
                    AIOSApplication.setDevFlag(true);

                    // 发送OK
                    connection.publish("kernel.ready");
                } else {
                    AILog.warnText("DaemonNode", "auth failed!!!");
                    if (AIOSApplication.debugEnabled) {
                        AIOSApplication.debugEnabled = false;
                        AILog.warnText("DaemonNode", "first auth failed!!!");
                    } else {
                        AIOSApplication app = AIOSApplication.getInstance();
                        app.showToast("授权失败, 请检测网络");
                    }
                }
            } else {
                AILog.warnText("DaemonNode", "keys.auth.result" + " : param error");
            }
        } else if (topic.equals("vad.volume")) {
            connection.publish("sdk.status.vad.volume.change", args);
            // The volume is always republished to SDK listeners; the view is touched only when the
            // mic view is enabled.
            if (showMicView) {
                // Removing and reposting the reset task restarts its 500 ms delay on each sample,
                // e.g. samples every 100 ms keep it from running until they stop.
                handler.removeCallbacks(volumeResetTask);
                handler.post(new VolumeTask(this, args));
                handler.postDelayed(volumeResetTask, 500);
            }
        }
        else if (topic.equals("context.input.text")) {
            if (showMicView) {
                // Spaces are stripped before display; a second argument of "1" hides the view one
                // second later.
                String text = new String(args[0]).replace(" ", "");
                handler.post(new ShowTextTask(this, text));
                if (new String(args[1]).equals("1")) {
                    handler.postDelayed(new HideViewTask(this), 1000);
                }
            }
        } else if (topic.equals("keys.auth.deviceIdType")) {
            AILog.debugText("DaemonNode", "topic.equals(\"\"):keys.auth.deviceIdType");


            // The id type is fetched from the keys node, cached in KeysPreferences and passed to
            // DataNode and PushMessageNode before the matching device id is read.
            Response response = connection.requestWithArgs("/keys/auth/deviceIdType", "get");
            String deviceIdType = new String(response.data);

            KeysPreferences keysPreferences = KeysPreferences.getInstance(AIOSApplication.getContext());
            keysPreferences.putString("/keys/auth/deviceIdType", deviceIdType);

            AILog.infoText("DaemonNode", "deviceIdType:" + deviceIdType);
            DataNode.getInstance().setMapType(deviceIdType);

            PushMessageNode.getInstance().setContent(deviceIdType);
            // 设置crashreport的userid
            try {
                // Each known type reads its device value, writes it to its own /keys/deviceId path
                // and uses it as the crash report user id; an unknown type writes nothing.
                if ("android_os_build_serial".equals(deviceIdType)) {
                    String serialno = DeviceUtil.getSerialNumber();
                    connection.requestWithArgs("/keys/deviceId/android_os_build_serial", "set", serialno);

                    CrashReport.setUserId(serialno);
                    AILog.infoText("DaemonNode", "auth serialno:" + serialno);
                } else if ("imei".equals(deviceIdType)) {
                    String imei = DeviceUtil.getImei(AIOSApplication.getContext());
                    connection.requestWithArgs("/keys/deviceId/imei", "set", imei);

                    CrashReport.setUserId(imei);
                    AILog.infoText("DaemonNode", "auth imei:" + imei);
                } else if ("mac".equals(deviceIdType)) {
                    String wifiMac = DeviceUtil.getMacAddress(AIOSApplication.getContext());
                    connection.requestWithArgs("/keys/deviceId/mac", "set", wifiMac);

                    CrashReport.setUserId(wifiMac);
                    AILog.infoText("DaemonNode", "auth mac:" + wifiMac);
                } else if ("androidId".equals(deviceIdType)) {
                    String androidId = DeviceUtil.getAndroidId(AIOSApplication.getContext());
                    connection.requestWithArgs("/keys/deviceId/androidId", "set", androidId);

                    CrashReport.setUserId(androidId);
                    AILog.infoText("DaemonNode", "auth androidId:" + androidId);
                } else if ("cid".equals(deviceIdType)) {
                    String cid = DeviceUtil.getEmmcCid();
                    connection.requestWithArgs("/keys/deviceId/cid", "set", cid);

                    CrashReport.setUserId(cid);
                    AILog.infoText("DaemonNode", "auth cid:" + cid);
                }
            } catch (RuntimeException re) {
                AILog.warnObject("DaemonNode", re);
            }
        }
        // 唤醒/唤醒夹带 启动语
        else if ("sdk.customize.launch.tips.customize".equals(topic)) {
            AILog.dumpBytes("DaemonNode", topic, args);
            if (args.length > 0) {
                String launchTip = StringUtil.bytesToString(args[0]);
                PrefUtil.putString(AIOSApplication.getContext(), "ro_launch_tips", launchTip);
            }
        }
        // 动态修改热词
        else if ("sdk.customize.major.wakeup.customize".equals(topic)) {
            AILog.dumpBytes("DaemonNode", topic, args);
            if (args.length > 0) {
                setMajorWakeups(StringUtil.bytesToString(args[0]));
            }
        }
        // 动态调整唤醒灵敏度
        else if ("sdk.customize.major.wakeup.customize.thresh".equals(topic)) {
            AILog.dumpBytes("DaemonNode", topic, args);
            if (args.length > 0) {
                connection.requestWithArgs("/keys/wakeup/thresh", "set", StringUtil.bytesToString(args[0]));
            }
        }
        // 开关离线快捷唤醒
        else if ("sdk.customize.native.shortcut.enable".equals(topic)) {
            if (args.length > 0) {
                // Boolean.valueOf is true only for "true" in any letter case, so any other text
                // turns the shortcut off.
                boolean enable = Boolean.valueOf(StringUtil.bytesToString(args[0]));
                AILog.infoText("DaemonNode", "Change native shortcut wakeup enable -> " + (enable ? "enable" : "disable"));
                connection.requestWithArgs("/keys/switch/commandwakeup", "set", enable ? "enable" : "disable");
            }
        }
        // 热词唤醒禁用
        else if ("sdk.customize.native.shortcut.single.disable".equals(topic)) {
            if (args.length > 0) {
                connection.requestWithArgs("/keys/wakeup/exclude/commands", "set", StringUtil.bytesToString(args[0]));
            }
        }
        // 守护进程开关
        else if ("sdk.system.daemon.thread.enable".equals(topic)) {
            // Needs both a node name and a flag. Enabling adds the name to both sets and schedules
            // InitNodeTask at once; disabling removes it only from thirdPartyNodes.
            if (args.length > 1) {
                String key = StringUtil.bytesToString(args[0]);
                boolean enable = Boolean.valueOf(StringUtil.bytesToString(args[1]));
                if (enable) {
                    thirdPartyNodes.add(key);
                    systemDaemonNodes.add(key);
                    connection.schedule(new InitNodeTask(this, key), 0);
                } else {
                    thirdPartyNodes.remove(key);
                }
                AILog.infoText("DaemonNode", "third nodes:" + thirdPartyNodes.toString());
            }
        }
        else if ("sdk.customize.oneshot_switch.enable".equals(topic)) {
            if (args.length > 0) {
                boolean enable = Boolean.valueOf(StringUtil.bytesToString(args[0]));
                AILog.infoText("DaemonNode", "[onMessage] oneshot switch changed -> " + (enable ? "enable" : "disable"));
                connection.requestWithArgs("/keys/switch/oneshot", "set", enable ? "enable" : "disable");
            }
        }
    }

    @Override
    public Response request(String topic, byte[]... args) throws Exception {
        // check anr
        AnrTestManager.getInstance().blockIfAnr(getName(), topic);

        // A null or empty argument list returns null rather than a Response.
        if (args == null || args.length == 0 || args[0] == null) {
            AILog.errorText("DaemonNode", "args is error");
            return null;
        }

        // args[0] is a path such as "/music/play": splitting on "/" gives "", "music", "play", so
        // index 1 is the node name; a bare "music" gives one part and is rejected.
        String[] arr = new String(args[0]).split("/");
        if (arr.length < 2) {
            AILog.errorText("DaemonNode", "args is error");
            return null;
        }

        String node = new String(args[0]).split("/")[1];

        // The callable runs on the main looper and future.get blocks until it returns, so calling
        // request on the main thread would wait forever.
        FutureTask<Boolean> future = new FutureTask(new StartNodeCallable(this, node));
        handler.post(future);
        boolean result = future.get();
        if (result) {
            AILog.debugText("DaemonNode", "check if " + node + " exists, and forward request...");
            // After a 50 ms pause, timeout goes 3000, 2900 … 100, giving up to 30 polls 100 ms
            // apart, about 3 s in all.
            Thread.sleep(50);
            int timeout = 3000;
            while (timeout > 0) {
                final Response response = connection.request("/bus/nodes");
                String nodes = new String(response.data);
                if (nodes.contains(node)) {
                    AILog.debugText("DaemonNode", "found " + node + ": " + nodes);
                    // The request is forwarded to the full path with every argument after the
                    // first.
                    return connection.requestWithBytes(new String(args[0]), Arrays.copyOfRange(args, 1, args.length));
                }
                timeout -= 100;
                Thread.sleep(100);
            }
        }
        AILog.debugText("DaemonNode", node + " node not found!!!");
        // Both a false start result and a poll timeout end here with a "not found" response.
        return new Response(null, "not found");
    }
    
    @Override
    public void onCreate() {
        showMicView = PrefUtil.getBoolean(AIOSApplication.getContext(), "is_show_mic_view", false);
        thirdPartyNodes = new HashSet<>();
        systemDaemonNodes = new HashSet<>();
        coreNodes = new HashSet<>();
        // send later adds to or removes from the first two sets; coreNodes is not modified in this
        // class.
        Collections.addAll(thirdPartyNodes, "phone", "navigation", "music", "nearby", "weather", "mylocation", "system", "netfm", "chat", "radio", "vehiclerestriction", "stock", "wechat");
        Collections.addAll(systemDaemonNodes, "phone", "system");
        Collections.addAll(coreNodes, "aec", "keys", "asset", "tts", "vad", "processor", "asr", "cloud", "wakeup", "recorder", "player");
    }
    
    // aios 客户端接收到连接请求后，onJoin
    @Override
    public void onJoin() {
        AILog.debugText("DaemonNode", "onJoin");
        
        if (showMicView) {
            // context.output.text is subscribed too but has no branch in send, so it only reaches
            // NodeThread.send.
            connection.subscribe("vad.volume", "context.input.text", "context.output.text");
        }
        String[] topics = {"aios.state", "bus.event", "keys.auth.deviceIdType", "keys.auth.result",
                "sdk.customize.native.shortcut.enable", "sdk.customize.launch.tips.customize", "sdk.customize.major.wakeup.customize",
                "sdk.customize.major.wakeup.customize.thresh", "sdk.customize.native.shortcut.single.disable", "sdk.system.daemon.thread.enable",
                "sdk.customize.oneshot_switch.enable"};
        
        connection.subscribe(topics);
        // ReadyChecker is scheduled at once; startWatchdog then runs an init of all nodes now and
        // a second init pass one minute later.
        connection.schedule(new ReadyChecker(this), 0);

        // watchdog
        startWatchdog();
        syncFlowAwake();
    }

    @Override
    public void onExit() {
        // Overwrites every stored task id with -1 before the crash report; it does not cancel
        // tasks that are already scheduled.
        resetWatchdog();

        // reboot AIOS unless it is running against a remote bus server
        if (!AIOSApplication.isForegroundState()) {
            if (!PreferenceManager.getDefaultSharedPreferences(AIOSApplication.getContext())
                    .getBoolean("is_use_remote_bus_server", false)) {
                AIOSApplication.reportCrash("watchdog: core node:"
                        + "daemon" + " exit unexpected. Reboot AIOS");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only an absent or empty config value leaves the key alone; any value other than "false"
     * enables, e.g. "no" still enables.
     */
    private void syncFlowAwake() {
        String value = AssetsUtil.getConfigValue("flow_awake_enable");
        if (!TextUtils.isEmpty(value)) {
            boolean faEnable = !"false".equals(value);
            connection.requestWithArgs("/keys/switch/flow/awake/control", "set", faEnable ? "enable" : "disable");
        }
    }

    /**
     * watchdog
     */
    public void startWatchdog() {
        // Two tasks: InitAllNodesTask right away and InitNodesTask after 1*60*1000 = 60000 ms.
        AILog.infoText("DaemonNode", "watchdog init");
        connection.schedule(new InitAllNodesTask(this), 0);
        connection.schedule(new InitNodesTask(this), 1*60*1000);
    }
    
    public void resetWatchdog() {
        AILog.infoText("DaemonNode", "watchdog clean");
        for (String nodeName : watchdogTimers.keySet()) {
            watchdogTimers.put(nodeName, -1L);
        }
    }

    /**
     * Converts the SDK JSON list into objects of name, pinyin and threshold, with confidence
     * written as a string. Null entries are skipped, an entry that fails JSON building is logged
     * and dropped, and the resulting array replaces /keys/wakeup/major, so an empty list sends
     * "[]". Nothing is sent while connection is null.
     */
    private void setMajorWakeups(String jsonStr) {
        List<MajorWakeup> majorWakeups = MajorWakeup.fromJsonArray(jsonStr);
        JSONArray jsonWakeups = new JSONArray();
        for (MajorWakeup wakeup : majorWakeups) {
            if (wakeup != null) {
                try {
                    String name = wakeup.majorWakeup;
                    String pinyin = wakeup.majorWakeupPinyin;
                    String threshold = String.valueOf(wakeup.confidence);
                    AILog.debugText("DaemonNode", "Major wakeup params, name:" + name
                            + "-pinyin:" + pinyin + "-threshold:" + threshold);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", name);
                    jsonObject.put("pinyin", pinyin);
                    jsonObject.put("threshold", threshold);
                    jsonWakeups.put(jsonObject);
                } catch (JSONException e) {
                    AILog.errorText("DaemonNode", "set wakeup major error");
                    e.printStackTrace();
                }
            }
        }
        if (connection != null) {
            connection.requestWithArgs("/keys/wakeup/major", "set", jsonWakeups.toString());
        }
    }

}
