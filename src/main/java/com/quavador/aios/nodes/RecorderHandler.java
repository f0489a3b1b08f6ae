/*
 * Runs microphone capture on a Looper as a chain of messages. Message 2 starts recording after
 * checking accState, phoneBusy and the saved wakeup switch. Message 17 starts the read loop, and
 * 18 cancels it and releases the AudioRecord. Message 19 opens the recorder if needed, reads one
 * buffer, publishes it and reposts itself. All of this state lives on the shared RecorderNode, and
 * the loop continues until an 18 removes the pending 19 or accState becomes acc_off.
 */
package com.quavador.aios.nodes;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quavador.aios.Response;
import com.quavador.log.AILog;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Arrays;

class RecorderHandler extends Handler {

    final RecorderNode recorder;

    RecorderHandler(RecorderNode recorderNode, Looper looper) {
        super(looper);
        recorder = recorderNode;
    }

    /**
     * The report is scheduled on the connection with no delay. StateReportTask reads recorderState
     * when it runs, not at scheduling time.
     */
    private void postStateUpdate() {
        if (recorder.connection != null) {
            recorder.connection.schedule(new StateReportTask(this), 0);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        switch (msg.what) {
            case 2:
                // start_recorder: enable wakeup
                Response saved;

                AILog.errorText("RecorderNode", "<><><>--- start_recorder2");

                // resetState is set before the checks, so even a rejected start leaves it at idle.
                recorder.resetState = "idle";
                AILog.errorText("RecorderNode", "acc2 : " + recorder.accState + ", isPhoneBusy2" + recorder.phoneBusy);
                if (recorder.connection == null || "acc_off".equals(recorder.accState)) {
                    AILog.warnText("RecorderNode", "invalid state in MSG_START_RECORDER2");
                    return;
                }

                // During a call the start is deferred: delayEnableWakeup is set and nothing is
                // started.
                if (recorder.phoneBusy) {
                    recorder.delayEnableWakeup = true;
                    AILog.warnText("RecorderNode", "delayEnableWakeup change to true2");
                    return;
                }

                // A reply with data replaces wakeupSwitchState; a null or empty reply keeps the
                // previous value.
                saved = recorder.connection.requestWithArgs("/keys/switch/wakeupsave", new String[] {"get"});
                if (saved != null && saved.data != null && saved.data.length != 0) {
                    recorder.wakeupSwitchState = new String(saved.data);
                }
                // Only the value "enable" re-enables wakeup; any other saved value leaves the
                // switch as it is.
                if (recorder.wakeupSwitchState.equals("enable")) {
                    recorder.connection.requestWithArgs("/keys/switch/wakeup", new String[] {"set", "enable"});
                    AILog.infoText("adapter_mark", "wakeup set -enable");
                }

                AILog.errorText("RecorderNode", "<><><>--- start_recorder2 -enable");
                recorder.startRecord();
                break;

            case 17:
                // start the read loop
                recorder.recorderHandler.sendEmptyMessage(19);
                postStateUpdate();
                break;

            case 18:
                // stop recorder
                recorder.recorderHandler.removeMessages(19);
                if (recorder.audioRecord != null) {
                    try {
                        recorder.audioRecord.release();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        AILog.verboseText("RecorderNode", "stop and stop recorder");
                        recorder.audioRecord = null;
                    }
                }
                postStateUpdate();
                break;

            case 19:
                // open the recorder if needed and read one buffer
                // @error: if not null, release the recorder and restart after 1s
                String error = null;

                if (recorder.audioRecord == null) {
                    try {
                        // The last argument is the buffer size in bytes: 32000 with AEC and 16000
                        // without.
                        recorder.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, RecorderNode.sampleRate,
                                                               recorder.channelConfig, AudioFormat.ENCODING_PCM_16BIT,
                                                               RecorderNode.aecEnabled ? 32000 : 16000);
                        AILog.errorText("RecorderNode", "<><><>--- [new] AudioRecord");

                        recorder.audioRecord.startRecording();
                        // startRecording can return without actually recording, so the state is
                        // checked, and a failure is reported to the crash reporter the same way as
                        // an exception.
                        if (recorder.audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                            error = "recorder start failed, state: " + recorder.audioRecord.getRecordingState();
                            CrashReport.postCatchedException(new Throwable(error));
                        }
                    } catch (Exception ex) {
                        error = "recorder start failed, exception: " + ex.getMessage();
                        CrashReport.postCatchedException(new Throwable(error));
                    }
                }

                if (error == null && recorder.audioRecord != null) {
                    // read and send audio data
                    AILog.traceText("RecorderNode", "--- recorder.read -before");
                    // Reads into the shared audioBuffer; nread is a byte count or a negative error
                    // code.
                    int nread = recorder.audioRecord.read(recorder.audioBuffer, 0, recorder.audioBuffer.length);
                    AILog.traceText("RecorderNode", "<><><>--- recorder.read: " + nread);

                    if (nread > 0) {
                        // Copying the read bytes lets the next read reuse audioBuffer while the
                        // published array keeps its data.
                        byte[] buf = Arrays.copyOfRange(recorder.audioBuffer, 0, nread);

                        if (RecorderNode.aecEnabled) {
                            if (recorder.reversedChannel) {
                                // swap left and right channels (16-bit samples)
                                for (int i = 0; i + 3 < nread; i += 4) {
                                    byte leftLow = buf[i + 0];
                                    byte leftHigh = buf[i + 1];
                                    buf[i + 0] = buf[i + 2];
                                    buf[i + 1] = buf[i + 3];
                                    buf[i + 2] = leftLow;
                                    buf[i + 3] = leftHigh;
                                }
                            }

                            // During a call the buffer is still read but dropped, which keeps the
                            // loop running.
                            if (!recorder.phoneBusy && recorder.connection != null) {
                                recorder.connection.publish("aec.pcm", "stereo".getBytes(), buf);
                            }
                        } else {
                            if (!recorder.phoneBusy && recorder.connection != null) {
                                recorder.connection.publish("recorder.pcm", new byte[][]{buf});
                            }
                        }
                    } else {
                        // A read of 0 or a negative error code counts as a failure.
                        error = "recorder read failed - size: " + nread;
                    }
                }

                // if any error occured, stop the recorder
                if (error != null && recorder.audioRecord != null) {
                    try {
                        // Releasing and nulling the recorder makes the next 19 build a new one.
                        recorder.audioRecord.release();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        AILog.errorText("RecorderNode", "stop and release recorder on error: " + error);

                        recorder.audioRecord = null;
                    }
                }

                // On error the next pass is delayed by 1000 ms. Otherwise it is queued at once
                // unless accState is acc_off, which ends the loop after this read without
                // releasing the recorder.
                if (error != null) {
                    AILog.errorText("RecorderNode", "<><><>--- recorder will restart in 1s, on error: " + error);

                    recorder.recorderHandler.sendEmptyMessageDelayed(19, 1000);
                } else if (!"acc_off".equals(recorder.accState)) {
                    // start recorder again if not acc_off
                    recorder.recorderHandler.sendEmptyMessage(19);
                }
                break;
        }
    }
}
