/*
 * Long-running service that, in onCreate, goes foreground on Android O and later, registers a
 * receiver for the introduction-end broadcast, starts the push message node, optionally adds a
 * floating mic overlay, and launches the bootloader on its own thread. The static instance is set
 * in onCreate and cleared in onDestroy. Preferences decide whether the overlay is shown and
 * whether a remote bus address replaces the default; that choice also changes the binary name
 * handed to the bootloader. onDestroy undoes the setup and times Bootloader.shutdown.
 */
package com.quavador.aios;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.quavador.aios.nodes.DaemonNode;
import com.quavador.aios.nodes.PushMessageNode;
import com.quavador.aios.storage.AssetsUtil;
import com.quavador.aios.storage.PrefUtil;
import com.quavador.aios.widgets.MicView;
import com.quavador.log.AILog;

public class DaemonService extends Service {

    DaemonReceiver receiver;
    LinearLayout micPanel;
    WindowManager windowManager;
    private static DaemonService instance;
    MicView micView;
    String label;
    Handler handler;
    String binaryName = "aios.bin";

    /**
     * Shared template for both overlay windows: system-level window type, top-left anchoring at y
     * 50, landscape orientation. Callers override the position afterwards.
     */
    private WindowManager.LayoutParams buildLayoutParams(int width, int height) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        lp.format = PixelFormat.RGBA_8888;
        lp.flags = 327976;
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        lp.x = 0;
        lp.y = 50;
        lp.width = width;
        lp.height = height;
        lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        return lp;
    }

    /**
     * Null before onCreate and after onDestroy.
     */
    public static DaemonService getInstance() {
        return instance;
    }

    private void initMicViews() {
        DaemonNode node = DaemonNode.getInstance();

        windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        micView = (MicView) LayoutInflater.from(this).inflate(R.layout.micview, null);

        WindowManager.LayoutParams micViewParams = buildLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams panelParams = buildLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // x stays at 0, so the mic view sits at (0, 100) and the panel at (100, 50), to the right
        // of the mic view and 50 pixels above it.
        micViewParams.y = 100;
        panelParams.x = micViewParams.x + 100;
        panelParams.y = micViewParams.y - 50;

        micPanel = (LinearLayout) LayoutInflater.from(DaemonService.this).inflate(
                R.layout.mic_indicator, null);
        // The panel starts hidden even though it is attached to the window below.
        micPanel.setVisibility(View.INVISIBLE);

        windowManager.addView(micView, micViewParams);
        windowManager.addView(micPanel, panelParams);
        // UNSPECIFIED specs let the mic view measure to its unconstrained natural size.
        micView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // The listener gets both live parameter objects and the daemon node.
        micView.setOnTouchListener(new DaemonTouchListener(this, micViewParams, panelParams, node));

        node.setViews(micView, micPanel);
    }

    /**
     * Reuses an existing receiver instance and registers it for the introduction-end action only.
     */
    public void registerIntroReceiver() {
        if (receiver == null) {
        	receiver = new DaemonReceiver(this);
        }
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("aios.intent.action.introduce_end");
    	registerReceiver(receiver, filter);
    }

    /**
     * Clearing the field makes a second call do nothing.
     */
    public void unregisterIntroReceiver() {
    	if (null != receiver) {
    		unregisterReceiver(receiver);
    		receiver = null;
    	}
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        AILog.debugText("DaemonService", "aios reboot - onCreate");
        super.onCreate();

        // Notification id 1081 is the same one cancelled in onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder = new Notification.Builder(this);
            builder.setSmallIcon(R.drawable.quavador_small);
            builder.setContentTitle("AIOS");
            builder.setContentText("AIOS is runing...");
            startForeground(1081, builder.build());
        }

        instance = this;
        handler = new Handler();

        // Only the exact, untrimmed string "true" enables auto start; when the property is absent,
        // the default is "true".
        boolean autoStart = AssetsUtil.loadProperty("ro_first_boot_auto_start", "true").equals("true");
        boolean introduceEnd = PrefUtil.getBoolean(this,
                "yunos_introduce_end", false);
        AILog.errorText("DaemonService", "autoStart: " + autoStart + ", introducePlayed: " + introduceEnd);
        // Registered before the bootloader thread starts, so introduction-end broadcasts from this
        // point on reach the receiver.
        registerIntroReceiver();

        new Thread(new NodeShutdownRunnable(this)).start();
        PushMessageNode node = PushMessageNode.getInstance();
        node.start();
        if(PrefUtil.getBoolean(AIOSApplication.getContext(), "is_show_mic_view", false)){
            initMicViews();
        }

        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(this.getApplicationContext());
        // 使用远程总线服务
        if (sharedPrefs.getBoolean("is_use_remote_bus_server", false)) {
            String server = sharedPrefs.getString("remote_bus_server",
                    BusClient.defaultAddress);
            // Only a server that differs from the current default triggers the switch. The static
            // default address is overwritten, a toast names the server, and binaryName becomes
            // null, so BootloaderRunnable gets null instead of "aios.bin".
            if (!TextUtils.equals(server, BusClient.defaultAddress)) {
                BusClient.defaultAddress = server;
                AIOSApplication.getInstance().showFormattedToast(R.string.use_remote_bus_service, server);
                binaryName = null;
            }
        }

        new Thread(new BootloaderRunnable(this, autoStart, introduceEnd, binaryName), "bootloader").start();

        AILog.infoText("DaemonService", "aios reboot - onCreated");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(1081);
            }
        }
        instance = null;
        // Passing true also removes the notification.
        stopForeground(true);
        unregisterIntroReceiver();
        AILog.debugText("DaemonService", "aios reboot - onDestroy");
        AILog.infoText("DaemonService", "aios reboot - Bootloader.stop()");
        long start = System.currentTimeMillis();
        // Runs synchronously in onDestroy on the main thread; a run longer than 5000 ms is
        // reported through wtfText.
        Bootloader.shutdown();
        long cost = System.currentTimeMillis() - start;
        AILog.infoText("DaemonService", "aios reboot - Bootloader stopped. COST:====[["
                + cost + "ms]]====");
        if(cost > 5000){
        	AILog.wtfText("aios", "AIOS Bootloader.stop() cost more than 3000ms !!!");
        }
        
        // Each view is checked for null since it exists only if initMicViews ran.
        if (micView != null) windowManager.removeView(micView);
        if (micPanel != null) windowManager.removeView(micPanel);
        AILog.infoText("DaemonService", "aios reboot - onDestroyed");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        AILog.infoText("DaemonService", "aios lowmemory");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AILog.debugText("DaemonService", "aios reboot - onStartCommand");
        // Asks the system to recreate the service after it is killed and to redeliver the last
        // start intent.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        AILog.infoText("DaemonService", "aios tirm memory");
    }

    /**
     * Static nested class, so it holds an explicit service reference instead of an implicit outer
     * one.
     */
    public static class DaemonReceiver extends BroadcastReceiver {
        final DaemonService service;

        public DaemonReceiver(DaemonService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            AILog.errorText("DaemonService", "onReceive: "
                    + intent.getAction());
            // Any broadcast first drops every pending callback and message on the service handler.
            if (null != service.handler) {
                service.handler.removeCallbacksAndMessages(null);
            }
            AILog.errorText("DaemonService", "start aios by receiver: " + intent.getAction());
            // Only the introduction-end action saves the flag, starts StartAiosThread and
            // unregisters this receiver, so it fires once per registration.
            if ("aios.intent.action.introduce_end".equals(intent.getAction())){
                PrefUtil.putBoolean(context, "yunos_introduce_end", true);
                new StartAiosThread(this).start();
                service.unregisterIntroReceiver();
                service.receiver = null;
            }
        }
    }
}
