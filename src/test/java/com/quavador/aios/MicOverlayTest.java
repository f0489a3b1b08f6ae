/*
 * Drives the floating mic overlay of DaemonService. Bus events change its volume bar and its text
 * panel. Touch gestures sent to the overlay view either tap (publishing ui.mic.click), drag the
 * window or, after a long hold, broadcast a reboot. gesture builds each sequence from down, move
 * and up events and runs the host between the last move and the lift.
 */
package com.quavador.aios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.quavador.aios.storage.PrefUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(AiosTestRunner.class)
public class MicOverlayTest {

    private DaemonService service;

    @After
    public void shutdown() {
        AiosHost.shutdown();
    }

    private AiosHost.Probe boot() {
        // The mic view preference is set before boot, so the service creates the overlay that the
        // tests touch.
        PrefUtil.putBoolean(RuntimeEnvironment.getApplication(), "is_show_mic_view", true);
        AiosHost.Probe probe = AiosHost.boot("ui.mic.click");
        service = DaemonService.getInstance();
        return probe;
    }

    /** Presses at the first point, moves through the others and lifts at the last, after holding for the time. */
    private void gesture(long holdMillis, int... xy) {
        service.micView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        // Pairs after the first become moves; the last pair is used again for the lift, so a
        // single pair is a press and lift at one spot.
        for (int i = 2; i < xy.length; i += 2) {
            service.micView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        // The hold time passes between the last move and the lift.
        AiosHost.runFor(holdMillis);
        int n = xy.length;
        service.micView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, xy[n - 2], xy[n - 1], 0));
    }

    @Test
    public void micOverlayShowsVolumeAndTextAndTakesTapDragAndLongPress() {
        AiosHost.Probe probe = boot();
        BusClient bus = probe.getConnection();
        final View bar = service.micView.findViewById(R.id.iv_task_light_volume);
        final TextView detail = service.micPanel.findViewById(R.id.detail);
        bus.publish("vad.volume", "50");
        // A volume of 50 sets the bar's height to 35.
        assertTrue(AiosHost.runUntil(() -> bar.getLayoutParams().height == 35, 5000));
        // Spaces are removed from the shown text; a final flag of 0 shows the panel, and 1 hides
        // it.
        bus.publish("context.input.text", "hello world", "0");
        assertTrue(AiosHost.runUntil(() -> "helloworld".contentEquals(detail.getText())
                && service.micPanel.getVisibility() == View.VISIBLE, 5000));
        bus.publish("context.input.text", "bye", "1");
        assertTrue(AiosHost.runUntil(() -> service.micPanel.getVisibility() == View.INVISIBLE, 5000));

        gesture(0, 10, 10);
        assertNotNull(probe.next("ui.mic.click", 5000));
        // A drag of 200 along both axes leaves the window at x 200, y 300.
        gesture(0, 100, 200, 300, 400);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) service.micView.getLayoutParams();
        assertEquals(200, params.x);
        assertEquals(300, params.y);
        // Holding for 4100 ms makes a reboot the last broadcast sent.
        gesture(4100, 10, 10);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("aios.intent.action.REBOOT", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void onlyAStillShortPressIsATap() {
        AiosHost.Probe probe = boot();
        // A move of 50 along both axes, a move of 5 along one, and a 700 ms hold are none of them
        // taps; the 500 ms wait returns null because no click came.
        gesture(0, 300, 400, 250, 350);
        gesture(0, 300, 400, 300, 405);
        gesture(700, 300, 400);
        assertNull(probe.next("ui.mic.click", 500));
        // A move of 4 along both axes still counts as a tap, and none of these holds lasted long
        // enough to broadcast a reboot.
        gesture(0, 300, 400, 296, 396);
        assertNotNull(probe.next("ui.mic.click", 5000));
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertNotEquals("aios.intent.action.REBOOT", sent.getAction());
        }
    }
}
