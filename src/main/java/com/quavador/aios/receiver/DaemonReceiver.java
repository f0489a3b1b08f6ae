/*
 * Routes daemon broadcasts. Speak, shut-up, mic-click and pause requests are published on the
 * DaemonNode bus, and connectivity changes go to the DataNode. Reboot and enable requests restart
 * the process. ACC, recorder and dvr events that arrive while the engine state is still "unknown"
 * are queued, and when a STATE broadcast reports "ready" the queue is re-sent with an "_AIOSREADY"
 * suffix. All state is static, so it is shared by every receiver instance until the process exits.
 */
package com.quavador.aios.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.quavador.aios.AIOSApplication;
import com.quavador.aios.BusClient;
import com.quavador.aios.DaemonService;
import com.quavador.aios.nodes.DaemonNode;
import com.quavador.aios.nodes.DataNode;
import com.quavador.aios.storage.NetworkUtil;
import com.quavador.aios.storage.PrefUtil;
import com.quavador.log.AILog;

import java.util.LinkedList;
import java.util.Queue;

public class DaemonReceiver extends BroadcastReceiver {

	/**
	 * Public, static and non-final, so other code can read the action name or replace it.
	 */
	public static String accStatAction = "aios.intent.action.accstat";
	
	/**
	 * Takes "unknown", "acc_on" or "acc_off". Only "acc_off" blocks mic clicks.
	 */
	private static String accState = "unknown";
	/**
	 * Set from the STATE extra. Any value other than "unknown" stops queuing, so ACC events are
	 * then handled at once, even before "ready".
	 */
	private static String aiosState = "unknown";
	/**
	 * FIFO queue of deferred events, drained only by flushPendingBroadcasts. Its contents are lost
	 * when RebootThread exits the process.
	 */
	private static Queue<PendingBroadcast> pendingBroadcasts = 
			new LinkedList<PendingBroadcast>(); 
	
	/**
	 * One debounce timestamp shared by the mic-click and pause branches, so either one can
	 * suppress the other.
	 */
	private static long lastMicClickTime = 0;
	
	/**
	 * Polls the queue in arrival order and sends each action with the suffix and its saved extras.
	 * For example, "com.android.action_acc_on" goes out as "com.android.action_acc_on_AIOSREADY".
	 * The queue is empty afterwards.
	 */
	private void flushPendingBroadcasts () {
		while (true) {
			PendingBroadcast pb = pendingBroadcasts.poll();
			if (pb == null) {
				break;
			}
			Intent i = new Intent(pb.action + "_AIOSREADY");
			if (pb.extras != null) {
				i.putExtras(pb.extras);
			}
			AIOSApplication.getContext().sendBroadcast(i);
			if (pendingBroadcasts.size() <= 0) {
				break;
			}
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		AILog.debugText("DaemonReceiver", "onReceive - " + intent.getAction());
		
		String action = intent.getAction();
		// The REBOOT branch below sets the foreground flag, so once a reboot has started in this
		// process, any further REBOOT is ignored here.
		if (AIOSApplication.isForegroundState()) {
			if (action.equals("aios.intent.action.REBOOT")) {
				return;
			}
		}
		if(!TextUtils.isEmpty(action)) {
			// The restart request is turned into a reboot broadcast rather than being handled
			// directly.
			if (action.equals("com.quavador.aios.RESTART_AIOS_SERVICE")) {
				Intent i = new Intent();
				i.setAction("aios.intent.action.REBOOT");
				i.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				context.sendBroadcast(i);
			} else {

				// UI_VOICE_TOGGLE 按麦克风点击处理
				if (action.equals("com.quavador.aios.UI_VOICE_TOGGLE")) {
					AILog.infoText("adapter_mark", "receive UI_VOICE_TOGGLE broadcast");
					// Rewriting the action sends a voice toggle down the same debounce path as a
					// mic click.
					action = "aios.intent.action.UI_MIC_CLICK";
				}
	            // Any exception in the branches below is logged and swallowed. For example, a
	            // SPEAK intent with no extras throws from extras.get and is only logged.
	            try {
	                if (action.equals("aios.intent.action.SPEAK")) {
	                    Bundle extras = intent.getExtras();
	                    Object text = extras.get("aios.intent.extra.TEXT");
	    	            // Defaults apply when the extras are absent: priority 1, TTS id 0, stream
	    	            // STREAM_MUSIC.
	    	            int priority = extras.getInt("aios.intent.extra.PRIORITY", 1);
	    	            long ttsId = extras.getLong("aios.intent.extra.TTSID", 0);
	    	            int streamId = extras.getInt("aios.intent.extra.AUDIOFOCUS", AudioManager.STREAM_MUSIC);
	    	            // The text is read as an Object, so it is compared with "" and turned into
	    	            // a string by concatenation. Empty text is dropped.
	    	            if (text != null && !"".equals(text)) {
	    		            BusClient busClient = DaemonNode.getInstance().getConnection();
	    		            if (busClient != null) {
	    			            // Argument order is text, priority, TTS id, stream. Without a bus
	    			            // connection, the request is dropped without a log.
	    			            busClient.publish("speak", new String[]{""+text, ""+priority, ""+ttsId, ""+streamId});
	    		            }	
	    	            }
	                } else if (action.equals("aios.intent.action.SHUTUP")) {
	    	            // A missing extras bundle or TTS id publishes an empty string, which the
	    	            // bus receives as the id.
	    	            Object ttsId = intent.getExtras() == null ? null : intent.getExtras().get("aios.intent.extra.TTSID");
	    	            BusClient busClient = DaemonNode.getInstance().getConnection();
	    	            if (busClient != null) {
		    	            if (ttsId == null) {
		    	            	ttsId = "";
		    	            }
		    	            busClient.publish("shutup", new String[]{""+ttsId});
	    	            }	
	                } else if (action.equals("aios.intent.action.UI_MIC_CLICK")) {
	                	AILog.infoText("adapter_mark", "receive UI_MIC_CLICK broadcast");
						long now= System.currentTimeMillis();
						// A click 1 to 500 ms after the last accepted click is ignored. With
						// last=1000 and now=1400 the difference is 400, so it is ignored; with
						// now=1600 it is accepted. A difference of 0 or less, such as a clock set
						// back, is accepted.
						if(now-lastMicClickTime>0 && now-lastMicClickTime<=500){
							//<=500
							AILog.infoText("adapter_mark", "repeat click time <500s");
						}else{
							// The timestamp is updated as soon as the click passes the debounce,
							// even if it is then rejected because the feature is disabled, ACC is
							// off or the bus is missing.
							lastMicClickTime = now;

							// The feature counts as enabled when the preference has never been
							// written.
							if (PrefUtil.getBoolean(
									AIOSApplication.getContext(), "is_aios_enabled", true)) {
								BusClient busClient = DaemonNode.getInstance().getConnection();
								if (busClient == null || "acc_off".equals(accState) ) {
									AILog.warnText("DaemonReceiver", "bus client is null or acc off,acc->"+accState);
									AILog.infoText("adapter_mark", "bus client is null or acc off,acc->"+accState);
								} else {
									busClient.publish("ui.mic.click");
									}
							} else {
								AILog.warnText("DaemonReceiver", "aios is disable..");
								AILog.infoText("adapter_mark", "aios is disable..");
							}
						}

	                } else if (action.equals("aios.intent.action.UI_PAUSE")) {
						AILog.errorText("DaemonReceiver", "AUTO");
						// Unlike the mic branch, there is no lower bound, so a pause at the same
						// millisecond or after a clock set back is also ignored.
						if(System.currentTimeMillis()-lastMicClickTime<=500){
							AILog.errorText("DaemonReceiver", "<= 500");
						}else{
							lastMicClickTime = System.currentTimeMillis();
							BusClient busClient = DaemonNode.getInstance().getConnection();
							if (busClient != null) {
								busClient.publish("ui.pause");
								AILog.errorText("DaemonReceiver", "PAUSE");
							}else{
								AILog.errorText("DaemonReceiver", "bus client is null ");
							}
						}

					} else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
	                	// The network state is written as "set connect" or "set disconnect" on
	                	// "/keys/net/state". uploadTrack runs in both cases, including when there
	                	// is no DataNode connection.
	                	if (NetworkUtil.isNetworkConnected(context)) {
							if(DataNode.getInstance().getConnection() != null){
								DataNode.getInstance().getConnection().requestWithArgs("/keys/net/state",new String[]{"set","connect"});
							}

	                	} else {
							if(DataNode.getInstance().getConnection() != null){
								DataNode.getInstance().getConnection().requestWithArgs("/keys/net/state",new String[]{"set","disconnect"});
							}

		                }
						DataNode.getInstance().uploadTrack();

	                } else if (action.equals("aios.intent.action.REBOOT")) {
	                	// The flag is set before the thread starts, so a repeated REBOOT is
	                	// dropped by the check at the top of this method.
	                	AIOSApplication.setForegroundState(true);
	        			AILog.infoText("DaemonReceiver", "aios reboot - daemon service: " + DaemonService.getInstance());
	        			
	        			// Stopping the service and exiting run on a separate thread, not in
	        			// onReceive.
	        			new RebootThread(this).start();
	        			
					} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {

	                	// After boot, the ready state is broadcast only while the dialog is
	                	// showing.
	                	if (AIOSApplication.isDialogShowing()) {
	                		Intent i = new Intent("aios.intent.action.STATE");
	                		i.putExtra("aios.intent.extra.STATE", "ready");
	                		i.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
	                        context.sendBroadcast(i);
						}

					} else if ("aios.intent.action.ENABLE".equals(action)) {
						// 打开或关闭语音，状态改变时重启aios
						boolean bEnable = intent.getBooleanExtra("aios_enable", true);
						// Only a real change is stored and triggers a reboot. Repeating the
						// current value does nothing.
						if(bEnable !=  PrefUtil.getBoolean(AIOSApplication.getContext(), "is_aios_enabled", true)) {
							AILog.infoText("DaemonReceiver", "Change aios enable ->" + bEnable);
							PrefUtil.putBoolean(AIOSApplication.getContext(), "is_aios_enabled", bEnable);
							Intent i = new Intent("aios.intent.action.REBOOT");
							AIOSApplication.getContext().sendBroadcast(i);
						}
	                } else if (action.equals("aios.intent.action.RECORDER_STOP") 
	                		|| action.equals("aios.intent.action.RECORDER_START")) {
	                	// Recorder events are only queued while the state is unknown. Once the
	                	// state is known, they are not acted on here.
	                	if ("unknown".equals(aiosState)) {
	                		AILog.errorText("DaemonReceiver", "onReceive - aiosState:" +
	                				"unknown");
	                		pendingBroadcasts.add(new PendingBroadcast(action));
	                    }
	                } else if (action.equals("com.android.action_acc_on")) {
	                	// Before the state is known, ACC on is deferred. After that, it starts
	                	// location and tracking and records "acc_on".
	                	if ("unknown".equals(aiosState)) {
	                		AILog.errorText("DaemonReceiver", "onReceive - aiosState:" +
	                				"unknown");
	                		pendingBroadcasts.add(new PendingBroadcast(action));
	                    } else {
	                    	AILog.errorText("DaemonReceiver",
		    						"acc_on__________________________");
	                    	DataNode.getInstance().startLocation();
							DataNode.getInstance().startTrack();
	                    	accState = "acc_on";
	                    }
	                } else if (action.equals("com.android.action_acc_off")) {
	                	if ("unknown".equals(aiosState)) {
	                		AILog.errorText("DaemonReceiver", "onReceive - aiosState:" +
	                				"unknown");
	                		pendingBroadcasts.add(new PendingBroadcast(action));
	                    } else {
	                    	AILog.errorText("DaemonReceiver",
		    						"acc_off__________________________");
	                    	DataNode.getInstance().stopLocation();
	                    	DataNode.getInstance().stopTrack();
	                    	accState = "acc_off";
	                    }
	                } else if (action.equals(accStatAction)) {
	                	// The accOn extra, default false, is folded into a plain ACC on or off
	                	// action. The queued entry carries no extras.
	                	if ("unknown".equals(aiosState)) {
	                		AILog.errorText("DaemonReceiver", "onReceive - aiosState:" +
	                				"unknown");
	                		String pendingAction;

	                		if (intent.getBooleanExtra("accOn", false)) {
	                			pendingAction = "com.android.action_acc_on";
	                		} else {
	                			pendingAction = "com.android.action_acc_off";
	                		}

	                		pendingBroadcasts.add(new PendingBroadcast
	                				(pendingAction));
	                    } else if (intent.getBooleanExtra("accOn", false)) {
	                    	AILog.errorText("DaemonReceiver",
	                    			"acc_on__________________________");
	                    	DataNode.getInstance().startLocation();
							DataNode.getInstance().startTrack();
	                    	accState = "acc_on";
	                    } else {
	                    	AILog.errorText("DaemonReceiver",
	                    			"acc_off__________________________");
	                    	DataNode.getInstance().stopLocation();
	                    	DataNode.getInstance().stopTrack();
	                    	accState = "acc_off";
	                    }
	                } else if (action.equals("aios.intent.action.dvrstat")) {
	                	// dvrstat keeps its extras, so the flush forwards them with the suffixed
	                	// action.
	                	if ("unknown".equals(aiosState)) {
	                		AILog.errorText("DaemonReceiver", "onReceive - aiosState:" +
	                				"unknown");
	                		PendingBroadcast pb = new PendingBroadcast
	                				(action, intent.getExtras());
	                		pendingBroadcasts.add(pb);
	                    }

	                } else if (action.startsWith("aios.intent.action.STATE")) {
	                	aiosState = intent.getStringExtra("aios.intent.extra.STATE");
	    				AILog.errorText("DaemonReceiver", "onReceive - update aios state:" +
	    						aiosState);
	    				
	    				// Only "ready" flushes the queue. Other states just end queuing.
	    				if (aiosState.equals("ready")) {
	    					flushPendingBroadcasts();
	    				}
	    			}
                }
	            catch (Exception e) {                
	            	AILog.errorText("DaemonReceiver", e.getMessage());
	            }
            }
        }
	}

}
