/*
 * Pushes startup values for kernel keys and keeps some reported key values in preferences. Once
 * kernel.ready arrives, or at join in dev mode, initKeys sends a set request for each key. Values
 * come from asset config, and for several keys a value saved earlier in preferences wins over the
 * asset default. The node subscribes to the dotted form of eight keys. Reports on those keys
 * arrive in send, which saves them through setKeyToSP under the slash paths that initKeys reads
 * back. The node is a lazily created singleton.
 */
package com.quavador.aios.nodes;

import android.text.TextUtils;

import com.quavador.aios.AIOSApplication;
import com.quavador.aios.NodeThread;
import com.quavador.aios.Response;
import com.quavador.aios.storage.AssetsUtil;
import com.quavador.aios.storage.KeysPreferences;
import com.quavador.log.AILog;

public class KeysInitNode extends NodeThread {

    private final String nodeName = "KeysInitNode";
    /**
     * Created on the first getInstance call. getInstance is synchronized, so concurrent callers
     * get the same object.
     */
    private static KeysInitNode instance;

    private KeysInitNode() {
    }

    private void callKeysValue(String key, String value) {
        AILog.debugText(nodeName, "[callKeysValue] key:" + key + " value:" + value);
        connection.requestWithArgs(key, new String[]{"set", value, "false"});
    }

    public static synchronized KeysInitNode getInstance() {
        if (instance == null) {
            instance = new KeysInitNode();
        }

        return instance;
    }

    /**
     * Switch keys are always sent, using the asset state or the shown fallback. The tts param,
     * excluded commands, included modules and major wakeup keys are skipped when their asset value
     * is empty.
     */
    private void initKeys() {
        callKeysValue("/keys/switch/tts/simple", "enable");
        callKeysValue("/keys/switch/oneshot", AssetsUtil.getSwitchState("ro_oneshot_enable", "true"));
        // The wakeup save switch is read only from preferences, defaulting to enable, and never
        // from assets.
        callKeysValue("/keys/switch/wakeupsave", KeysPreferences.getInstance(AIOSApplication.getContext()).getString("/keys/switch/wakeupsave", "enable"));
        callKeysValue("/keys/switch/wakeupword", AssetsUtil.getSwitchState("ro_wakeupword_enable", "false"));
        String ttsParam = AssetsUtil.getConfigValue("ro_tts_param");
        if (!TextUtils.isEmpty(ttsParam)) {
            callKeysValue("/keys/tts/param", ttsParam);
        }

        String excludeCommands = AssetsUtil.getConfigValue("ro_wakeup_exclude_command");
        if (!TextUtils.isEmpty(excludeCommands)) {
            callKeysValue("/keys/wakeup/exclude/commands", excludeCommands);
        }
        callKeysValue("/keys/switch/commandwakeup", AssetsUtil.getSwitchState("ro_wakeup_command_enable", "true"));
        callKeysValue("/keys/switch/interrupt", AssetsUtil.getSwitchState("ro_interrupt_enable", "true"));

        String modulesInclude = AssetsUtil.getConfigValue("ro_modules_include");
        if (!TextUtils.isEmpty(modulesInclude)) {
            callKeysValue("/keys/modules/include", modulesInclude);
        }
        callKeysValue("/keys/switch/poicluster", AssetsUtil.getSwitchState("ro_poi_cluster_enable", "false"));
        callKeysValue("/keys/switch/numcorrect", AssetsUtil.getSwitchState("ro_num_correct_enable", "false"));
        callKeysValue("/keys/switch/music/list", AssetsUtil.getSwitchState("ro_music_list", "false"));
        callKeysValue("/keys/switch/netfm/list", AssetsUtil.getSwitchState("ro_netfm_list", "false"));
        callKeysValue("/keys/switch/callin/broadcast", AssetsUtil.getSwitchState("ro_callin_broadcast", "true"));

        String majorWakeup = AssetsUtil.getConfigValue("ro_wakeup_major");
        if (!TextUtils.isEmpty(majorWakeup)) {
            callKeysValue("/keys/wakeup/major", majorWakeup);
        }

        // For the next four keys a saved preference wins over the asset property. For example,
        // with no log_level property the default is 1, but a saved 3 is sent as 3. Location and
        // tts resource are skipped when the value chosen this way is empty.
        String logLevel = AssetsUtil.loadProperty("log_level", "1");
        String logLevelValue = KeysPreferences.getInstance(AIOSApplication.getContext()).getString("/keys/aios/log/level", logLevel);
        callKeysValue("/keys/aios/log/level", logLevelValue);

        String myLocation = AssetsUtil.loadProperty("my_location", "");
        String myLocationValue = KeysPreferences.getInstance(AIOSApplication.getContext()).getString("/keys/mylocation", myLocation);
        if (!TextUtils.isEmpty(myLocationValue)) {
            callKeysValue("/keys/mylocation", myLocationValue);
        }

        String wakeupswitch = AssetsUtil.getSwitchState("wakeup_enable", "true");
        String wakeupswitchValue = KeysPreferences.getInstance(AIOSApplication.getContext()).getString("/keys/switch/wakeup", wakeupswitch);
        callKeysValue("/keys/switch/wakeup", wakeupswitchValue);

        String ttsRes = AssetsUtil.loadProperty("tts_res", "lin-zhi-ling");
        String ttsResValue = KeysPreferences.getInstance(AIOSApplication.getContext()).getString("/keys/tts/res", ttsRes);
        if (!TextUtils.isEmpty(ttsResValue)) {
            callKeysValue("/keys/tts/res", ttsResValue);
        }
    }

    private void registerEvents() {
        // KeyConstants turns each slash path into dotted form, for example /keys/tts/volume
        // becomes keys.tts.volume. send compares incoming events against these same dotted names.
        // The tts volume key has no branch in send, so its events only pass through super.send and
        // the log.
        String[] keys = {KeyConstants.logLevelKey, KeyConstants.ttsVolumeKey, KeyConstants.myLocationKey, KeyConstants.ttsResKey,
                KeyConstants.recorderStateKey, KeyConstants.accStateKey, KeyConstants.wakeupSaveKey, KeyConstants.wakeupSwitchKey};
        connection.subscribe(keys);
    }

    @Override
    public String getName() {
        return nodeName;
    }

    /**
     * Saves a reported key value unless it still equals a shipped default that was never saved.
     * Each of the four checks applies only to its own key.
     */
    public void setKeyToSP(String key, String value) {
        // Example: with no log_level property and nothing saved, a report of 1 equals the default
        // and is skipped, while 3 is saved. Once 3 is stored, a later 1 is saved too, because the
        // stored value is no longer empty. Keys outside the four, such as recorder state and acc
        // state, are always saved.
        AILog.debugText(nodeName, "[setKeyToSP] key:" + key + " value:" + value);
        if (!("/keys/switch/wakeup".equals(key) && AssetsUtil.getSwitchState("wakeup_enable", "true").equals(value)
                && TextUtils.isEmpty(KeysPreferences.getInstance(AIOSApplication.getContext()).getString("/keys/switch/wakeup", "")))
                && !("/keys/tts/res".equals(key) && AssetsUtil.loadProperty("tts_res", "lin-zhi-ling").equals(value)
                && TextUtils.isEmpty(KeysPreferences.getInstance(AIOSApplication.getContext()).getString("/keys/tts/res", "")))
                && !("/keys/aios/log/level".equals(key) && AssetsUtil.loadProperty("log_level", "1").equals(value)
                && TextUtils.isEmpty(KeysPreferences.getInstance(AIOSApplication.getContext()).getString("/keys/aios/log/level", "")))
                && !("/keys/mylocation".equals(key) && AssetsUtil.loadProperty("my_location", "").equals(value)
                && TextUtils.isEmpty(KeysPreferences.getInstance(AIOSApplication.getContext()).getString("/keys/mylocation", "")))) {
            KeysPreferences.getInstance(AIOSApplication.getContext()).putString(key, value);
        }
    }

    @Override
    public void send(String event, byte[]... args) throws Exception {
        // super.send runs for every event first. After that, kernel.ready triggers initKeys, and
        // each subscribed key report is stored under its slash path. The value is args[0] decoded
        // with the platform charset, so args[0] must be present.
        super.send(event, args);
        AILog.dumpBytes(nodeName, event, args);
        if ("kernel.ready".equals(event)) {
            initKeys();
        } else if (event.equals(KeyConstants.logLevelKey)) {
            setKeyToSP("/keys/aios/log/level", new String(args[0]));
        } else if (event.equals(KeyConstants.wakeupSaveKey)) {
            setKeyToSP("/keys/switch/wakeupsave", new String(args[0]));
        } else if (event.equals(KeyConstants.myLocationKey)) {
            setKeyToSP("/keys/mylocation", new String(args[0]));
        } else if (event.equals(KeyConstants.wakeupSwitchKey)) {
            // The wakeup switch is not stored here.
        } else if (event.equals(KeyConstants.ttsResKey)) {
            setKeyToSP("/keys/tts/res", new String(args[0]));
        } else if (event.equals(KeyConstants.recorderStateKey)) {
            setKeyToSP("/keys/recorder/state", new String(args[0]));
        } else if (event.equals(KeyConstants.accStateKey)) {
            setKeyToSP("/keys/acc/state", new String(args[0]));
        }
    }

    @Override
    public Response request(String id, byte[]... args) throws Exception {
        // No request types are served; every request gets null.
        return null;
    }

    @Override
    public void onJoin() {
        // In dev mode keys are set at join without waiting, and set again if kernel.ready arrives
        // later.
        super.onJoin();
        connection.subscribe(new String[]{"kernel.ready"});
        if (AIOSApplication.isDevFlag()) {
            initKeys();
        }
        registerEvents();
    }
}
