/*
 * Acts as the recorder node on the message bus: it answers start, stop and state requests, reacts
 * to its subscribed topics, and keeps the audio settings (AEC, channel order, interrupt) that
 * decide the capture buffer's shape. A start request must pass several gates (reset state, ACC
 * state, call state, recent stop) before startRecord marks the recorder busy and posts to
 * recorderHandler. recorderHandler and stateHandler share one looper on the recorder-handler
 * thread, and both are built in onCreate, so they must exist before any start, stop or receiver
 * broadcast posts to them. Fields are package-visible so RecorderNodeReceiver can read and write
 * them directly from broadcasts.
 */
package com.quavador.aios.nodes;

import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.HandlerThread;

import com.quavador.aios.AIOSApplication;
import com.quavador.aios.NodeThread;
import com.quavador.aios.Response;
import com.quavador.aios.common.anr.AnrTestManager;
import com.quavador.aios.receiver.DaemonReceiver;
import com.quavador.aios.storage.AssetsUtil;
import com.quavador.aios.storage.KeysPreferences;
import com.quavador.aios.storage.PrefUtil;
import com.quavador.aios.storage.StringUtil;
import com.quavador.log.AILog;

public class RecorderNode extends NodeThread {
    /**
     * 走acc流程，发送此广播，告知当前是acc on还是off
     */
    final static String aiosReadyAction = DaemonReceiver.accStatAction+"_AIOSREADY";   
	AudioRecord audioRecord = null;
	private RecorderNodeReceiver receiver;
	/**
	 * Set from aecEnabled in onCreate and setAecEnabled: 2 when AEC is on, otherwise 1.
	 */
	private static int channelCount; // 通道个数，单通道为1，两通道为2
	private static int sampleBits = 16; // 采样大小（深度），16 bits
	static int sampleRate = 16000; // 采样率，16000 Hz
	private static int frameMillis = 100; // 采样帧的长度，100ms
	static boolean aecEnabled = false; // 是否开启回声消除
	/**
	 * 是否启用打断功能，默认启用
	 */
	private static boolean interruptEnabled = false;
	/**
	 * Holds one capture frame of channelCount * sampleRate * sampleBits * frameMillis / 1000 / 8
	 * bytes, which is 3200 bytes for mono and 6400 for stereo. It is reallocated whenever AEC
	 * changes.
	 */
	byte[] audioBuffer;
	int channelConfig;
	/**
	 * 录音机状态，busy代表正在录音，idle代表未录音
	 */
	volatile String recorderState = "idle";
	// 录音机声道配置
	boolean reversedChannel = false;
	// 手机处于电话中
	boolean phoneBusy = false;
	// 录音机状态：未启动前，启动,销毁
	volatile String resetState = "unknown";
	// acc状态
	volatile String accState = "unknown";
	// 延迟打开唤醒标志
	volatile Boolean delayEnableWakeup = false;
	/**
	 * 录音机开关标志，收到对应的非AIOSREADY广播后置true，之后忽略对应的_AIOSREADY广播
	 * 这些标志默认都为false
	 */
	volatile Boolean resetDisable = false;
	volatile Boolean accDisable = false;
	volatile Boolean recorderDisable = false;
	
	/**
	 * Remembers whether the last vad.state was busy, so a later state other than busy or wait
	 * publishes listen stop only if listening had been started.
	 */
	private volatile Boolean vadBusy = false;
	/**
	 * send broadcast: aios.intent.action.RECORDER_STOP
	 * 在此broadcast以后的3s内，不允许start recorder，即便是发送startrecord的消息
	 */
	volatile boolean receivedStopRecently = false;
	/**
	 * 消息handler相关变量
	 */
	private HandlerThread handlerThread = null;
	Handler stateHandler = null;
	/**
	 * Cached copy of /keys/switch/wakeupsave; keeps its last value when that request returns no
	 * data.
	 */
	String wakeupSwitchState = "enable";
	Handler recorderHandler = null;
	
	
	/**
	 * Skipped when there is no connection yet, so it is harmless to call before joining.
	 */
	private void reportRecorderState(String state) {
		if (connection != null) {
			connection.requestWithArgs("/keys/recorder/state", new String[] { "set", state });
		}
	}

	/**
	 * Writes the value to preferences even when it has not changed, so onCreate reads it back on
	 * the next start. Only a real change recomputes channelCount, the buffer and the channel
	 * config and publishes the AEC key. The return value tells the caller whether a recorder reset
	 * is needed.
	 */
	private boolean setAecEnabled(boolean enabled) {
		boolean changed = false;
		
		AssetsUtil.loadProperty("ro_aec_enable", "none");
		PrefUtil.putBoolean(AIOSApplication.getContext(), "ro_aec_enable", enabled);
		
		if (enabled != aecEnabled) {
			AILog.infoText("RecorderNode", "AEC change : " + aecEnabled + "->" + enabled);
			aecEnabled = enabled;
			channelCount = aecEnabled ? 2 : 1;
			// Multiplication runs before division, so nothing is lost to rounding. With AEC on:
			// 2*16000*16*100 = 51,200,000, then /1000 = 51,200, then /8 = 6400 bytes.
			audioBuffer = new byte[channelCount * sampleRate * sampleBits * frameMillis / 1000 / 8];
			channelConfig = aecEnabled ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
			changed = true;
			String state = aecEnabled ? "enable" : "disable";
			connection.requestWithArgs("/keys/switch/aec", new String[] { "set", state });
		}
		return changed;
	}

	/**
	 * Only records the flag. A true result makes the caller request a recorder reset so the new
	 * channel order takes effect.
	 */
	private boolean setReversedChannel(boolean v) {
		boolean changed = false;
		if (v != reversedChannel) {
			changed = true;
			reversedChannel = v;
		}
		return changed;
	}

	/**
	 * Publishes the interrupt switch only on change. Callers do not reset the recorder for this
	 * setting.
	 */
	private boolean setInterruptEnabled(boolean v) {
		boolean changed = false;
		if (interruptEnabled != v) {
			interruptEnabled = v;
			changed = true;
			connection.requestWithArgs("/keys/switch/interrupt", new String[] { "set", interruptEnabled ? "enable" : "disable" });
		}
		return changed;
	}

	/**
	 * @return 是否开启回声消除
	 */
	public static boolean isAecEnabled(){
		return aecEnabled;
	}
	
	private void initStateHandler() {
		stateHandler = new RecorderMessageHandler(this, handlerThread.getLooper());
	}
	
	private void initRecorderHandler() {
		recorderHandler = new RecorderHandler(this, handlerThread.getLooper());
	}
	
	@Override
	public String getName() {
		return "recorder";
	}

	/**
	 * Runs the base send first, then dispatches on the topic. Topics without a branch here are
	 * only logged.
	 */
	@Override
	public void send(String topic, byte[]... parts) throws Exception {
		super.send(topic, parts);
		AILog.dumpBytes("RecorderNode", topic, parts);
		// Once the kernel is ready, pushes the current interrupt, AEC and VAD pause-time settings
		// to its keys and mirrors the two switches into KeysPreferences.
		if ("kernel.ready".equals(topic)) {
			AILog.infoText("RecorderNode", "interrupt->" + interruptEnabled + ",aec->" + aecEnabled);
			connection.requestWithArgs("/keys/switch/interrupt", new String[] { "set", interruptEnabled ? "enable" : "disable" });
			connection.requestWithArgs("/keys/switch/aec", new String[] { "set", aecEnabled ? "enable" : "disable" });
			connection.requestWithArgs("/keys/vad/pausetime", new String[] { "set", AssetsUtil.loadProperty("ro_vad_pause_time", "0") });
			
			// 更新状态
			KeysPreferences.getInstance(AIOSApplication.getContext()).putString("/keys/switch/interrupt", interruptEnabled ? "enable" : "disable");
			KeysPreferences.getInstance(AIOSApplication.getContext()).putString("/keys/switch/aec", aecEnabled ? "enable" : "disable");
		} else if ("vad.state".equals(topic)) {
			// update sdk.status
			if (parts.length > 0) {
				String state = StringUtil.bytesToString(parts[0]);
				// busy publishes recognition start and listen start. wait publishes listen stop.
				// Any other state publishes recognition stop, preceded by listen stop only if
				// vadBusy says listening had begun.
				if ("busy".equals(state)) {
					vadBusy = true;
					connection.publish("sdk.status.recognition.change", new String[] {"start"});
					connection.publish("sdk.status.listen.change", new String[] {"start"});
				} else if ("wait".equals(state)) {
					vadBusy = false;
					connection.publish("sdk.status.listen.change", new String[] {"stop"});
				}else {
					if (vadBusy) {
						connection.publish("sdk.status.listen.change", new String[] {"stop"});
					}
					connection.publish("sdk.status.recognition.change", new String[] {"stop"});
				}
			}
		} else if ("sdk.customize.aec.enable".equals(topic)) {
			// 定制是否开启aec，有变化时发送重置录音机广播
			AILog.infoText("adapter_mark", "recevice custom AEC_ENABLE");
			if (parts.length > 0) {
				// Boolean.valueOf is true only for "true" in any letter case; any other text gives
				// false.
				boolean state = Boolean.valueOf(StringUtil.bytesToString(parts[0]));
				boolean changed = setAecEnabled(state);
				if (changed) {
					// The "state" extra set to true is what makes RecorderNodeReceiver treat this
					// broadcast as a reset request.
					AIOSApplication.getContext().sendBroadcast(new Intent("aios.intent.action.RESET_RECORDER").putExtra("state", true));
					AILog.infoText("adapter_mark", "SEND ACTION_RESET_RECORDER Broadcast");
				} else {
					AILog.errorObject("ro.quavador.is_use_aec has higher priority!!!");
				}
			}
		} else if ("sdk.customize.reversed.channel.enable".equals(topic)) {
			// 定制是否反声道，有变化时发送重置录音机广播
			if (parts.length > 0) {
				boolean state = Boolean.valueOf(StringUtil.bytesToString(parts[0]));
				boolean changed = setReversedChannel(state);

				if (changed) {
					AIOSApplication.postIntent(new Intent("aios.intent.action.RESET_RECORDER").putExtra("state", true));
				} else {
					AILog.errorObject("ro.quavador.ro_reversed_channel has higher priority!!!");
				}
			}
		} else if ("sdk.customize.interrupt.enable".equals(topic)) {
			// 定制的是打断是否生效。
			if (parts.length > 0) {
				boolean state = Boolean.valueOf(StringUtil.bytesToString(parts[0]));
				setInterruptEnabled(state);
			}
		} else if ("sdk.customize.recorder.customize".equals(topic)) {
			// Needs at least three parts: [0] AEC, [1] interrupt, [2] reversed channel. With fewer
			// parts nothing happens. A single reset is posted if either AEC or channel order
			// changed.
			if (parts.length > 2) {
				boolean interruptState = Boolean.valueOf(StringUtil.bytesToString(parts[1]));
				boolean aecState = Boolean.valueOf(StringUtil.bytesToString(parts[0]));
				setInterruptEnabled(interruptState);
				boolean changed = setAecEnabled(aecState);
				boolean reverseChanged = setReversedChannel(Boolean.valueOf(StringUtil.bytesToString(parts[2])));
				if (changed || reverseChanged) {
					AIOSApplication.postIntent(new Intent("aios.intent.action.RESET_RECORDER").putExtra("state", true));
				} 
			}
		} else if ("sdk.phone.accept.incoming".equals(topic) 
				|| "sdk.phone.outgoing.call".equals(topic)
				|| "sdk.phone.call.offhook".equals(topic)) {
			// phoneBusy blocks /recorder/start until an idle or reject topic, or a Bluetooth idle
			// broadcast, clears it.
			phoneBusy = true;
		} else if ("sdk.phone.reject.incoming".equals(topic) || "sdk.phone.call.idle".equals(topic)) {
			phoneBusy = false;
			AILog.warnText("RecorderNode", "delayEnableWakeup = " + delayEnableWakeup);
			// When a call ends with delayEnableWakeup set, wakeup is switched back on only if the
			// saved wakeup switch reads "enable".
			if(delayEnableWakeup){
				Response r = connection.requestWithArgs("/keys/switch/wakeupsave", new String[]{"get"});
				if(r != null && r.data != null && r.data.length != 0){
					wakeupSwitchState = new String(r.data);
				}
				if (wakeupSwitchState.equals("enable")) {
					connection.requestWithArgs("/keys/switch/wakeup", new String[] { "set", "enable" });
				}
			}
		}
	}

	/**
	 * The ANR test hook runs before any action. Only /recorder/state returns a Response; start,
	 * stop and unknown actions return null.
	 */
	@Override
	public Response request(final String action, final byte[]... parts) {
		AnrTestManager.getInstance().blockIfAnr(getName(), action);
		Response r = null;
		if (action.equals("/recorder/start")) {
			AILog.errorText("RecorderNode", "<><><>--- [onCall] startRecord, "
					+ "resetState: " + resetState
					+ ", accState: " + accState 
					+ ", isPhoneBusy: " + phoneBusy
					+ ", receivedStopRecorderMessageJustNow: " + receivedStopRecently);
			// A start that fails any of these gates is dropped silently, and startRecord itself
			// also refuses when the recorder is already busy. For example, during a reset
			// (resetState "busy") the request does nothing.
			if (!"busy".equals(resetState) && !"acc_off".equals(accState)
					&& !phoneBusy && !receivedStopRecently ) {
				startRecord();
			}
		} else if (action.equals("/recorder/stop")) {
			AILog.errorText("RecorderNode", "<><><>--- [onCall] stopRecord");
			stopRecord();
		} else if (action.equals("/recorder/state")) {
			r = new Response(recorderState);
		}
		return r;
	}

	/**
	 * Builds the initial AEC-dependent settings with the same formulas setAecEnabled uses.
	 * Interrupt comes from the asset property and defaults to "true", while AEC comes from
	 * preferences and defaults to false.
	 */
	@Override
	public void onCreate() {
		/**
		 * 在recorder初始化前读配置。 此值可由定制改变
		 */
		aecEnabled = PrefUtil.getBoolean(AIOSApplication.getContext(), "ro_aec_enable", false);
		interruptEnabled = AssetsUtil.loadProperty("ro_interrupt_enable", "true").equals("true");
		channelCount = aecEnabled ? 2 : 1; // 通道个数，单通道为1，两通道为2
		audioBuffer = new byte[channelCount * sampleRate * sampleBits * frameMillis / 1000 / 8];
		channelConfig = aecEnabled ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
		// A single thread serves both handlers, so state messages and recording messages run one
		// at a time in the order they were posted.
		handlerThread = new HandlerThread("recorder-handler");
		handlerThread.start();
		initStateHandler();
		initRecorderHandler();
	}

	@Override
	public void onJoin() {
		super.onJoin();
		connection.subscribe(new String[] { "aios.state", "kernel.ready", "sdk.customize.aec.enable",
				"sdk.customize.interrupt.enable", "sdk.customize.reversed.channel.enable",
				"sdk.customize.recorder.customize", "sdk.phone.accept.incoming", "sdk.phone.reject.incoming",
				"sdk.phone.call.offhook", "sdk.phone.outgoing.call", "sdk.phone.call.idle",
				"vad.state", "asr.state", "cloud.state" });
		// Announces idle on join so the shared recorder key matches recorderState's initial value.
		reportRecorderState("idle");
		// 读取反声道配置。
		reversedChannel = AssetsUtil.loadProperty("ro_reversed_channel", "false").equals("true");
		// 注册录音机开启关闭广播。
		registerReceivers();
	}

	/**
	 * Unregisters first so no broadcast can post new work after the stop. Setting resetState to
	 * "idle" keeps a reset that was in progress from blocking later starts.
	 */
	@Override
	public void onExit() {
		super.onExit();
		unregisterReceivers();
		stopRecord();
		resetState = "idle";
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceivers();
		stopRecord();
		handlerThread.quit();
	}

	/**
	 * register broadcast receivers.
	 */
	public void registerReceivers() {
		if (receiver == null) {
			receiver = new RecorderNodeReceiver(this);
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("aios.intent.action.RESET_RECORDER");
		filter.addAction("aios.intent.action.RECORDER_STOP");
		filter.addAction("aios.intent.action.RECORDER_START");
		filter.addAction("com.android.action_acc_on");
		filter.addAction("com.android.action_acc_off");
		filter.addAction(DaemonReceiver.accStatAction);
		filter.addAction("aios.intent.action.dvrstat");
		filter.addAction("aios.intent.action.RESET_RECORDER_AIOSREADY");
		filter.addAction("aios.intent.action.RECORDER_STOP_AIOSREADY");
		filter.addAction("aios.intent.action.RECORDER_START_AIOSREADY");
		filter.addAction("com.android.action_acc_on_AIOSREADY");
		filter.addAction("com.android.action_acc_off_AIOSREADY");
		filter.addAction(aiosReadyAction);
		filter.addAction("aios.intent.action.dvrstat_AIOSREADY");
		
		// 添加蓝牙电话相关的广播
		filter.addAction("action.bt.AIOS_INCOMING_OFFHOOK");
		filter.addAction("action.bt.AIOS_INCOMING_IDLE");
		filter.addAction("action.bt.AIOS_OUTGOING_RINGING");
		filter.addAction("action.bt.AIOS_OUTGOING_OFFHOOK");
		filter.addAction("action.bt.AIOS_OUTGOING_IDLE");
		AIOSApplication.getContext().registerReceiver(receiver, filter);
	}

	/**
	 * Clearing the field makes a second call a no-op, which matters because both onExit and
	 * onDestroy call this.
	 */
	public void unregisterReceivers() {
		if (receiver != null) {
			AIOSApplication.getContext().unregisterReceiver(receiver);
			receiver = null;
		}
	}
	
	/**
	 * recorderState is set to busy on the caller's thread before the message is posted, so a
	 * second start that arrives before the handler runs is refused. Returns true only when a start
	 * message was posted.
	 */
	final boolean startRecord() {
		boolean ret = false;
		if (recorderState.equals("busy")) {
			AILog.errorText("RecorderNode", "<><><>--- recorder is already running");
			ret = false;
		} else {
			ret = true;
			recorderState = "busy";
			// 17: 开始录音
			recorderHandler.sendEmptyMessage(17);
		}
		return ret;
	}
	
	/**
	 * Mirrors startRecord: it returns false when already idle, and otherwise flips the state
	 * before posting the stop message.
	 */
	final boolean stopRecord() {
		boolean ret = false;
		if (recorderState.equals("idle")) {
			AILog.errorText("RecorderNode", "<><><>--- recorder is already stopped");
			ret = false;
		} else {
			ret = true;
			recorderState = "idle";
			// 18: 停止录音
			recorderHandler.sendEmptyMessage(18);
		}
		return ret;
	}
}
