/*
 * Seek bar handler for the volume row. On release it saves the level in
 * KeysConfigActivity.volumeLevel and sends it to /keys/tts/volume over the bus. Intermediate
 * progress is ignored.
 */
package com.quavador.aios;

import com.quavador.aios.nodes.DaemonNode;

class VolumeSeekListener implements android.widget.SeekBar.OnSeekBarChangeListener {
    final ModuleListAdapter adapter;

    VolumeSeekListener(ModuleListAdapter adapter) {
        this.adapter = adapter;
    }

    @java.lang.Override
    public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
        BusClient connection = DaemonNode.getInstance().getConnection();
        // The level is saved before the connection check, so the row shows it when it is rebuilt,
        // even if nothing was sent.
        KeysConfigActivity.volumeLevel = seekBar.getProgress();
        if (connection == null) return;
        connection.requestWithArgs("/keys/tts/volume", new String[]{"set",String.valueOf(seekBar.getProgress())});
    }

    @java.lang.Override
    public void onStartTrackingTouch(android.widget.SeekBar seekBar) {}

    @java.lang.Override
    public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {}
}
