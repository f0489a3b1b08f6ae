/*
 * Handles the reply to an around search sent by AmapPoiSearcher. It parses the JSON into POIs
 * tagged "GCJ02" and stores them in the searcher's shared poiList. If any are found, it stamps
 * each POI with its distance from the center bean and passes the JSON of the list to the listener.
 * Otherwise the listener gets null.
 */
package com.quavador.service.aimap.poisearch;

import com.quavador.log.AILog;
import com.quavador.service.aimap.bean.PoiBean;
import com.quavador.service.aimap.listener.JsonCallback;
import com.quavador.service.aimap.util.PoiJsonUtil;
import com.quavador.service.data.RequestCallback;

import org.json.JSONException;
import org.json.JSONObject;

class AmapAroundCallback implements RequestCallback {
	final AmapPoiSearcher outer;
	final JsonCallback listener;
	final PoiBean bean;

	AmapAroundCallback(AmapPoiSearcher _outer, JsonCallback _listener, PoiBean _bean) {
		outer = _outer;
		listener = _listener;
		bean = _bean;
	}

	@Override
	public void onResult(int code, JSONObject json, String msg) {
		try {
			AILog.infoText("GDUrlData", " GDURL  jsonObject " + json);
			if (json != null) {
				// searchAround sets poiList to null before sending, so a null reply normally
				// leaves it null, and the null path below is taken.
				outer.poiList = PoiJsonUtil.parsePoiList(json, "GCJ02");
			}

			if (listener != null && outer.poiList != null && outer.poiList.size() > 0) {
				AILog.infoText("GDUrlData", "GDUrl 找到附近结果" + json);
				listener.onJsonResult(PoiJsonUtil.poiListToJson(outer.fillDistances(outer.poiList, bean)));
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (listener != null)
			listener.onJsonResult(null);
	}
}
