/*
 * Acts as the first stage of a nearby search. It takes the first POI in a lookup result, copies it
 * into a PoiBean, and passes it with its distance to DataNode.requestNearbyPoiTimed, together with
 * the type, keyword and region stored at construction. Failures are published on
 * data.nearby.poi.search.result as a message and a code: 3 when there is no response, and 1 when
 * "result" is missing or its first entry can't be read.
 */
package com.quavador.aios.nodes;

import com.quavador.log.AILog;
import com.quavador.service.aimap.listener.JsonResultListener;
import com.quavador.service.aimap.bean.PoiBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FirstPoiCallback implements JsonResultListener {
    final String keyword;
    final int type;
    final DataNode dataNode;
    final String region;

    FirstPoiCallback(DataNode dataNode, int typeValue, String keywordValue, String regionValue) {
        this.dataNode = dataNode;
        this.type = typeValue;
        this.keyword = keywordValue;
        this.region = regionValue;
    }

    @Override
    public void onResult(JSONObject json) {
        AILog.verboseText("aiosprof ", "\tdata\t-\tfuncend\trequest_nearby_poi_wait");
        if (json == null) {
            dataNode.connection.publish("data.nearby.poi.search.result", new String[]{"network abnormal", String.valueOf(3)});
        } else {
            if (json.has("result")) {
                JSONArray result = json.optJSONArray("result");
                PoiBean poi = new PoiBean();
                try {
                    // getJSONObject(0) throws JSONException when the array is empty or its first
                    // element isn't an object, and that sends the flow to the "poi not found"
                    // publication.
                    JSONObject jsonObject = result.getJSONObject(0);
                    // Stays -1 when the entry has no distance field, and that value is passed on
                    // as the distance.
                    long myDistance = -1;
                    if (jsonObject.has("distance")) {
                        myDistance = jsonObject.optLong("distance");
                    }

                    String name = jsonObject.has("name") ? jsonObject.optString("name") : "";
                    String city = jsonObject.has("city") ? jsonObject.optString("city") : "";
                    // Latitude and longitude are required: getDouble throws when either is missing
                    // or not numeric, which ends in the not-found reply. Name, city and address
                    // fall back to empty strings instead.
                    double latitude = jsonObject.getDouble("latitude");
                    double longitude = jsonObject.getDouble("longitude");
                    String address = jsonObject.has("address") ? jsonObject.optString("address") : "";
                    poi.setName(name);
                    poi.setCityName(city);
                    poi.setLatitude(latitude);
                    poi.setLongitude(longitude);
                    poi.setAddress(address);

                    dataNode.requestNearbyPoiTimed(type, keyword, poi, myDistance, region);
                } catch (JSONException e) {
                    dataNode.connection.publish("data.nearby.poi.search.result", new String[]{"poi not found", String.valueOf(1)});
                    e.printStackTrace();
                }

            } else {
                dataNode.connection.publish("data.nearby.poi.search.result", new String[]{"poi not found", String.valueOf(1)});
            }
        }
    }


}
