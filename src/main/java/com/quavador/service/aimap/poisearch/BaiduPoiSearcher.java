/*
 * Builds "baidu" POI search URLs and sends them through the shared RequestHelper. The reply is
 * routed to a BaiduAroundCallback or BaiduKeywordCallback, which fills this object's poiList and
 * calls fillDistances. Each search clears poiList and registers its callback before sending.
 * Distances are measured after each POI is passed through CoordTransform.gcjDecrypt.
 */
package com.quavador.service.aimap.poisearch;

import android.content.Context;

import com.quavador.log.AILog;
import com.quavador.service.aimap.bean.PoiBean;
import com.quavador.service.aimap.listener.JsonCallback;
import com.quavador.service.aimap.util.CoordTransform;
import com.quavador.service.aimap.util.UrlEncoder;
import com.quavador.service.data.ApiUrls;
import com.quavador.service.data.RequestHelper;
import com.android.volley.Request;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduPoiSearcher {
	/**
	 * Shared with the callbacks. It is set to null in the constructor and by each search, and
	 * replaced when a reply is parsed.
	 */
	List<PoiBean> poiList = new ArrayList<PoiBean>();
	private static BaiduPoiSearcher instance;
	private Context context = null;
	public BaiduPoiSearcher(Context context) {
		poiList = null;
		this.context = context;
	}

	/**
	 * Lazily creates one shared instance. Only the context given on the first call is kept.
	 */
	public synchronized static BaiduPoiSearcher getInstance(Context context) {
		if (instance == null)
			instance = new BaiduPoiSearcher(context);
		return instance;
	}

	/**
	 * Measures each distance from the center to the result of CoordTransform.gcjDecrypt(p), not to
	 * p's own coordinates. The meters are truncated to a long and stored on p, and p's coordinates
	 * are not set from the converted bean here. A null or empty list is returned unchanged.
	 */
	final List<PoiBean> fillDistances(List<PoiBean> poiList, PoiBean center) {
		if (poiList == null || poiList.size() == 0)
			return poiList;

		List<PoiBean> padded = new ArrayList<PoiBean>();
		for (PoiBean p : poiList) {
			PoiBean gcjCoord = CoordTransform.gcjDecrypt(p);
			long distance = (long) AMapUtils.calculateLineDistance(new LatLng(center.getLatitude(), center.getLongitude()),
					new LatLng(gcjCoord.getLatitude(), gcjCoord.getLongitude()));
			p.setDistance(distance);
			padded.add(p);
		}

		return padded;
	}


	public void searchAround(JsonCallback listener, String catagory, PoiBean center, int radius) {
		poiList = null;

		String latitude = UrlEncoder.encodeUrl(String.valueOf(center.getLatitude()));
		String longitude = UrlEncoder.encodeUrl(String.valueOf(center.getLongitude()));

		AILog.infoText("BDUrlData", "keyWord:" + catagory + "g.lat:" + center.getLatitude() + "g.lng:" + center.getLongitude() + "radius:" + radius);
		
		// Unlike the autonavi around search, this one also sends the center's city name alongside
		// the location and radius.
		String params = "&vendor=baidu&searchType=around&q=" +
				UrlEncoder.encodeUrl(catagory) + "&location=" + latitude + "," + longitude + "&radius=" +
				UrlEncoder.encodeUrl(String.valueOf(radius)) + "&city=" + UrlEncoder.encodeUrl(center.getCityName());

		String url = ApiUrls.buildServiceUrl(context, ApiUrls.POI, params);

		AILog.verboseObject("url -------------------  " + url);
		RequestHelper.getInstance(context).setListener(new BaiduAroundCallback(this, listener, center));
		RequestHelper.getInstance(context).sendJsonRequest(ApiUrls.POI, Request.Method.GET, url, null);
	}

	/**
	 * The center bean is passed only to the callback for distances. The request itself uses just
	 * the keyword and the city.
	 */
	public void searchKeyword(JsonCallback listener, String catagory, PoiBean center, String city) {
		poiList = null;
		String params = "&vendor=baidu&searchType=keyword&q=" +
				UrlEncoder.encodeUrl(catagory) + "&city=" + UrlEncoder.encodeUrl(city);
		String url = ApiUrls.buildServiceUrl(context, ApiUrls.POI, params);
		AILog.verboseObject("ur -------------------  " + url);
		RequestHelper.getInstance(context).setListener(new BaiduKeywordCallback(this, listener, center));
		RequestHelper.getInstance(context).sendJsonRequest(ApiUrls.POI, Request.Method.GET, url, null);
	}

}
