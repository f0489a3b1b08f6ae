/*
 * Touch handler for the floating mic icon of DaemonService. A press records the finger and window
 * positions. A drag moves the icon window and its menu panel together when the movable preference
 * allows it. The release is sorted by press time and distance into a mic click published on the
 * bus, a reboot broadcast, or nothing.
 */
package com.quavador.aios;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.quavador.aios.nodes.DaemonNode;
import com.quavador.aios.storage.DeviceUtil;
import com.quavador.log.AILog;

class DaemonTouchListener implements View.OnTouchListener {
    final DaemonService service;
    final WindowManager.LayoutParams windowParams;
    final WindowManager.LayoutParams menuParams;
    final DaemonNode node;
    /**
     * Time of ACTION_DOWN in ms, used to measure the press length on release.
     */
    long downTime;
    /**
     * Window position at press; each drag adds the finger offset to it, so repeated moves don't
     * accumulate drift.
     */
    int initX;
    int initY;
    /**
     * Raw screen position of the finger at press.
     */
    int downX;
    int downY;

    DaemonTouchListener(DaemonService service, WindowManager.LayoutParams windowParams,
            WindowManager.LayoutParams menuParams, DaemonNode node) {
        this.service = service;
        this.windowParams = windowParams;
        this.menuParams = menuParams;
        this.node = node;
    }

    @java.lang.Override
    public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
        long pressTime;
        int dx, dy;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = (int) event.getRawX();
                downY = (int) event.getRawY();
                downTime = System.currentTimeMillis();
                initX = windowParams.x;
                initY = windowParams.y;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Offset from the press point, not from the last move event.
                dx = (int) event.getRawX() - downX;
                dy = (int) event.getRawY() - downY;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.service.getApplicationContext());
                // The icon is movable by default when the preference was never saved.
                if (prefs.getBoolean("is_daemon_icon_movable", true)) {
                    DeviceUtil.getScreenSize(AIOSApplication.getContext());
                    windowParams.x = initX + dx;
                    windowParams.y = initY + dy;
                    // Example: a drag to (-20, 40) places the icon at (0, 100).
                    if (windowParams.x < 0) windowParams.x = 0;
                    if (windowParams.y < 100) windowParams.y = 100;
                    this.service.windowManager.updateViewLayout(this.service.micView, windowParams);
                    // The menu panel stays 100 px to the right of and 50 px above the icon; an
                    // icon at (30, 200) puts it at (130, 150).
                    menuParams.x = windowParams.x + 100;
                    menuParams.y = windowParams.y - 50;
                    this.service.windowManager.updateViewLayout(this.service.micPanel, menuParams);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                // Example: 300 ms with dx 2 and dy 1 is a tap. 4,500 ms with the same offsets
                // requests a reboot. 1,000 ms, or a move of 5 px on either axis, does nothing.
                pressTime = (System.currentTimeMillis() - downTime);
                dx = (int) event.getRawX() - downX;
                dy = (int) event.getRawY() - downY;
                AILog.debugText("DaemonService", "MotionEvent.ACTION_UP:" + pressTime + ":" + dx + ":" + dy);

                // short tap -> mic click, long press without moving -> reboot request
                if (pressTime < 500 && Math.abs(dx) < 5 && Math.abs(dy) < 5) {
                    // With no bus connection the click is dropped.
                    if (this.node.getConnection() != null) {
                        this.node.getConnection().publish("ui.mic.click");
                    }
                } else if (pressTime > 4000 && Math.abs(dx) < 5 && Math.abs(dy) < 5) {
                    Intent intent;
                    intent = new Intent("aios.intent.action.REBOOT");
                    // setFlags replaces all flags with this one, so the broadcast also reaches
                    // receivers in stopped packages.
                    intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    AIOSApplication.getContext().sendBroadcast(intent);
                }
                break;
            }
            default: {
                break;
            }
        }
        // Consuming ACTION_DOWN keeps the later move and up events of the gesture coming to this
        // listener.
        return true;
    }
}
