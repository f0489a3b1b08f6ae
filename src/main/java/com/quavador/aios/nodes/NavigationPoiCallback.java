/*
 * Publishes the outcome of a navigation POI lookup on data.navigation.poi.search.result as a text
 * and a status code. A present "result" is sent as its text with 0, a null response sends "network
 * abnormal" with 3, and a missing field sends "poi not found" with 1. A found result is also saved
 * to the POI database after it has been published.
 */
package com.quavador.aios.nodes;

import com.quavador.aios.AIOSApplication;
import com.quavador.log.AILog;
import com.quavador.service.aimap.listener.JsonResultListener;
import com.quavador.service.aimap.db.PoiDatabaseHelper;

import org.json.JSONObject;

class NavigationPoiCallback implements JsonResultListener {
    final DataNode dataNode;
    final String keyword;
    final int mode;

    NavigationPoiCallback(DataNode dataNode, String keyword, int mode) {
        this.dataNode = dataNode;
        this.keyword = keyword;
        this.mode = mode;
    }

    @Override
    public void onResult(JSONObject json) {
        AILog.verboseText("aiosprof ", "\tdata\t-\tfuncend\trequest_navigation_poi_wait");
        if (json == null) {
            dataNode.connection.publish("data.navigation.poi.search.result", new String[]{"network abnormal", String.valueOf(3)});
        } else {
            if (json.has("result")) {
                dataNode.connection.publish("data.navigation.poi.search.result", new String[]{json.opt("result").toString(), String.valueOf(0)});
                // The cache key is the bare keyword plus mode, with no location in it, unlike the
                // key that NearbyPoiCallback builds from the current fix.
                PoiDatabaseHelper.getInstance(AIOSApplication.getContext()).savePoiResult(keyword, json.opt("result").toString(), mode);
            } else {
                dataNode.connection.publish("data.navigation.poi.search.result", new String[]{"poi not found", String.valueOf(1)});
            }
        }
    }


}
