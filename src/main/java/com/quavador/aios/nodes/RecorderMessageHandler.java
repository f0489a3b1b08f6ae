/*
 * Handles recorder control messages on a Looper: 2 enables wakeup and starts recording, 1 stops
 * recording and disables wakeup, and 3 and 4 enter and leave DVR mode. Wakeup is switched through
 * requests on the shared RecorderNode's connection. The saved value under /keys/switch/wakeupsave
 * decides whether wakeup is turned back on.
 */
package com.quavador.aios.nodes;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quavador.aios.Response;
import com.quavador.log.AILog;

// 负责处理 record 状态的监控
class RecorderMessageHandler extends Handler {

    final RecorderNode recorder;

    RecorderMessageHandler(RecorderNode recorderNode, Looper looper) {
        super(looper);
        recorder = recorderNode;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        switch (msg.what) {
            case 2:
                AILog.errorText("RecorderNode", "acc : " + recorder.accState + ", isPhoneBusy" + recorder.phoneBusy);
                Response saved;
                // A missing connection or acc_off ignores the start. resetState is set only at the
                // end, so it stays unchanged on this path and on the busy path.
                if (recorder.connection == null || "acc_off".equals(recorder.accState)) {
                    AILog.warnText("RecorderNode", "invalid state in MSG_START_RECORDER");
                    return;
                }

                // During a call only delayEnableWakeup is set; recording and wakeup are untouched.
                if (recorder.phoneBusy) {
                    recorder.delayEnableWakeup = true;
                    AILog.warnText("RecorderNode", "delayEnableWakeup change to true");
                    return;
                }

                saved = recorder.connection.requestWithArgs("/keys/switch/wakeupsave", new String[]{"get"});
                // A non-empty reply replaces wakeupSwitchState; otherwise the last known value
                // decides below.
                if (saved != null && saved.data != null && saved.data.length != 0) {
                    recorder.wakeupSwitchState = new String(saved.data);
                }

                if (recorder.wakeupSwitchState.equals("enable")) {
                    recorder.connection.requestWithArgs("/keys/switch/wakeup", new String[]{"set", "enable"});
                    AILog.infoText("adapter_mark", "wakeup set -enable");
                }

                AILog.errorText("RecorderNode", "<><><>--- start_recorder -enable");
                AILog.infoText("adapter_mark", "start_recorder -enable");
                // arg1 equal to 1 restores wakeup without calling startRecord.
                if (msg.arg1 != 1) {
                    recorder.startRecord();
                }

                recorder.resetState = "idle";
                break;
            case 1:
                AILog.errorText("RecorderNode", "<><><>--- stop_recorder");
                boolean disabled = false;
                // arg1 equal to 1 disables wakeup without calling stopRecord.
                if (msg.arg1 != 1) {
                    recorder.stopRecord();
                }
                // disabled only mirrors whether a connection exists; without one, the wakeup
                // switch is not changed.
                if (recorder.connection != null) {
                    disabled = true;
                }

                if (disabled) {
                    AILog.errorText("RecorderNode", "<><><>--- stop_recorder -disable");
                    AILog.infoText("adapter_mark", "stop_recorder -disable and wakeup set -disable");

                    recorder.connection.requestWithArgs("/keys/switch/wakeup", new String[]{"set", "disable"});
                }
                break;

            case 3:
                // DVR mode: pause all node events and disable wakeup
                AILog.errorText("RecorderNode", "<><><>--- enter dvr mode");
                if (recorder.connection != null) {
                    AILog.errorText("RecorderNode", "<><><>--- disable wakeup");
                    // Recording is not stopped here; only the wakeup switch and the ui.pause event
                    // change.
                    recorder.connection.requestWithArgs("/keys/switch/wakeup", new String[]{"set", "disable"});
                    AILog.infoText("adapter_mark", "wakeup set -disable");
                    recorder.connection.publish("ui.pause");
                }
                break;

            case 4:
                AILog.errorText("RecorderNode", "<><><>--- leave dvr mode");
                if (recorder.connection != null) {
                    // restore the saved wakeup switch
					saved = recorder.connection.requestWithArgs("/keys/switch/wakeupsave", new String[]{"get"});

                    // Same rule as message 2: a non-empty reply replaces wakeupSwitchState, and
                    // only "enable" turns wakeup back on.
                    if (saved != null && saved.data != null && saved.data.length != 0) {
                        recorder.wakeupSwitchState = new String(saved.data);
                    }

                    if (recorder.wakeupSwitchState.equals("enable")) {
                        recorder.connection.requestWithArgs("/keys/switch/wakeup", new String[]{"set", "enable"});
                        AILog.infoText("adapter_mark", "wakeup set -enable");
                    }

                    AILog.errorText("RecorderNode", "<><><>--- enable wakeup");
                }
                break;
        }
    }
}
