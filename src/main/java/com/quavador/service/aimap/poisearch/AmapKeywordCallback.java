/*
 * Handles the reply to AmapPoiSearcher's keyword search in the same way as the around callback,
 * differing only in log text. It parses "GCJ02" POIs into the searcher's poiList and sends JSON
 * with distances to the listener. An empty result, a null reply or a JSONException gives the
 * listener null.
 */
package com.quavador.service.aimap.poisearch;

import com.quavador.log.AILog;
import com.quavador.service.aimap.bean.PoiBean;
import com.quavador.service.aimap.listener.JsonCallback;
import com.quavador.service.aimap.util.PoiJsonUtil;
import com.quavador.service.data.RequestCallback;

import org.json.JSONException;
import org.json.JSONObject;

class AmapKeywordCallback implements RequestCallback {
	final AmapPoiSearcher outer;
	final JsonCallback listener;
	final PoiBean bean;

	AmapKeywordCallback(AmapPoiSearcher _outer, JsonCallback _listener, PoiBean _bean) {
		outer = _outer;
		listener = _listener;
		bean = _bean;
	}

	@Override
	public void onResult(int code, JSONObject json, String msg) {
		try {
			AILog.infoText("GDUrlData", " GDURL  jsonObject " + json);
			if (json != null) {
				outer.poiList = PoiJsonUtil.parsePoiList(json, "GCJ02");
			}

			if (listener != null && outer.poiList != null && outer.poiList.size() > 0) {
				AILog.infoText("GDUrlData", "GDUrl 找到导航结果" + json);
				// The center bean is used here only for distances, since the keyword URL carries
				// just the keyword and the city.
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
