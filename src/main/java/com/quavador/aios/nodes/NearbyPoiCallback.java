/*
 * Acts as the second stage of a nearby POI search: it publishes results on
 * data.nearby.poi.search.result and can cache them. When distance is positive, that offset is
 * added to each entry's distance. The adjusted array is then published and saved under a key built
 * from the keyword, the current fix and the region. When distance is not positive, results are
 * published unchanged and nothing is cached. A null response publishes code 3 and a missing
 * "result" publishes code 1.
 */
package com.quavador.aios.nodes;

import com.quavador.aios.AIOSApplication;
import com.quavador.log.AILog;
import com.quavador.service.aimap.listener.JsonResultListener;
import com.quavador.service.aimap.bean.PoiBean;
import com.quavador.service.aimap.db.PoiDatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NearbyPoiCallback implements JsonResultListener {
    final DataNode dataNode;
    final int mode;
    final PoiBean poi;
    final String keyword;
    final String region;
    /**
     * Must not be null, because the > 0 test below unboxes it.
     */
    final Long distance;

    NearbyPoiCallback(DataNode dataNode, Long distance, PoiBean poi, String keyword, String region, int mode) {
        this.dataNode = dataNode;
        this.distance = distance;
        this.poi = poi;
        this.keyword = keyword;
        this.region = region;
        this.mode = mode;

    }

    @Override
    public void onResult(JSONObject json) {
        AILog.verboseText("aiosprof ", "\tdata\t-\tfuncend\trequest_nearby_poi_wait");
        if (json == null) {
            dataNode.connection.publish("data.nearby.poi.search.result", new String[]{"network abnormal", String.valueOf(3)});
        } else {
            if (json.has("result")) {
                // Example: an offset of 1200 and an entry distance of 350 give 1550. Entries
                // without a distance field are left as they are.
                if (distance > 0) {
                    try {
                        JSONArray result = json.optJSONArray("result");
                        for (int i = 0; i < result.length(); i++) {
                            // The cast requires each element to be a JSON object. put changes the
                            // entries in place, so the published text and the cached text both
                            // carry the adjusted distances.
                            JSONObject jsonObject = (JSONObject) result.opt(i);
                            if (jsonObject.has("distance")) {
                                jsonObject.put("distance", jsonObject.optLong("distance") + distance);
                            }
                        }

                        dataNode.connection.publish("data.nearby.poi.search.result", new String[]{result.toString(), String.valueOf(0)});
                        // Caching requires non-zero coordinates on the current fix, which
                        // queryNearbyPoi looks the key up with. The key combines keyword,
                        // longitude, latitude and region.
                        PoiBean fix = dataNode.getMyLocation();
                        if (fix != null && fix.getLatitude() != 0 && fix.getLongitude() != 0) {
                            String key = dataNode.buildPoiKey(keyword, fix.getLongitude(), fix.getLatitude(), region);
                            PoiDatabaseHelper.getInstance(AIOSApplication.getContext()).savePoiResult(key, result.toString(), mode);
                        }

                    } catch (JSONException e) {
                        dataNode.connection.publish("data.nearby.poi.search.result", new String[]{"poi not found", String.valueOf(1)});
                        e.printStackTrace();
                    }

                } else {
                    // With no positive offset the text goes out as received, and the database is
                    // never written on this path.
                    dataNode.connection.publish("data.nearby.poi.search.result", new String[]{json.opt("result").toString(), String.valueOf(0)});
                }
            } else {
                dataNode.connection.publish("data.nearby.poi.search.result", new String[]{"poi not found", String.valueOf(1)});
            }
        }
    }
}
