/*
 * Converts between the JSON shape of a POI search response and lists of PoiBean. parsePoiList
 * accepts a response only when its coordType equals the requested one and it has a result array.
 * It builds one bean per item, holding name, address, the first phone number and the location.
 * poiListToJson turns beans back into a result array, or into an error object when there are none.
 */
package com.quavador.service.aimap.util;

import android.text.TextUtils;

import com.quavador.log.AILog;
import com.quavador.service.aimap.bean.PoiBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoiJsonUtil {
    /**
     * coordType must not be null, since equals is called on it. A response without coordType never
     * matches and yields an empty list.
     */
    public static List<PoiBean> parsePoiList(JSONObject response, String coordType) throws JSONException {
        List<PoiBean> list = new ArrayList();
        if (!coordType.equals(response.opt("coordType"))) {
            AILog.errorText("JsonUtil", "analyzeUrlJson  coordType 坐标类型不一致，请求坐标系 ： " + coordType + " 实际返回坐标系 ： " + response.opt("coordType"));
            return list;
        }
        if (!response.has("result")) {
            AILog.infoText("JsonUtil", "analyzeUrlJson  没有找到结果");
            return list;
        }
        // Throws JSONException if result is present but is not an array.
        JSONArray resultArray = response.getJSONArray("result");
        if (null != resultArray && resultArray.length() != 0) {
            int count = resultArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject item = resultArray.getJSONObject(i);
                PoiBean bean = new PoiBean();
                // An item that carries num makes the whole call return null rather than a list,
                // dropping the beans built so far, so callers must handle null as well as empty.
                if (item.has("num")) {
                    return null;
                }
                if (response.has("coordType"))
                {
                    bean.setCoordType(response.optString("coordType"));
                }
                if (item.has("name")) {
                    bean.setName(item.optString("name"));
                }
                if (item.has("address")) {
                    bean.setAddress(item.optString("address"));
                }
                if (item.has("tel")) {
                    // Keeps only the first number, checking comma before semicolon. " 010-1;020-2
                    // " becomes "010-1", and "a;b,c" becomes "a;b" before normalizing.
                    if (item.optString("tel").contains(",")) {
                        bean.setTelephone(TelephoneUtil.normalize(item.optString("tel").trim().substring(0, item.optString("tel").trim().indexOf(","))));
                    } else if (item.optString("tel").contains(";")) {
                        bean.setTelephone(TelephoneUtil.normalize(item.optString("tel").trim().substring(0, item.optString("tel").trim().indexOf(";"))));
                    } else {
                        bean.setTelephone(TelephoneUtil.normalize(item.optString("tel").trim()));
                    }
                }
                if (item.has("location")) {
                    JSONObject obj = item.optJSONObject("location");
                    // Items without a latitude string fall back to numeric lat and lng keys, which
                    // give NaN when absent. The string form goes through parseDouble, which throws
                    // NumberFormatException on non-numeric text.
                    if (TextUtils.isEmpty(obj.optString("latitude"))) {
                        bean.setLongitude(obj.optDouble("lng"));
                        bean.setLatitude(obj.optDouble("lat"));
                    } else {
                        bean.setLongitude(Double.parseDouble(obj.optString("longitude")));
                        bean.setLatitude(Double.parseDouble(obj.optString("latitude")));
                    }

                }
                list.add(bean);
            }
            return list;
        }
        return list;
    }

    public static JSONObject poiListToJson(List<PoiBean> poiList) throws JSONException {
        JSONObject returnJson = new JSONObject();
        // A null or empty list produces an object with only the error keys and no result array.
        if (poiList == null || poiList.size() == 0) {
            returnJson.put("error_id", 1);
            returnJson.put("errod_info", "poi not found");
        } else {
            JSONArray result = new JSONArray();
            for (PoiBean poi : poiList) {
                JSONObject poiobject = new JSONObject();
                // org.json drops a key whose value is null, so a missing name, address, tel or
                // coordtype is omitted rather than written as null.
                poiobject.put("name", poi.getName());
                poiobject.put("latitude", poi.getLatitude());
                poiobject.put("longitude", poi.getLongitude());
                poiobject.put("distance", poi.getDistance());
                poiobject.put("address", poi.getAddress());
                poiobject.put("tel", poi.getTelephone());
                poiobject.put("coordtype", poi.getCoordType());
                result.put(poiobject);
            }
            returnJson.put("result", result);
        }

        return returnJson;
    }
}
