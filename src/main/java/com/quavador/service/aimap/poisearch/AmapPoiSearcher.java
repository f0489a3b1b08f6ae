/*
 * Builds "autonavi" POI search URLs and sends them as GET requests through the shared
 * RequestHelper. The reply comes back to an AmapAroundCallback or AmapKeywordCallback. That
 * callback writes the parsed POIs into this object's package-visible poiList and calls
 * fillDistances on them. Each search resets poiList to null and registers its callback on
 * RequestHelper before sending the request.
 */
package com.quavador.service.aimap.poisearch;

import android.content.Context;

import com.quavador.log.AILog;
import com.quavador.service.aimap.bean.PoiBean;
import com.quavador.service.aimap.listener.JsonCallback;
import com.quavador.service.aimap.util.UrlEncoder;
import com.quavador.service.data.ApiUrls;
import com.quavador.service.data.RequestHelper;
import com.android.volley.Request;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class AmapPoiSearcher {
	/**
	 * State shared with the callbacks. The constructor overwrites this initial list with null, so
	 * it holds a list only after a callback has parsed a reply.
	 */
	List<PoiBean> poiList = new ArrayList<PoiBean>();
	private static AmapPoiSearcher instance;
	private Context context = null;
	public AmapPoiSearcher(Context context) {
		poiList = null;
		this.context = context;
	}

	/**
	 * Lazily creates one shared instance. The context of the first call is kept, and contexts
	 * passed later are ignored.
	 */
	public synchronized static AmapPoiSearcher getInstance(Context context) {
		if (instance == null)
			instance = new AmapPoiSearcher(context);
		return instance;
	}

	/**
	 * Sets each POI's distance from center in meters, as the straight-line distance truncated to a
	 * long. For example, 1234.9 m is stored as 1234. The same PoiBean objects are changed and
	 * gathered into a new list. A null or empty input is returned as it is.
	 */
	final List<PoiBean> fillDistances(List<PoiBean> poiList, PoiBean center) {
		if (poiList == null || poiList.size() == 0)
			return poiList;

		List<PoiBean> padded = new ArrayList<PoiBean>();
		for (PoiBean p : poiList) {
			long distance = (long) AMapUtils.calculateLineDistance(new LatLng(center.getLatitude(), center.getLongitude()),
					new LatLng(p.getLatitude(), p.getLongitude()));
			p.setDistance(distance);

			padded.add(p);
		}
		return padded;
	}

	public void searchAround(JsonCallback listener, String catagory, PoiBean center, int radius) {
		poiList = null;
		
		// Latitude comes before longitude in the location value, each encoded separately and
		// joined by a raw comma. The radius is sent as the caller gave it.
		String params= "&vendor=autonavi&searchType=around&q=" +
				UrlEncoder.encodeUrl(catagory) + "&location=" +
				UrlEncoder.encodeUrl(String.valueOf(center.getLatitude())) + "," +
				UrlEncoder.encodeUrl(String.valueOf(center.getLongitude())) +
				"&radius=" + UrlEncoder.encodeUrl(String.valueOf(radius));
		String url = ApiUrls.buildServiceUrl(context, ApiUrls.POI, params);
		AILog.infoText("GDUrlData", "url ---------> " + url);

		RequestHelper.getInstance(context).setListener(new AmapAroundCallback(this, listener, center));
		RequestHelper.getInstance(context).sendJsonRequest(ApiUrls.POI, Request.Method.GET, url, null);
	}

	public void searchKeyword(JsonCallback listener, String catagory, PoiBean center, String city) {
		poiList = null;

		final String params= "&vendor=autonavi&searchType=keyword&q="+
				UrlEncoder.encodeUrl(catagory) + "&city=" + UrlEncoder.encodeUrl(city);
		String url = ApiUrls.buildServiceUrl(context, ApiUrls.POI, params);
		AILog.infoText("GDUrlData", "url ---------> " + url);

		// The center bean goes only to the callback, where it is used for distances, because the
		// keyword URL has no location in it.
		RequestHelper.getInstance(context).setListener(new AmapKeywordCallback(this, listener, center));
		RequestHelper.getInstance(context).sendJsonRequest(ApiUrls.POI, Request.Method.GET, url, null);
	}

}
