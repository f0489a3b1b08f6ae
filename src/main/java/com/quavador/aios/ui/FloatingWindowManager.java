package com.quavador.aios.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

import com.quavador.aios.DaemonService;
import com.quavador.log.AILog;

/**
 * A process-wide singleton that shows a TrafficMapView as a floating window and feeds it
 * TrafficInfo. On the first show, or the first show after hide, setup builds the window parameters
 * and a new view from DaemonService.getInstance(), then adds the view. Later calls to show only
 * redraw the view. hide removes the view and clears the showing flag, so the next show creates a
 * new one.
 */
public class FloatingWindowManager {
    private static FloatingWindowManager instance = null;

    private WindowManager              windowManager;
    private WindowManager.LayoutParams layoutParams;
    private TrafficMapView trafficView;
    private boolean                    showing   = false;

    /**
     * Synchronized lazy creation, so concurrent first callers get the same instance.
     */
    public static synchronized FloatingWindowManager getInstance() {
        if (instance == null) {
            instance = new FloatingWindowManager();
        }
        return instance;
    }

    private FloatingWindowManager() {

    }


    public void setup(int x, int y, int width, int height) {

        layoutParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) DaemonService.getInstance().getSystemService(Context.WINDOW_SERVICE);
        Log.i("DWindowManage", "mWindowManager--->" + windowManager);
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

        layoutParams.format = PixelFormat.RGBA_8888;
        // FLAG_NOT_FOCUSABLE keeps key input going to the windows behind this one.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);

        layoutParams.x = x;
        layoutParams.y = y;

        // With TOP|START gravity, x and y are offsets from the top-left corner of the display.
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.width = width;
        layoutParams.height = height;

        trafficView = new TrafficMapView(DaemonService.getInstance());


    }

    public boolean show(TrafficInfo info, int x, int y, int width, int height) {
        AILog.errorText("DWindowManage", x + "路况画出来的showui xy  " + y + width + "......" + height);

        // While already showing, the x, y, width and height passed here are ignored; only the
        // traffic content is updated.
        if (!showing) {
            setup(x, y, width, height);
            windowManager.addView(trafficView, layoutParams);
            showing = true;
        }
        trafficView.showTraffic(info);

        return showing;
    }

    public void hide() {


        // The guard keeps removeView from being called for a view that is not attached.
        if (this.showing) {
            windowManager.removeView(this.trafficView);
            showing = false;

        }
    }


}
