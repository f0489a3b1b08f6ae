/*
 * Checkbox handler for the cluster row. It stores the new state in the row's item and sends "set"
 * with "enable" or "disable" to /keys/switch/poicluster over the DaemonNode bus connection.
 */
package com.quavador.aios;

import com.quavador.aios.nodes.DaemonNode;

class PoiClusterCheckListener implements android.widget.CompoundButton.OnCheckedChangeListener {
    final int position;
    final ModuleListAdapter adapter;
    PoiClusterCheckListener(ModuleListAdapter adapter,int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @java.lang.Override
    public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
        // The item is updated before the connection check, so the row keeps its state even when
        // nothing is sent.
        this.adapter.items.get(this.position).enabled = isChecked;
        BusClient connection = DaemonNode.getInstance().getConnection();
        if (connection == null) return;
        if (isChecked) {
            connection.requestWithArgs("/keys/switch/poicluster", new String[]{"set", "enable"});
        } else {
            connection.requestWithArgs("/keys/switch/poicluster", new String[]{"set", "disable"});
        }
    }
}
