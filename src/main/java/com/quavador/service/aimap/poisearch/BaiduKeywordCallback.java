/*
 * Handles the reply to BaiduPoiSearcher's keyword search. It parses "BD09" POIs into the
 * searcher's poiList, computes distances from the center bean through fillDistances and sends the
 * JSON to the listener. On any other outcome the listener gets null.
 */
package com.quavador.service.aimap.poisearch;

import com.quavador.log.AILog;
import com.quavador.service.aimap.bean.PoiBean;
import com.quavador.service.aimap.listener.JsonCallback;
import com.quavador.service.aimap.util.PoiJsonUtil;
import com.quavador.service.data.RequestCallback;

import org.json.JSONException;
import org.json.JSONObject;

class BaiduKeywordCallback implements RequestCallback {
	final BaiduPoiSearcher outer;
	final JsonCallback listener;
	final PoiBean bean;

	BaiduKeywordCallback(BaiduPoiSearcher _outer, JsonCallback _listener, PoiBean _bean) {
		outer = _outer;
		listener = _listener;
		bean = _bean;
	}

	@Override
	public void onResult(int code, JSONObject json, String msg) {
		// Logs the raw reply before parsing, including a null reply, which the around callback
		// does not log.
		AILog.infoText("BDUrlData", "jsonObject ：" + json);
		try {
			if (json != null) {
				outer.poiList = PoiJsonUtil.parsePoiList(json, "BD09");
			}
			// When no POI is found, listener gets null below, as in the Amap callbacks.
			if (outer.poiList != null && listener != null && outer.poiList.size() > 0) {
				AILog.infoText("BDUrlData", "BDUrl 找到结果 ： " + json);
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
