/*
 * Plays speech and tip audio through three PcmPlayer tracks and keeps track volumes and audio
 * focus in line with assistant, call and music state. Bus events arrive in send. State topics
 * update aiosState, incomingState and outgoingState and enqueue ADJUST on track 2. PCM topics feed
 * track 0 or track 1, and shutup and stop requests flush queues. updateAudioState, reached through
 * onComplete, turns the current state into track volumes and either a focus request or an abandon.
 * It goes through AudioFocusHelper or, once focus handling is disabled, through sdk.audio topics.
 * The tracks are created in onCreate, so send and updateAudioState rely on it having run.
 */
package com.quavador.aios.nodes;

import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.text.TextUtils;

import com.quavador.aios.AIOSApplication;
import com.quavador.aios.NodeThread;
import com.quavador.aios.Response;
import com.quavador.aios.common.anr.AnrTestManager;
import com.quavador.aios.storage.AssetsUtil;
import com.quavador.aios.storage.PrefUtil;
import com.quavador.log.AILog;

import java.util.concurrent.FutureTask;

public class PlayerNode extends NodeThread {

    private final String nodeName = "PlayerNode";
    static int streamType;
    static String playState = "idle"; // idle or busy
    /**
     * Static path of the topic currently subscribed for playback. Events whose type equals it go
     * to track 0. Null means no path, and type.equals(null) is always false.
     */
    private static String currentPath = null;

    /**
     * Shared by all tracks. It starts from the asset property ro_tts_audio_track_vol, default 1.0,
     * and onCreate replaces it with a stored tts_volume when one exists.
     */
    private static float volume = Float.parseFloat(AssetsUtil.loadProperty("ro_tts_audio_track_vol", "1.0"));

    private static int trackCount = 3;

    private AudioStreamReceiver receiver;

    /**
     * Set from the phone call topics and compared against idle, ringing and offhook when volume
     * and focus are worked out.
     */
    String incomingState = "idle";
    String outgoingState = "idle";
    private String aiosState = "asleep";

    public static final byte[] stopSignal = "STOP".getBytes();

    public static final byte[] dingSignal = "DING".getBytes();

    public static final byte[] adjustSignal = "ADJUST".getBytes();

    public static final byte[] emptySignal = "".getBytes();

    boolean speakingFlag = false;

    boolean asrStarted = false;
    AudioManager audioManager;//音频管理
    PcmPlayer[] tracks = new PcmPlayer[trackCount];
    AudioFocusHelper focusController;

    boolean pendingFlag = false;
    private boolean recordingMuted = false;
    private boolean focusEnabled = true;
    /**
     * Reset to 0 each time the assistant wakes.
     */
    volatile int sessionToken = 0;

    public PlayerNode() {
        // Read from the player_stream preference, default STREAM_ALARM, and handed to
        // AudioFocusHelper.
        streamType = PrefUtil.getInt(AIOSApplication.getContext(), "player_stream", AudioManager.STREAM_ALARM);
        focusController = new AudioFocusHelper(this, streamType);
    }

    /**
     * Set the volume of player node.
     */
    void updateAudioState(int musicLevel) {
        boolean callActive = incomingState.equals("offhook") || outgoingState.equals("offhook");
        boolean awake = aiosState.equals("awake");
        boolean musicPlaying = false;
        // Walks from the last track down to track 1, so a playing higher track mutes every lower
        // one. With three tracks, if track 2 is playing, track 1 is set to 0 even when idle. Being
        // awake or on an active call mutes tracks 1 and up, and track 0 is outside the loop.
        for (int i = tracks.length - 1; i > 0; i--) {
            if (awake || musicPlaying || callActive) {
                tracks[i].setVolume(0);
            } else {
                tracks[i].setVolume(volume);
            }
            if (tracks[i].isPlaying()) {
                musicPlaying = true;
            }
        }
        // Track 0 keeps its volume while awake.
        if (awake) {
            tracks[0].setVolume(volume);
        }

        // Cases are checked in priority order. Awake, a muted recording and a ringing incoming
        // call all ask for transient exclusive focus. Otherwise focus at musicLevel is asked for
        // only when a track plays and no call is ringing out or off hook. In every other case
        // focusHolder stays null, which leads to the abandon branch.
        AudioFocusHelper focusHolder = null;
        int focusRequest = 0;

        if (aiosState.equals("awake")) {
            focusHolder = focusController;
            focusRequest = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE;
        } else if (recordingMuted) {
            focusHolder = focusController;
            focusRequest = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE;
        } else if (incomingState.equals("ringing")) {
            focusHolder = focusController;
            focusRequest = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE;
        } else if (!incomingState.equals("offhook") && !outgoingState.equals("ringing")
                && !outgoingState.equals("offhook") && musicPlaying) {
            focusHolder = focusController;
            focusRequest = musicLevel;
        }

        if (focusController == focusHolder) {
            if(focusEnabled) {
                focusController.requestFocus(focusRequest);
            } else {
                // With focus handling disabled, the node only publishes the request topic, and
                // AudioFocusHelper's level stays as it was.
                connection.publish("sdk.audio.request.focus");
            }
        } else if(focusEnabled) {
            // The abandon waits 200 ms, so a focus request arriving within that time cancels the
            // pending abandon task.
            focusController.abandonFocus(200);
        } else {
            connection.publish("sdk.audio.abandon.focus");
        }

        AILog.infoText(nodeName, "aios audio - aios state: " + aiosState + ", speaking: "  + musicPlaying //
                + ", incoming: " + incomingState + ", outgoing: " + outgoingState + ", music: " + focusController.getFocusLevel());
    }

    /**
     * Called after shutUp flushes a track: re-evaluates the audio state as the end of an
     * utterance does.
     */
    void onComplete(int musicLevel) {
        updateAudioState(musicLevel);
    }

    /**
     * Start or stop playing music.
     *
     * @param isPlay Start music if true.
     */
    private void playOrStopMusic(boolean isPlay) {
        AILog.debugText(nodeName, "[playOrStopMusic] music isPlay:" + isPlay);
        // When music starts, focus is given up with no delay. When music stops, transient
        // exclusive focus is asked for again.
        if (isPlay) {
            if(focusEnabled) {
                focusController.abandonFocus(0);
            } else {
                connection.publish("sdk.audio.abandon.focus");
            }
        } else {
            if(focusEnabled) {
                focusController.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
            } else {
                connection.publish("sdk.audio.request.focus");
            }
        }
    }

    @Override
    public String getName() {
        return "player";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The AudioManager is fetched on the main looper, and get() blocks this thread until the
        // main thread has run the task. Any failure becomes a RuntimeException thrown out of
        // onCreate.
        AudioManagerCallable audioCallable = new AudioManagerCallable(this);
        FutureTask<AudioManager> audioManagerTask = new FutureTask<>(audioCallable);
        Handler mainHandler = new Handler(AIOSApplication.getContext().getMainLooper());
        mainHandler.post(audioManagerTask);
        try {
            audioManager = audioManagerTask.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // A non-empty stored tts_volume overrides the asset volume for every track and must parse
        // as a float.
        String storedVolume = PrefUtil.getString(AIOSApplication.getContext(), "tts_volume", "");
        if (!TextUtils.isEmpty(storedVolume)) {
            volume = Float.valueOf(storedVolume);
        }
        for (int i = 0; i < trackCount; i++) {
            // Each track is started right away and given the shared volume. Only track 0 is built
            // with the flag set to true.
            tracks[i] = new PcmPlayer(this, i == 0, "speaker-" + i);
            tracks[i].start();
            tracks[i].setVolume(volume);
        }
    }

    @Override
    public void send(String type, byte[]... args) throws Exception {
        if (type.equals("aios.state")) {
            aiosState = new String(args[0]);
            // On waking, the playback path is dropped and every track is flushed and sent STOP.
            // ADJUST then goes to track 2 on every state change, awake or not.
            if (aiosState.equals("awake")) {
                if (connection != null && currentPath != null) {
                    connection.unsubscribe(
                            new String[]{currentPath});
                    currentPath = null;
                }
                for (PcmPlayer track : tracks) {
                    track.stopQueue();
                    track.enqueue(stopSignal);
                }
            }
            tracks[2].enqueue(adjustSignal);

            if (aiosState.equals("awake")) {
                // Waking also clears the session token and any recording mute, then posts
                // AIOS_START. Asleep posts AIOS_STOP, and any other state posts no intent.
                sessionToken = 0;
                recordingMuted = false;
                AILog.debugText(nodeName, "aios.state awake, send audiomanager AIOS_START");
                AIOSApplication.postIntent(new Intent("audiomanager.intent.action.AIOS_START"));
            } else if (aiosState.equals("asleep")) {
                AILog.debugText(nodeName, "aios.state asleep, send audiomanager AIOS_STOP");
                AIOSApplication.postIntent(new Intent("audiomanager.intent.action.AIOS_STOP"));
            }
        } else if (type.equals("phone.incomingcall.state")) {
            incomingState = new String(args[0]);
            tracks[2].enqueue(adjustSignal);
        } else if (type.equals("phone.outgoingcall.state")) {
            outgoingState = new String(args[0]);
            tracks[2].enqueue(adjustSignal);
        } else if (type.equals("tts.speak.pcm")) {
            byte[] data = args[0];
            // With one or two arguments the data is plain PCM for track 1. Otherwise args[1] is a
            // stream number. For every stream except 0, args[2] and args[3] must also be present.
            if (args.length <= 2) {
                tracks[1].enqueue(data);
            } else {

                // Example: args pcm, 3, a, b give tracks[1].enqueueChunks(pcm, a, b, 0). Stream 2
                // passes 1, stream 0 goes whole to track 0, and any other number passes 2. A
                // non-numeric args[1] throws NumberFormatException.
                int stream = Integer.parseInt(new String(args[1]));
                switch (stream) {
                    case 0:
                        tracks[0].enqueue(data);
                        break;
                    case 2:
                        tracks[1].enqueueChunks(data, args[2], args[3], 1);
                        break;
                    case 3:
                        tracks[1].enqueueChunks(data, args[2], args[3], 0);
                        break;
                    default:
                        tracks[1].enqueueChunks(data, args[2], args[3], 2);
                }
            }
        } else if (type.equals("tips.asrstart")) {
            // DING is always enqueued first and the empty signal last. args[0] is played between
            // them only when exactly two args arrive and the second reads asrstart, which also
            // sets asrStarted.
            tracks[0].enqueue(dingSignal);
            if (args.length == 2) {
                if ((args[1] != null) && new String(args[1]).equals("asrstart")) {
                    asrStarted = true;
                    tracks[0].enqueue(args[0]);
                }
            }
            tracks[0].enqueue(emptySignal);
        } else if (type.equals("shutup")) {
            // An empty session id flushes all of track 1 and acks with an empty string. Otherwise
            // the decimal id goes to shutUp, and the ack echoes the original bytes.
            if (args[0].length == 0) {
                tracks[1].stopQueue();
                tracks[1].enqueue(stopSignal);
                connection.publish("shutup-ack",
                        new String[]{""});
            } else {
                long sessionId = Long.parseLong(new String(args[0]));
                tracks[1].shutUp(sessionId);
                connection.publish("shutup-ack",
                        new byte[][]{args[0]});
            }
        } else if (type.equals(currentPath)) {
            // Data on the subscribed playback path goes to track 0 as it arrives.
            tracks[0].enqueue(args[0]);
        } else if (type.equals("music.listen.songs.stopmusic")) {
            playOrStopMusic(false);
        } else if (type.equals("music.listen.songs.playmusic")) {
            playOrStopMusic(true);
        } else if ("phone.bluetooth.state".equals(type)) {
            AILog.debugText("PlayerNode", "phone.bluetooth.state changed");
            if (args != null) {
                // When Bluetooth disconnects during a call, idle is published for the incoming
                // call if it is off hook. Otherwise it is published for an outgoing call in any
                // non-idle state, so at most one of the two is published.
                if ("disconnected".equals(new String(args[0]))) {
                    if ("offhook".equals(incomingState)) {
                        if (connection != null) {
                            connection.publish("phone.incomingcall.state", new String[]{"idle"});
                        }
                    } else if (!"idle".equals(outgoingState)) {
                        if (connection != null) {
                            connection.publish("phone.outgoingcall.state", new String[]{"idle"});
                        }
                    }
                }
            }
        } else if(type.equals("sdk.audio.focus.enable")) {
            // Only the value false has an effect. Nothing in this class sets focusEnabled back to
            // true, so once disabled, focus goes through bus topics for the rest of this
            // instance's life.
            if (new String(args[0]).equals("false")) {
                focusEnabled = false;
            }
        }
    }

    @Override
    public Response request(String type, byte[]... args) {
        AnrTestManager.getInstance().blockIfAnr(getName(), type);
        AILog.dumpBytes(nodeName, type, args);
        if (type.equals("/player/start")) {
            // A new start replaces the previous path subscription, so at most one playback path is
            // subscribed at a time.
            if (currentPath != null) {
                connection.unsubscribe(new String[]{currentPath});
            }
            currentPath = new String(args[0]);
            playState = "busy";
            connection.subscribe(
                    new String[]{currentPath});
            return null;
        }

        if (type.equals("/player/wechat/recording/mute")) {
            // Any value other than true clears the mute. The change shows at the next
            // updateAudioState, which treats a muted recording like being awake when choosing
            // focus.
            if (new String(args[0]).equals("true")) {
                recordingMuted = true;
            } else {
                recordingMuted = false;
            }
            return null;
        }
        if (type.equals("/player/stop")) {
            playState = "idle";
            asrStarted = false;
            recordingMuted = false;
            if (currentPath != null) {
                connection.unsubscribe(
                        new String[]{currentPath});
                currentPath = null;
            }

            // ACC counts as on unless the state request returns non-empty data other than on, case
            // ignored, and it also stays on with no connection. Example: data off stops all three
            // tracks, while on or no answer stops only track 0.
            boolean accIsOn = true;

            if (connection != null) {
                String resultString = "on";
                /*同步获取config 的值*/
                Response response = connection.requestWithArgs("/keys/acc/state", new String[]{"get"});
                if (response != null) {
                    if (response.data != null && response.data.length != 0) {
                        resultString = new String(response.data);
                        AILog.errorText(nodeName, "get accState<<<>>>>>" + resultString);
                    }
                }
                accIsOn = resultString.equalsIgnoreCase("on");
            }

            if (accIsOn) {
                AILog.errorText(nodeName, "accState<<<>>>>>ACC_ON");
                tracks[0].stopQueue();//停掉
                tracks[0].enqueue(stopSignal);
            } else {
                for (PcmPlayer track : tracks) {
                    AILog.errorText(nodeName, "accState<<<>>>>>ACC_OFF");
                    track.stopQueue();
                    track.enqueue(stopSignal);//STOP
                }
            }
        } else {
            // Every unhandled request type gets a not-implemented response, while handled ones
            // return null.
            return new Response(null, "not implement");
        }
        return null;
    }

    @Override
    public void onJoin() {
        String[] idleState = {"idle"};
        connection.publish("player.state", idleState);

        String[] topics = {"aios.state",
                "phone.incomingcall.state",
                "phone.outgoingcall.state",
                "tts.speak.pcm",
                "tips.asrstart",
                "shutup",
                "music.listen.songs.stopmusic",
                "music.listen.songs.playmusic",
                "phone.bluetooth.state"};
        connection.subscribe(topics);

        String[] argsFocusEnable = {"sdk.audio.focus.enable"};
        connection.subscribe(argsFocusEnable);
        super.onJoin();

        // The receiver is registered only once per instance. onDestroy unregisters it and clears
        // the field, so a later join can register it again.
        if (receiver == null) {
            receiver = new AudioStreamReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction("aios.intent.action.AUDIO_STREAM");
            AIOSApplication.getContext().registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Tracks are released first, then focus is given up and audio is unmuted. NodeThread has
        // closed the connection by now, so the topics go out only while one is left.
        for (int i = 0; i < trackCount; i++) {
            tracks[i].release();
        }

        if(focusEnabled) {
            focusController.abandonFocus(0);
        } else if (connection != null) {
            connection.publish("sdk.audio.abandon.focus");
        }

        if (connection != null) connection.publish("sdk.audio.unmute");
        super.onDestroy();

        if (receiver != null) {
            AIOSApplication.getContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
