/*
 * Handles the reply to BaiduPoiSearcher's around search. It parses POIs tagged "BD09" into the
 * searcher's shared poiList. If any are found, it runs them through BaiduPoiSearcher.fillDistances
 * against the center bean and passes the JSON of the list to the listener.
 */
package com.quavador.service.aimap.poisearch;

import com.quavador.log.AILog;
import com.quavador.service.aimap.bean.PoiBean;
import com.quavador.service.aimap.listener.JsonCallback;
import com.quavador.service.aimap.util.PoiJsonUtil;
import com.quavador.service.data.RequestCallback;

import org.json.JSONException;
import org.json.JSONObject;

class BaiduAroundCallback implements RequestCallback {
	final BaiduPoiSearcher outer;
	final JsonCallback listener;
	final PoiBean bean;

	BaiduAroundCallback(BaiduPoiSearcher _outer, JsonCallback _listener, PoiBean _bean) {
		outer = _outer;
		listener = _listener;
		bean = _bean;
	}

	@Override
	public void onResult(int code, JSONObject json, String msg) {
		try {
			if (json != null) {
				// Overwrites the searcher's shared list. searchAround cleared it to null before
				// sending, so a null reply keeps it null.
				outer.poiList = PoiJsonUtil.parsePoiList(json, "BD09");
			}
			// When json is null, parsing finds no POIs, or a JSONException is thrown, listener
			// gets null below.
			if (outer.poiList != null && listener != null && outer.poiList.size() > 0) {
				AILog.infoText("BDUrlData", "BDUrl 找到结果 ： " + json);
				listener.onJsonResult(PoiJsonUtil.poiListToJson(outer.fillDistances(outer.poiList, bean)));
				return;
			}

		} catch (JSONException e) {
			// A parse failure is only printed. Control then falls through to the null notification
			// below.
			e.printStackTrace();
		}
		if (listener != null)
			listener.onJsonResult(null);
	}
}
