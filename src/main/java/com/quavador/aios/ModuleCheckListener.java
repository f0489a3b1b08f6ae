/*
 * Checkbox handler for the module rows of ModuleListAdapter. It stores the new state in the row's
 * item. It then sends the on/off state of every module row as one JSON object to
 * /keys/modules/include over the DaemonNode bus connection.
 */
package com.quavador.aios;

import com.quavador.aios.nodes.DaemonNode;

import org.json.JSONException;
import org.json.JSONObject;

class ModuleCheckListener implements android.widget.CompoundButton.OnCheckedChangeListener {
    final int position;
    final ModuleListAdapter adapter;
    final String name;
    ModuleCheckListener(ModuleListAdapter adapter,int position,String name) {
        this.adapter = adapter;
        this.position = position;
        this.name = name;
    }

    @java.lang.Override
    public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
        // The item is updated before the connection check, so the row keeps its state even when
        // nothing is sent.
        this.adapter.items.get(this.position).enabled = isChecked;
        BusClient connection = DaemonNode.getInstance().getConnection();
        if (connection == null) return;
        try{
            JSONObject config;
            config = new JSONObject();
            // The whole map is rebuilt on each change. Example: with rows volume, asr=true and
            // tts=false, unchecking asr sends {"asr":false,"tts":false}.
            for (int i=0; i<adapter.items.size(); i++) {
                // Only module rows go into the map; volume, cluster and wakeup have their own keys.
                if (!adapter.items.get(i).name.equals("volume")
                        && !adapter.items.get(i).name.equals("cluster")
                        && !adapter.items.get(i).name.equals("wakeup")) {
                    if (i == position) {
                        config.put(adapter.items.get(i).name, isChecked);
                    } else {
                        config.put(adapter.items.get(i).name, adapter.items.get(i).enabled);
                    }
                }
            }
            // The first argument is the "set" verb, and the second is the JSON text of the map.
            connection.requestWithArgs("/keys/modules/include",new String[]{"set",config.toString()});
        } catch ( JSONException e) {
            e.printStackTrace();
        }
    }
}
