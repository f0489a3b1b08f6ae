/*
 * Checks that the keys settings screen reads its values from the bus and writes each change back.
 * The test seeds module, switch and volume keys through a probe connection, builds the activity
 * with Robolectric, then clicks rows or moves the seek bar and reads the resulting key events from
 * the probe. The assertions fix the row layout: 17 rows, with stock at 1, poicluster at 14, wakeup
 * at 15 and volume at 16.
 */
package com.quavador.aios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AiosTestRunner.class)
public class KeysConfigActivityTest {

    @After
    public void shutdown() {
        AiosHost.shutdown();
    }

    @Test
    public void rowsSendModulesSwitchesAndVolume() throws Exception {
        AiosHost.Probe probe = AiosHost.boot("keys.modules.include", "keys.switch.poicluster", "keys.switch.wakeup",
                "keys.tts.volume");
        JSONObject modules = new JSONObject();
        // The names come from the activity's own modules field, so the map covers every module the
        // screen lists; all start enabled except stock.
        for (String name : new KeysConfigActivity().modules) {
            modules.put(name, !name.equals("stock"));
        }
        BusClient bus = probe.getConnection();
        bus.requestWithArgs("/keys/modules/include", "set", modules.toString());
        bus.requestWithArgs("/keys/switch/poicluster", "set", "disable");
        bus.requestWithArgs("/keys/tts/volume", "set", "70");
        // Waits for the volume event, the last of the three sets, before the activity is built and
        // reads the keys.
        probe.next("keys.tts.volume", 5000);

        KeysConfigActivity activity = Robolectric.buildActivity(KeysConfigActivity.class).setup().get();
        assertTrue("opened from outside", activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).exported);
        ListView list = activity.listView;
        assertEquals(17, list.getAdapter().getCount());
        // stock (row 1) on: every module row goes to /keys/modules/include, the other rows don't
        row(list, 1, R.id.settings_item_module_check).performClick();
        modules.put("stock", true);
        assertEquals(modules.toString(), probe.next("keys.modules.include", 5000)[1]);
        // Each click flips what the switch holds: poicluster was set to disable, so its click
        // sends enable; wakeup was never set here, and its click sends disable.
        row(list, 14, R.id.settings_item_module_check).performClick();
        assertEquals("enable", probe.next("keys.switch.poicluster", 5000)[1]);
        row(list, 15, R.id.settings_item_module_check).performClick();
        assertEquals("disable", probe.next("keys.switch.wakeup", 5000)[1]);

        View volume = list.getAdapter().getView(16, null, list);
        assertEquals("volume(70)", ((TextView) volume.findViewById(R.id.settings_item_module_name)).getText());
        // The volume row hides its check box and shows the stored value in its label; the value is
        // sent only when the touch on the seek bar ends, so the listener is called directly after
        // setProgress.
        assertEquals(View.GONE, volume.findViewById(R.id.settings_item_module_check).getVisibility());
        SeekBar seekBar = volume.findViewById(R.id.settings_item_module_seekbar);
        seekBar.setProgress(30);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals("30", probe.next("keys.tts.volume", 5000)[1]);
    }

    /**
     * Builds a fresh row view for the position on each call, with no recycled view, and returns
     * its child with the given id.
     */
    private static View row(ListView list, int position, int id) {
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }
}
