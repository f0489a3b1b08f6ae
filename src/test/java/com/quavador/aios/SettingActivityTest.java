/*
 * Drives the settings screen under Robolectric by writing the default shared preferences directly
 * and checking how the activity reacts. The checks cover preference summaries, toasts, the reboot
 * dialog, the folder chooser, and values it clears, rewrites or stores. Each test builds its own
 * activity, and one test also boots the AiosHost bus so that a log level change can be seen being
 * published. The preferences object is the same one the activity reads, and AiosHost is shut down
 * after every test so that booted state does not carry into the next one.
 */
package com.quavador.aios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.quavador.aios.ui.FileBrowserDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(AiosTestRunner.class)
public class SettingActivityTest {

    /**
     * Every write below uses commit rather than apply, so the stored value is in place when the
     * next assertion runs.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void shutdown() {
        AiosHost.shutdown();
    }

    @Test
    public void settingsSendTheLogLevelAndStoreTheLogFolder() {
        // The probe is given its topic before any preference changes, so the later log level
        // publish is not missed.
        AiosHost.Probe probe = AiosHost.boot("keys.aios.log.level");
        // These values are set before the activity is built, so the summaries checked next show
        // them.
        prefs.edit().putString("ro_aios_app_key", "key-1").putString("log_level", "4")
                .putString("log_cache_folder", "/data/logs/").commit();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("1.0", activity.findPreference("version").getSummary());
        assertEquals("key-1", activity.findPreference("appkey").getSummary());
        assertEquals("4", activity.findPreference("log_level").getSummary());

        // 1, the default: the key store outlives this test (KeysPreferences keeps the level for later boots)
        prefs.edit().putString("log_level", "1").commit();
        // Waits up to 5000 ms for the publish; element 1 of the returned message is the level,
        // here "1".
        assertEquals("1", probe.next("keys.aios.log.level", 5000)[1]);
        assertEquals(activity.getString(R.string.tips_reboot_log_level),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // the chooser opens at the stored folder; Up cuts its trailing slash and last name
        prefs.edit().putBoolean("is_store_log", true).commit();
        // Turning on is_store_log is what opens the folder chooser, so the latest dialog is
        // expected to be that chooser.
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser instanceof FileBrowserDialog);
        chooser.findViewById(R.id.upbutton).performClick();
        chooser.findViewById(R.id.confirmbutton).performClick();
        // Traced: "/data/logs/" loses its trailing slash to give "/data/logs", then loses its last
        // name to give "/data", which confirm stores.
        assertEquals("/data", prefs.getString("log_cache_folder", null));
    }

    @Test
    public void refusesBadLogLevelsAndKeysAndRebootsOnServerChanges() throws Exception {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The manifest must leave the activity exported; the assertion message says why.
        assertTrue("opened from outside", activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).exported);
        // Zero, six, a two-digit number and a letter all lie outside 1 to 5, and each must be
        // cleared back to "" with the same toast.
        for (String level : new String[] {"0", "6", "12", "a"}) {
            prefs.edit().putString("log_level", level).commit();
            assertEquals("", prefs.getString("log_level", null));
            assertEquals("the log level can only be 1/2/3/4/5", ShadowToast.getTextOfLatestToast());
        }
        // a valid level with no bus connection still offers the reboot
        prefs.edit().putString("log_level", "3").commit();
        assertEquals(activity.getString(R.string.tips_reboot_log_level),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        for (String key : new String[] {"abcd-1234-ef56", "abcd-1234-ef56-789g", "abcd1234-ef56-7890-abcd"}) {
            prefs.edit().putString("ro_aios_activation_key", key).commit();
            // The key is the assertion message, so a failure names which malformed key slipped
            // through.
            assertEquals(key, "invalid format, should be xxxx-xxxx-xxxx-xxxx", ShadowToast.getTextOfLatestToast());
        }
        // Spaces are dropped and letters lowered: "AB12 CD34-ef56-7890-abcd" is stored as
        // "ab12cd34-ef56-7890-abcd".
        prefs.edit().putString("ro_aios_activation_key", "AB12 CD34-ef56-7890-abcd").commit();
        assertEquals("ab12cd34-ef56-7890-abcd", prefs.getString("ro_aios_activation_key", null));
        prefs.edit().putString("ro_aios_activation_key", "AB12-CD34-EF56-7890").commit();
        assertEquals("ab12-cd34-ef56-7890", prefs.getString("ro_aios_activation_key", null));
        assertEquals("ok, reboot aios now", ShadowToast.getTextOfLatestToast());
        // the next boot's engine config carries the stored key (the reboot itself is held back)
        AIOSApplication.setForegroundState(true);
        DaemonService service = AiosHost.startDaemonService();
        assertTrue(AiosHost.runUntil(() -> service.label != null, 10000));
        assertTrue(service.label, service.label.contains("activationKey=\"ab12-cd34-ef56-7890\""));

        // the default bus address switched on needs no reboot; another address, switching off or a cloud server does
        ShadowToast.reset();
        // The toast count starts from the reset just above, so each of the three later changes
        // must add exactly one toast.
        prefs.edit().putBoolean("is_use_remote_bus_server", true).commit();
        assertEquals(0, ShadowToast.shownToastCount());
        prefs.edit().putString("remote_bus_server", "10.0.0.2:50001").commit();
        prefs.edit().putBoolean("is_use_remote_bus_server", false).commit();
        prefs.edit().putString("ro_cloud_server", "http://10.0.0.3").commit();
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void folderChooserGoesUpAndHome() {
        // The external storage root is where Home and an empty start folder lead, so storage is
        // marked mounted before that root is read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String root = Environment.getExternalStorageDirectory().toString();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Each case is a start folder, a button id name and the folder expected to be stored: "/"
        // stays "/" on Up, a trailing slash is cut before the last name, and Home or an empty
        // start both give the storage root.
        String[][] cases = {{"/", "upbutton", "/"}, {"/a/b/c", "upbutton", "/a/b"}, {"/a/b/", "upbutton", "/a"},
                {"/a/b", "homebutton", root}, {"", "confirmbutton", root}};
        for (String[] c : cases) {
            FileBrowserDialog dialog = new FileBrowserDialog(activity, 1, new String[] {"dst"}, c[0]);
            dialog.show();
            // The button id is looked up by its resource name, so each case can press a different
            // button.
            dialog.findViewById(activity.getResources().getIdentifier(c[1], "id", activity.getPackageName())).performClick();
            // Lets work posted by the button click finish before confirm reads the folder.
            shadowOf(Looper.getMainLooper()).idle();
            dialog.findViewById(R.id.confirmbutton).performClick();
            assertEquals(c[0], c[2], prefs.getString("log_cache_folder", null));
            // Confirm also closes the dialog.
            assertFalse(dialog.isShowing());
        }
    }
}
