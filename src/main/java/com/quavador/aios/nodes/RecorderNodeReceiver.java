/*
 * Turns system and app broadcasts into RecorderNode field changes and messages on its
 * stateHandler. A plain action is always handled, but its _AIOSREADY twin is handled only until
 * the plain one has been seen, because the flags set at the end of onReceive then block it. Start
 * and ACC-on paths clear pending messages 1 and 2 and post 2 after one second. Stop and ACC-off
 * paths clear them and post 1 at once, so only the latest request runs.
 */
package com.quavador.aios.nodes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quavador.aios.receiver.DaemonReceiver;
import com.quavador.log.AILog;

public class RecorderNodeReceiver extends BroadcastReceiver {
	/**
	 * The node whose fields this receiver reads and writes and whose stateHandler it posts to.
	 */
	final RecorderNode node;
	
	public RecorderNodeReceiver(RecorderNode node) {
		this.node = node;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		AILog.errorText("RecorderNode", "onReceive --> " + intent.getAction() 
				+ "---acc state: " + node.accState 
				+ ", reset state: " + node.resetState 
				+ "---resetDisable: " + node.resetDisable
				+ ", recorderDisable: " + node.recorderDisable
				+ ", accDisable: " + node.accDisable);
		// Acts only when the "state" extra is true. It marks resetState busy, which blocks
		// /recorder/start, then posts message 1 now and message 2 after 1000 ms.
		if ("aios.intent.action.RESET_RECORDER".equals(intent.getAction())
				|| (!node.resetDisable && "aios.intent.action.RESET_RECORDER_AIOSREADY".equals(intent.getAction()))) {
			boolean state = intent.getBooleanExtra("state", false);
			if (state) {
				AILog.errorText("RecorderNode", "<><><>---start reset...");
				node.resetState = "busy";
				node.stateHandler.removeMessages(2);
				node.stateHandler.removeMessages(1);
				node.stateHandler.sendEmptyMessage(1);
				node.stateHandler.sendEmptyMessageDelayed(2, 1000L);
			}
		} else if ("aios.intent.action.RECORDER_START".equals(intent.getAction()) 
				|| ( !node.recorderDisable && "aios.intent.action.RECORDER_START_AIOSREADY".equals(intent.getAction()))) {
			node.stateHandler.removeMessages(2);
			node.stateHandler.removeMessages(1);
			node.stateHandler.sendEmptyMessageDelayed(2, 1000L);
		} else if ("aios.intent.action.RECORDER_STOP".equals(intent.getAction())
				|| (!node.recorderDisable && "aios.intent.action.RECORDER_STOP_AIOSREADY".equals(intent.getAction()))) {
			// Besides posting 1 at once, sets receivedStopRecently and schedules WakeupResetTask
			// on stateHandler 3000 ms later.
			node.stateHandler.removeMessages(2);
			node.stateHandler.removeMessages(1);
			node.stateHandler.sendEmptyMessageDelayed(1, 0);
			node.receivedStopRecently = true;
			node.stateHandler.postDelayed(new WakeupResetTask(this), 3000);
		} else if ("com.android.action_acc_on".equals(intent.getAction())
				|| (!node.accDisable && "com.android.action_acc_on_AIOSREADY".equals(intent.getAction()))) {
			node.connection.requestWithArgs("/keys/acc/state", new String[] { "set", "on" });
			node.accState = "acc_on";
			node.stateHandler.removeMessages(2);
			node.stateHandler.removeMessages(1);
			node.stateHandler.sendEmptyMessageDelayed(2, 1000L);
		} else if ("com.android.action_acc_off".equals(intent.getAction()) 
				|| (!node.accDisable && "com.android.action_acc_off_AIOSREADY".equals(intent.getAction()))) {
			node.connection.requestWithArgs("/keys/acc/state", new String[] { "set", "off" });
			node.accState = "acc_off";
			node.resetState = "idle";
			node.stateHandler.removeMessages(2);
			node.stateHandler.removeMessages(1);
			node.stateHandler.sendEmptyMessageDelayed(1, 0);
		} else if (DaemonReceiver.accStatAction.equals(intent.getAction())
				|| (!node.accDisable && RecorderNode.aiosReadyAction.equals(intent.getAction()))) {
			boolean accOn = intent.getBooleanExtra("accOn", false);
			if (accOn) {
				node.connection.requestWithArgs("/keys/acc/state", new String[] { "set", "on" });
				node.accState = "acc_on";
				node.stateHandler.removeMessages(2);
				node.stateHandler.removeMessages(1);
				node.stateHandler.sendEmptyMessageDelayed(2, 1000L);
			} else {
				node.connection.requestWithArgs("/keys/acc/state", new String[] { "set", "off" });
				node.accState = "acc_off";
				node.resetState = "idle";
				node.stateHandler.removeMessages(2);
				node.stateHandler.removeMessages(1);
				node.stateHandler.sendEmptyMessageDelayed(1, 0);
			}
		} else if ("aios.intent.action.dvrstat".equals(intent.getAction())
				|| "aios.intent.action.dvrstat_AIOSREADY".equals(intent.getAction())) {
			// "reverse" is checked before "reserve". When there are no extras or neither key is
			// present, the result is false. False posts message 4 after one second and true posts
			// message 3 at once; both first clear any pending 3 and 4.
			boolean reversed = false;
			Bundle b = intent.getExtras();
			if (b == null) {
				reversed = false;
			} else if (b.containsKey("reverse")) {
				reversed = b.getBoolean("reverse");
			} else if (b.containsKey("reserve")) {
				reversed = b.getBoolean("reserve");
			}
			
			if (!reversed) {
				node.stateHandler.removeMessages(3);
				node.stateHandler.removeMessages(4);
				node.stateHandler.sendEmptyMessageDelayed(4, 1000L);
			} else {
				node.stateHandler.removeMessages(3);
				node.stateHandler.removeMessages(4);
				node.stateHandler.sendEmptyMessageDelayed(3, 0);
			}
		} else if ("action.bt.AIOS_INCOMING_IDLE".equals(intent.getAction())
				|| "action.bt.AIOS_OUTGOING_IDLE".equals(intent.getAction())) {
			// Same effect on phoneBusy as the phone topics handled in RecorderNode.send.
			node.phoneBusy = false;
		} else if ("action.bt.AIOS_INCOMING_OFFHOOK".equals(intent.getAction())
				|| "action.bt.AIOS_OUTGOING_RINGING".equals(intent.getAction())
				|| "action.bt.AIOS_OUTGOING_OFFHOOK".equals(intent.getAction())) {
			node.phoneBusy = true;
		}
		/**
		 * 收到非AIOSREADY广播后置true，初始状态为false
		 */
		if ("aios.intent.action.RECORDER_START".equals(intent.getAction())) {
			node.recorderDisable = true;
		} else if ("aios.intent.action.RECORDER_STOP".equals(intent.getAction())) {
			node.resetDisable = true;
			node.recorderDisable = true;
		} else if ("com.android.action_acc_on".equals(intent.getAction()) 
				|| "com.android.action_acc_off".equals(intent.getAction())
				|| DaemonReceiver.accStatAction.equals(intent.getAction())
				) {
			node.accDisable = true;
		}
	}
}
