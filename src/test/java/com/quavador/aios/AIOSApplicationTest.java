/*
 * Walks the app's notices in one sequence: the SD-card dialogs by id, then the notice shown when
 * the auto-started bus can't be reached, with both its buttons, then a formatted toast. Every
 * dialog check idles the main looper first, so work the app posted to it has run before the latest
 * dialog is read.
 */
package com.quavador.aios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(AiosTestRunner.class)
public class AIOSApplicationTest {

    private final AIOSApplication app = (AIOSApplication) RuntimeEnvironment.getApplication();

    private static AlertDialog shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void showsSdCardDialogsTheBusNoticeAndToasts() {
        // The index is the id given to showSdCardDialog, so id 2 must show sdcard_not_detected.
        int[] messages = {R.string.sdcard_no_memory, R.string.sdcard_formatting, R.string.sdcard_not_detected,
                R.string.sdcard_removed, R.string.sdcard_mounting};
        AlertDialog previous = null;
        for (int id = 0; id < messages.length; id++) {
            app.showSdCardDialog(id);
            AlertDialog dialog = shown();
            assertEquals(app.getString(messages[id]), shadowOf(dialog).getMessage().toString());
            assertTrue(dialog.isShowing());
            // Each new id must close the dialog before it, so at most one shows at a time.
            assertTrue(previous == null || !previous.isShowing());
            previous = dialog;
        }
        // Id 5 maps to none of the five messages: no new dialog comes, and the id 4 dialog stays
        // up.
        app.showSdCardDialog(5);
        assertEquals(previous, shown());
        assertTrue(previous.isShowing());
        previous.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(previous.isShowing());

        // the auto-start path against a bus that can't be reached: the notice shows after some 20 s
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("is_use_remote_bus_server", true)
                .putString("remote_bus_server", "localhost:1").commit();
        AiosHost.startDaemonService();
        assertTrue(AiosHost.runUntil(() -> AiosHost.logged("aios reboot - Bootloader started"), 10000));
        // Moves the looper clock 20 s forward, so the delayed start runs at once in real time.
        AiosHost.skip(20000);
        final AlertDialog sdCard = previous;
        // The first dialog that replaces the SD-card one is taken as the bus notice.
        assertTrue(AiosHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != sdCard, 40000));
        // The boot's nodes are stopped through Bootloader's static array before the notice is
        // checked.
        for (NodeThread node : (NodeThread[]) ReflectionHelpers.getStaticField(Bootloader.class, "nodes")) {
            node.stop();
        }
        AlertDialog notice = shown();
        assertEquals(app.getString(R.string.loading_alert_content), shadowOf(notice).getMessage().toString());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(notice.isShowing());
        // The positive button must have started SettingActivity in a new task, as it runs from the
        // application context.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        app.showRebootNotice();
        notice = shown();
        notice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(notice.isShowing());
        // The reboot notice's neutral button only closes it and starts no activity.
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        app.showFormattedToast(R.string.use_remote_bus_service, "10.0.0.2:50001");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Using the remote bus server 10.0.0.2:50001", ShadowToast.getTextOfLatestToast());
    }
}
