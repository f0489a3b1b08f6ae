/*
 * Serves the assistant's data requests, such as weather, stock, vehicle restriction, chat, traffic
 * and POI search, and handles the map location fixes behind them. request() attaches dataCallback
 * to RequestHelper and then routes a path to a query method. Each query method builds a service
 * URL and sends a JSON request, or publishes an error code on the matching result event. POI
 * searches first check PoiDatabaseHelper with a key built from the keyword, coordinates and city,
 * and only on a miss ask AIMap, which reports to a callback object. onPoiResult writes fixes to
 * /keys/mylocation and /keys/city, and getMyLocation and the query methods read them back.
 * parseTrafficResult fills navigationResult, and drawTrafficUi hands it to the main-thread
 * handler.
 */
package com.quavador.aios.nodes;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.quavador.aios.AIOSApplication;
import com.quavador.aios.NodeThread;
import com.quavador.aios.Response;
import com.quavador.aios.ui.RoadSegment;
import com.quavador.aios.ui.TrafficInfo;
import com.quavador.aios.common.anr.AnrTestManager;
import com.quavador.log.AILog;
import com.quavador.service.aimap.AIMap;
import com.quavador.service.aimap.bean.PoiBean;
import com.quavador.service.aimap.db.PoiDatabaseHelper;
import com.quavador.service.aimap.listener.PoiResultListener;
import com.quavador.service.data.ApiUrls;
import com.quavador.service.data.ListenSongsThread;
import com.quavador.service.data.ProvinceCapitals;
import com.quavador.service.data.RequestHelper;
import com.quavador.service.data.RequestCallback;
import com.quavador.service.track.TrackProxy;
import com.quavador.service.track.provider.LocationProvider;
import com.quavador.aios.storage.AreaCityUtil;
import com.quavador.aios.storage.DeviceUtil;
import com.quavador.aios.storage.FeatureSwitches;
import com.quavador.aios.storage.KeysPreferences;
import com.quavador.aios.storage.NetworkUtil;
import com.quavador.aios.storage.PrefUtil;
import com.quavador.aios.storage.RoadNameUtil;
import com.quavador.aios.storage.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataNode extends NodeThread implements PoiResultListener, LocationProvider {
	/**
	 * Lazily created singleton; getInstance is synchronized, so concurrent first calls build only
	 * one node.
	 */
	private static DataNode instance;
	
	private final String locationUrl = "http://location.example/mp/location";
	/**
	 * Event published when a traffic response fails to parse; it is a different name from the
	 * "data.trafficstate.query.result" event that carries raw results.
	 */
	public String trafficQueryEvent = "trafficstate.query.result";
	
	private boolean startedFlag = false;
	private boolean firstRun = true;
	String mapType;
	/**
	 * Status code from the last traffic result event; only 0 causes the payload to be parsed.
	 */
	private int trafficErrId;
	/**
	 * Replaced on each parse that finds a "result" object, and sent to the UI handler by
	 * drawTrafficUi.
	 */
	TrafficInfo navigationResult;
	int drawX = 0;
	int drawY = 0;	
	int drawWidth = 0;
	int drawHeight = 0;
	/**
	 * Bound to the main looper, so the draw (what 1) and the what 2 and what 3 messages sent here
	 * run on the UI thread.
	 */
	Handler uiHandler = new DataNodeHandler(DataNode.this, AIOSApplication
			.getContext().getMainLooper());
	/**
	 * Attached to RequestHelper at the start of every request() so that replies from the shared
	 * helper reach this node.
	 */
	RequestCallback dataCallback = new DataResultCallback(DataNode.this);
	/**
	 * Holds only the last latitude and longitude seen by onPoiResult, used to skip repeated fixes;
	 * getMyLocation reads the key store instead.
	 */
	PoiBean myLocation = new PoiBean();

	/**
	 * Cache key for nearby searches; keyword "cafe", longitude 116.3, latitude 39.9 and city
	 * "Hangzhou" give "cafe_116.3_39.9_Hangzhou". Coordinates are printed exactly, so any movement
	 * changes the key.
	 */
	String buildPoiKey(String keyword, double longitude,
			double latitude, String city) {
		return keyword + "_" + longitude + "_" + latitude + "_" + city;
	}
	
	/**
	 * Same shape as buildPoiKey; queryNavigationPoi uses it only when it has a non-zero fix.
	 */
	private String buildNavKey(String destination,
			double longitude, double latitude,String currentCity) {
		return destination + "_" + longitude + "_" + latitude + "_"+ currentCity;
	}
	
	/**
	 * Nearby search passing 5000 as the radius argument; results go to NearbyPoiCallback together
	 * with the distance, region and type. A synchronous status of 9 is published at once as a
	 * failure with code 2.
	 */
	void requestNearbyPoiTimed(int type, String keyword, PoiBean location,
			Long distance, String region) {
		AILog.verboseText("aiosprof ","\tdata\t-\tfuncstart\trequest_nearby_poi_wait"+"\t"+keyword);
		int status = AIMap.searchNearby(type, keyword, 5000, new NearbyPoiCallback(DataNode.this, distance, location, keyword, region,type), location);
		if (status == 9) {
			connection.publish("data.nearby.poi.search.result",
					new String[] { "located failed", String.valueOf(2) });
		}
	}
	
	/**
	 * The city string is passed to searchPoiByCity as the search text, and the keyword goes only
	 * to FirstPoiCallback. The city name comes from the location, or is empty when there is none.
	 * A status of 8 is published as failure code 2.
	 */
	private void requestNearbyPoi(int type, String city, String keyword,
			PoiBean location) {
		AILog.verboseText("aiosprof ","\tdata\t-\tfuncstart\trequest_nearby_poi_wait"+"\t"+keyword);
		int status = AIMap.searchPoiByCity(type, city, new FirstPoiCallback(DataNode.this, type, keyword, city), location, location == null ? "" : location.getCityName());
		if (status == 8) {
			connection.publish("data.nearby.poi.search.result",
					new String[] { "located failed", String.valueOf(2) });
		}
	}
	
//	获取天气
	void handleWeatherResult(JSONObject results, String searchDay) {
		// A top-level "error" or a "result.error" publishes the whole response with code 5.
		// Success publishes it with code 0. A null response, a missing "result", or a "result"
		// that is not an object (its null dereference is caught) all fall through to code 4.
		if (results != null) {
			AILog.fatalText("DataNode", results.toString());
			try {
				if (!results.isNull("error")) {
					connection.publish("data.weather.query.result",
							new String[] { results.toString(), "5" });
					return;
				}
				if (!results.isNull("result")) {
					JSONObject resultObj = results.optJSONObject("result");
					if (!resultObj.isNull("error")) {
						connection.publish("data.weather.query.result", new String[] {
								results.toString(), "5" });
						return;
					}
					// searchDay is added to the nested object, so the published results.toString()
					// includes it.
					resultObj.put("searchDay", searchDay);
					connection.publish("data.weather.query.result", new String[] {
							results.toString(), "0" });
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		connection.publish("data.weather.query.result",
				new String[] { null, "4" });
	}
	
	//路况
	private void drawTrafficUi(byte[]... args) {
		// The four args are UTF-8 decimal margins: top, left, right, bottom. With a 1280x720
		// screen and margins 50, 100, 100, 70, the box is x=100, y=50, width 1080, height 600. A
		// missing or non-numeric arg is caught, and nothing is drawn.
		try {
			int marginTop = Integer.parseInt(new String(args[0], "utf-8"));
			int marginLeft = Integer.parseInt(new String(args[1], "utf-8"));
			int marginRight = Integer.parseInt(new String(args[2], "utf-8"));
			int marginBottom = Integer.parseInt(new String(args[3], "utf-8"));
			DisplayMetrics metrics = AIOSApplication.getContext().getApplicationContext()
					.getResources().getDisplayMetrics();
			int screenWidth = metrics.widthPixels;
			int screenHeight = metrics.heightPixels;
			int width = screenWidth - marginLeft - marginRight;
			int height = screenHeight - marginTop - marginBottom;
			int x = marginLeft;
			int y = marginTop;
			// A stored origin from sdk.traffic.origin.set replaces the computed box entirely; all
			// four of its fields must parse as integers, or the draw is dropped.
			String originInfo = PrefUtil.getString(AIOSApplication.getContext(), "traffic_origin_info", "");
			if (!TextUtils.isEmpty(originInfo)) {
				JSONObject json = new JSONObject(originInfo);
				x = Integer.parseInt(json.optString("startX"));
				y =Integer.parseInt(json.optString("startY"));
				width = Integer.parseInt(json.optString("width"));
				height = Integer.parseInt(json.optString("height"));
			}
			Message msg = uiHandler.obtainMessage();
			Bundle bounds = new Bundle();
			bounds.putInt("mX", x);
			bounds.putInt("mY", y);
			bounds.putInt("width", width);
			bounds.putInt("height", height);
			msg.setData(bounds);
			AILog.infoText("DataNode", "路况画出来的ui: x=" + x + ", y=" + y + ",width="
					+ width + ",height=" + height);
			// what 1 is the draw message, and its Bundle carries the box.
			msg.what = 1;
			// Draws whatever parseTrafficResult() last stored, so a draw request shows the most recent traffic
			// result, or null if none has parsed yet.
			msg.obj = navigationResult;
			msg.sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//路况
	public void parseTrafficResult(String response){
		// Segments are filled only when "evaluation" exists, the type contains "road" and a
		// "roads" array is present. Otherwise the new TrafficInfo keeps only its value and type.
		// Any JSON failure publishes trafficQueryEvent with a retry message instead of data.
		try {
		AILog.fatalMessage(response);
		JSONObject responseJson = new JSONObject(response);
		//路况判断
		if (responseJson.optJSONObject("result") != null) {
			JSONArray roads;
			navigationResult = new TrafficInfo();
				JSONObject result = responseJson
						.optJSONObject("result");
				navigationResult.setValue(result.optString("destLocation"));
				navigationResult.setType(result.optString("type"));
				if (result.optJSONObject("evaluation") != null
						&& navigationResult.getType() != null
						&& navigationResult.getType().contains("road")
						&& result.optJSONArray("roads") != null) {
					roads = result.optJSONArray("roads");
					List<RoadSegment> segments = new ArrayList<RoadSegment>();
					for (int i = 0; i < roads.length(); i++) {
						RoadSegment segment = new RoadSegment();
						// Roads lacking a polyline or a status are skipped. An entry that is not
						// an object throws and ends in the catch.
						if (!roads.getJSONObject(i).isNull("polyline") && !roads.getJSONObject(i).isNull("status") ){
							segment.setCoordinates(roads.getJSONObject(i)
									.getString("polyline"));
							segment.setColor(roads.getJSONObject(i).getString(
									"status"));
							segments.add(segment);
						}
					}
					navigationResult.setSegments(segments);
				}
			}

		}catch (Exception e) {
		e.printStackTrace();
		connection.publish(trafficQueryEvent, new String[] {
		null, "网络条件不佳，请重试" });
		}
	}

	/**
	 * Needs a stored /keys/city; without one it publishes code 1. An empty req_type publishes code
	 * 4, as does malformed JSON. An encoding failure is declared rather than caught.
	 */
	private void queryTrafficState(byte[]... args) throws UnsupportedEncodingException {
		JSONObject jsonObject = null;
		String reqType;
		String newRn;
		String poiNameEncode;
		try {
			jsonObject = new JSONObject(new String(args[0], "utf-8"));
			String roadNum = jsonObject.optString("road_name");
			String cityName;
			// National and provincial road names are resolved through RoadNameUtil before they are
			// encoded.
			if (roadNum.contains("国道") || roadNum.contains("省道")) {
				String arrayRn = RoadNameUtil.getInstance().resolveRoadName(
						roadNum);
				newRn = URLEncoder.encode(arrayRn, "utf-8");
			} else {
				newRn = URLEncoder.encode(roadNum, "utf-8");
			}
			reqType = jsonObject.optString("req_type");
			poiNameEncode = jsonObject.optString("poi_name");
			poiNameEncode = URLEncoder.encode(poiNameEncode, "utf-8");
			cityName = KeysPreferences.getInstance(AIOSApplication.getContext()).getString("/keys/city", "");
			if (TextUtils.isEmpty(cityName)) {
				connection.publish("data.trafficstate.query.result", new String[] {
						null, "1" });
			}else {
				// replace removes every occurrence of the character, not only a trailing one.
				if (cityName.contains("市")) {
					cityName = cityName.replace("市", "");
				}
				cityName = URLEncoder.encode(cityName, "utf-8");
				PoiBean here = getMyLocation();
				// Formatted as "longitude,latitude", or empty when no stored location exists.
				String location = here == null ? "" : here.getLongitude() + "," + here.getLatitude();
				String endStr;
				if (!reqType.isEmpty()) {
					// A nearby-traffic request queries by POI keyword when one is given, and by
					// current location otherwise.
					if (reqType.equals("周边路况")) {
						if(TextUtils.isEmpty(poiNameEncode)) {
						endStr = "&type=position&location=" + location + "&city="+ cityName;
						}else {
						endStr = "&type=position&poikeywords=" + poiNameEncode  + "&city="+ cityName ;
						}
						AILog.warnText("DataNode", "mValue周边" + endStr);
					} else if (TextUtils.isEmpty(newRn) && TextUtils.isEmpty(poiNameEncode)){
						endStr = "&type=position&location=" + location + "&poikeywords=" + poiNameEncode + "&city="+ cityName;
					}else {
							// Road query; road_name "Ring Road" encodes to
							// "&type=road&name=Ring+Road&city=..." because URLEncoder turns spaces
							// into "+".
							endStr = "&type=road&name=" + newRn + "&city="+ cityName;
							AILog.warnText("DataNode", "mValue指定路名" + endStr);
						}
					String url = ApiUrls.buildServiceUrl(AIOSApplication.getContext(), ApiUrls.TRAFFIC,
							endStr);
					AILog.warnText("DataNode", "traffic url :" + url);
					RequestHelper.getInstance(AIOSApplication.getContext())
							.sendJsonRequest(ApiUrls.TRAFFIC, 0, url, null);
				} else {
					connection.publish("data.trafficstate.query.result", new String[] {
							null, "4" });
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			connection.publish("data.trafficstate.query.result", new String[] {
					null, "4" });
		}
	}
	
	/**
	 * City resolution: an explicit city first, then the area mapped by AreaCityUtil, then the
	 * province's capital, then the stored city. Only the province and stored-city path publishes
	 * code 1 when it is empty. Any thrown error, including encoding a null city, publishes code 4.
	 */
	private void queryVehicleRestriction(byte[]... args) {
		try {
			JSONObject jsonObj = new JSONObject(new String(args[0], "utf-8"));
			String reqCity = jsonObj.optString("province");
			String city = jsonObj.optString("city");
			String date = jsonObj.optString("date");
			String area = jsonObj.optString("area");
			if (TextUtils.isEmpty(city)) {
				if (TextUtils.isEmpty(area)) {
					if (TextUtils.isEmpty(reqCity)) {
						city = KeysPreferences.getInstance(AIOSApplication.getContext()).getString("/keys/city", "");
					}else {
						city = ProvinceCapitals.capitalOf(reqCity);
					}
					if (TextUtils.isEmpty(city)) {
						connection
								.publish("data.vehiclerestriction.query.result",
										new String[] { null, "1" });
						return;
					}
				} else {
					AILog.infoText("", "city="+city+",date="+date+",area="+area);
					city = AreaCityUtil.getInstance().getCityByArea(area);
					AILog.infoText("", "city="+city+",date="+date+",area="+area);
				}
			}
			AILog.infoText("", "city="+city+",date="+date+",area=");
			// Only an 8-character date is reformatted, split 4/2/2 with dashes, so "12345678"
			// becomes "1234-56-78". Other lengths pass through unchanged.
			if (!TextUtils.isEmpty(date) && date.length() == 8) {
				String year = date.substring(0, 4);
				String month = date.substring(4, 6);
				String day = date.substring(6, 8);
				date = year + "-" + month + "-" + day;
			}
			city = URLEncoder.encode(city, "utf-8");
			date = URLEncoder.encode(date, "utf-8");
			String reqUrl = ApiUrls.buildServiceUrl(AIOSApplication
					.getContext(), ApiUrls.RESTRICTION, city, date);
			RequestHelper
					.getInstance(AIOSApplication.getContext())
					.sendJsonRequest(ApiUrls.RESTRICTION, 0, reqUrl,
							null);
		} catch (Exception e) {
			e.printStackTrace();
			
			connection.publish("data.vehiclerestriction.query.result",
					new String[] { null, "4" });
		}
	}
	
//	聊天
	private void queryChat(byte[]... args) throws UnsupportedEncodingException {
		// Expects the question and the domain as two UTF-8 args. Fewer args throw out of request,
		// and no result is published.
		String question = new String(args[0], "utf-8");
		String domain = new String(args[1], "utf-8");
		AILog.infoText("DataNode", "part1 : " + question);
		AILog.infoText("DataNode", "part2 : " + domain);
		question = URLEncoder.encode(question, "utf-8");
		domain = URLEncoder.encode(domain, "utf-8");
		String url = ApiUrls.buildServiceUrl(AIOSApplication.getContext(), ApiUrls.CHAT,
				question, domain);
		AILog.infoText("DataNode", "chat url :" + url);
		RequestHelper.getInstance(AIOSApplication.getContext())
				.sendJsonRequest(ApiUrls.CHAT, 0, url, null);
	}
	
//	周边搜索========
	private void queryNearbyPoi(byte[]... args) {
		// Needs three args: destination, map type and city. Empty or short args end with "poi not
		// found" code 1. map.coordtype is published before any search.
		try {
			if (args.length > 0 && args[0] != null) {
				String destination = new String(args[0], "utf-8");
				String currentLocation = new String(args[1], "utf-8");
				String city = new String(args[2], "utf-8");
				AILog.infoText("DataNode", "queryNearby args [0]" + destination);
				AILog.infoText("DataNode", "当前地图类型： mapType " + currentLocation);
				connection.publish("map.coordtype",
						new String[] { DeviceUtil.getCoordinateSystem(currentLocation) });
				PoiBean location = getMyLocation();
				int type = 0;
				// Map type names map to indexes 0 to 3; an unknown name keeps 0, the same index as
				// "autonav".
				if (currentLocation.equals("autonav")) {
					type = 0;
				} else if (currentLocation.equals("baidu")) {
					type = 1;
				} else if (currentLocation.equals("careland")) {
					type = 2;
				} else if (currentLocation.equals("mapbar")) {
					type = 3;
				}

				// A latitude or longitude of exactly 0.0 counts as no fix, so the cache is skipped
				// and a fresh search runs.
				if (location != null && location.getLatitude() != 0.0
						&& location.getLongitude() != 0.0) {
					String key = buildPoiKey(destination,
							location.getLongitude(), location.getLatitude(),
							city);
					String poiResult = PoiDatabaseHelper.getInstance(
							AIOSApplication.getContext()).getPoiResult(
							key, type);
					if (!TextUtils.isEmpty(poiResult)) {
						connection
								.publish("data.nearby.poi.search.result",
										new String[] { poiResult,
												String.valueOf(0) });
						return;
					}
				}
				// A known city searches by city. Otherwise a nearby search runs with no distance
				// offset (-1) and an empty region.
				if (!TextUtils.isEmpty(city)) {
					requestNearbyPoi(type, city, destination, location);
				} else {
					requestNearbyPoiTimed(type, destination, location,
							-1L, "");
				}
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		connection.publish("data.nearby.poi.search.result", new String[] {
				"poi not found", String.valueOf(1) });
	}	
	
//	导航搜索===========
	private void queryNavigationPoi(byte[]... args) {
		// The city arg is optional and trimmed, falling back to the stored city. The cache is
		// always consulted. Without a fix the key is the destination and city joined directly, so
		// "airport" with "Hangzhou" gives "airportHangzhou".
		try {
			if (args.length > 0 && args[0] != null) {
				AILog.infoText("DataNode", "queryNavigation() args [0]" + new String(args[0], "utf-8"));
				String currentLocation = new String(args[1], "utf-8");
				AILog.infoText("DataNode", "当前地图类型： mapType  args[1]" + currentLocation);
				connection.publish("map.coordtype",
						new String[] { DeviceUtil.getCoordinateSystem(currentLocation) });
				PoiBean location = getMyLocation();
				int type = 0;
				if (currentLocation.equals("autonav")) {
					type = 0;
				} else if (currentLocation.equals("baidu")) {
					type = 1;
				} else if (currentLocation.equals("careland")) {
					type = 2;
				} else if (currentLocation.equals("mapbar")) {
					type = 3;
				}
				String currentCity = "";
				if( args.length>2 ){
					currentCity = new String(args[2], "utf-8").trim();
					AILog.infoText("DataNode", " city  args[2] : "+currentCity);
				}
				if(TextUtils.isEmpty(currentCity)){
					currentCity = KeysPreferences.getInstance(AIOSApplication.getContext()).getString("/keys/city", "");
				}
				AILog.infoText("DataNode"," queryNavigation() : city = "+currentCity);
				String key;
				if (location == null || location.getLatitude() == 0.0
						|| location.getLongitude() == 0.0) {
					key = new String(args[0], "utf-8") + currentCity;
				} else {
					key = buildNavKey(new String(args[0], "utf-8"), location
							.getLongitude(), location.getLatitude(), currentCity);
				}
				String poiResult = PoiDatabaseHelper.getInstance(
						AIOSApplication.getContext()).getPoiResult(key,
						type);
				if (!TextUtils.isEmpty(poiResult)) {
					connection
							.publish("data.navigation.poi.search.result",
									new String[] { poiResult,
											String.valueOf(0) });
				} else {
					AILog.verboseText("aiosprof ","\tdata\t-\tfuncstart\trequest_navigation_poi_wait"+"\t"+new String(args[0], "utf-8"));
					// Searches by the destination name, and passes the cache key to
					// NavigationPoiCallback along with the type. A synchronous status of 8
					// publishes code 2.
					int status = AIMap.searchPoiByCity(type,
							new String(args[0], "utf-8"),
							new NavigationPoiCallback(DataNode.this, key, type), location,
							currentCity);
					if (status == 8) {
						connection.publish(
								"data.navigation.poi.search.result",
								new String[] { "located failed",
										String.valueOf(2) });
					}
				}
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		connection.publish("data.navigation.poi.search.result",
				new String[] { "poi not found", String.valueOf(1) });
	}
	
//	股票
	public void queryStock(byte[]... args) {
		// An empty name falls back to the default index name. Null or empty args, or a null first
		// arg, publish code -1.
		try {
			if (args != null && args.length > 0) {
				String stockName = new String(args[0], "utf-8");
				String symbol = "上证指数";
				if (!TextUtils.isEmpty(stockName)) {
					symbol = stockName;
				}
				symbol = URLEncoder.encode(symbol, "utf-8");
				String url = ApiUrls.buildServiceUrl(
						AIOSApplication.getContext(), ApiUrls.STOCK, symbol);
				AILog.warnText("DataNode", "reqUrl :" + url);
				RequestHelper.getInstance(AIOSApplication.getContext())
						.sendJsonRequest(ApiUrls.STOCK, 0,
								url, null);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		connection.publish("data.stock.query.result",
				new String[] { null, "-1" });
	}
	
//	获取天气
	private void queryWeather(byte[]... args) {
		// The five location fields are joined with spaces, so only city "Hangzhou" gives "
		// Hangzhou   ", encoded as "+Hangzhou+++".
		if (args.length > 0 && args[0] != null) {
			try {
				JSONObject jsonObj = new JSONObject(new String(args[0], "utf-8"));
				String date = jsonObj.optString("date");
				String province = jsonObj.optString("province");
				String city = jsonObj.optString("city");
				String area = jsonObj.optString("area");
				String address = jsonObj.optString("address");
				String searchKey = jsonObj.optString("keyword");
				String keyword = province + " " + city + " " +area + " "+ address + " "+ searchKey;
				String key = URLEncoder.encode(keyword, "utf-8");
				// The emptiness check uses the raw text with its spaces removed, so an all-empty
				// request uses the stored city instead of sending "++++".
				if (TextUtils.isEmpty(keyword.replace(" ", ""))) {
					try {
						key = KeysPreferences.getInstance(AIOSApplication.getContext()).getString("/keys/city", "");
						key = URLEncoder.encode(key, "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				// Still empty after the fallback means no stored city, which publishes code 1.
				if (TextUtils.isEmpty(key)) {
					connection.publish("data.weather.query.result",
							new String[] { null, "1" });
					return;
				}
				AILog.debugText("DataNode", "查询时间：" + date + " 查询城市：" + key);
				String url = ApiUrls.buildServiceUrl(AIOSApplication
						.getContext(), ApiUrls.WEATHER, key);
				AILog.debugText("tag", "----->> url:  "+url);
				// The date goes as the fourth argument of sendJsonRequest, the same place where
				// the other queries pass null.
				RequestHelper
						.getInstance(AIOSApplication.getContext())
						.sendJsonRequest(ApiUrls.WEATHER, 0, url,
								date);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		connection.publish("data.weather.query.result", new String[] {
				null, "5" });
	}
	
//	听歌==
	private void listenToSongs(byte[]... args) {
		// Fewer than two args does nothing and publishes nothing.
		AILog.debugText("DataNode", "[onListenToSongs] args len:"
				+ (args != null ? args.length : 0));
		if (args != null && args.length >= 2) {  
			// Both arguments are decoded with the platform charset. Boolean.valueOf gives false
			// for anything but "true" in any case. A non-numeric limit throws out of send.
			boolean autoPlay = Boolean.valueOf(new String(args[0]));
			int limit = Integer.valueOf(new String(args[1]));
			ListenSongsThread thread = new ListenSongsThread(
					AIOSApplication.getContext(), autoPlay, limit,
					new ListenToSongsCallback(DataNode.this));
			thread.start();
		}
	}
	
	public static synchronized DataNode getInstance() {
		if (instance == null) {
			instance = new DataNode();
		}
		return instance;
	}

	@Override
	public String getName() {
		// "DataNode" becomes "Data" and then "data".
		return DataNode.class.getSimpleName().replace("Node", "").toLowerCase();// data
	}
	
	@Override
	public PoiBean getCurrentPoi() {
		return this.getMyLocation();
	}

	
	@Override
	public void onPoiResult(PoiBean poiBean) {
		// A fix equal to the previous one in both coordinates is ignored. Otherwise the
		// coordinates are cached and /keys/mylocation is rewritten as JSON that getMyLocation
		// parses back.
		if(null!=poiBean){
			if(poiBean.getLatitude()==myLocation.getLatitude() && poiBean.getLongitude() ==myLocation.getLongitude() ){
				AILog.traceText("DataNode", "LatLng din't change, return");
			}else{
				myLocation.setLatitude( poiBean.getLatitude() );
				myLocation.setLongitude( poiBean.getLongitude() );
				AILog.debugText(
						"DataNode", "更新定位数据  p.getLongitude():" + poiBean.getLongitude());
				AILog.debugText(
						"DataNode", "更新定位数据  p.getLatitude():" + poiBean.getLatitude());
				AILog.debugText(
						"DataNode", "更新定位数据  p.getAddress():" + poiBean.getAddress());
				AILog.debugText(
						"DataNode", "更新定位数据  p.getCityName():" + poiBean.getCityName());
				AILog.debugText(
						"DataNode", "更新定位数据  p.getName():" + poiBean.getName());
				
				try{
					JSONObject map = new JSONObject();
					map.put("name", poiBean.getName());
					map.put("city", poiBean.getCityName());
					map.put("latitude", poiBean.getLatitude());
					map.put("longitude", poiBean.getLongitude());
					map.put("address", poiBean.getAddress());
					connection.requestWithArgs("/keys/mylocation", new String[] { "set", map.toString() });
					// An empty city keeps the previous /keys/city, so later queries still have a
					// city.
					if( !TextUtils.isEmpty( poiBean.getCityName() ) ){
						KeysPreferences.getInstance(AIOSApplication.getContext()).putString("/keys/city", poiBean.getCityName());
					}
					AILog.infoText(
							"DataNode", "/keys/mylocation :" + map.toString());
				}catch( JSONException e ) {
					e.printStackTrace();
				}
			}
		}
	}
	
	

	@Override
	public void send(String event, byte[]... args) throws Exception {
		// The parent's handling runs before this node's own event handling.
		super.send(event, args);
		Message msg;
		if ("aios.state".equals(event)) {
			if (firstRun) {
				firstRun = false;
			}
		} 
		else if (event.equals("ui.pause")) {
			msg = uiHandler.obtainMessage();
			msg.what = 3;
			msg.sendToTarget();
		} else if (event.equals("kernel.ready")){
			
			// Registers this node as the PoiResultListener, so location fixes start arriving in
			// onPoiResult.
			AIMap.init(AIOSApplication.getContext(),this);
			
			if (connection != null) {
				if (NetworkUtil.isNetworkConnected( AIOSApplication.getContext())) {
					connection.requestWithArgs("/keys/net/state",
							new String[] { "set", "connect" });
				} else {
					connection.requestWithArgs("/keys/net/state",
							new String[] { "set", "disconnect" });
				}
			}
		} else if (event.equals("wakeup.result")) {
			// The data callback is detached on wakeup, and each new request attaches it again in
			// request.
			AILog.infoText("DataNode", "监控到AIOS唤醒消息，移除数据回调");
			RequestHelper.getInstance(AIOSApplication.getContext()).clearListener();
			msg = uiHandler.obtainMessage();
			msg.what = 3;
			uiHandler.sendMessageDelayed(msg, 100);
		} else if (event.equals("ui.mic.click")) {
			RequestHelper.getInstance(AIOSApplication.getContext()).clearListener();
		} else if(event.equals("data.trafficstate.query.result")) {
			AILog.warnText("DataNode", "mErrId" + trafficErrId);
			// Decoded with the platform charset. A non-numeric status throws out of send, and only
			// 0 parses args[0] as UTF-8.
			trafficErrId = Integer.valueOf(new String(args[1]));
			if (trafficErrId == 0) {
				this.parseTrafficResult(new String(args[0], "utf-8"));
			}
		} else if (event.equals("data.click.help.trafficremoveUI")
				|| event.equals("phone.incomingcall.state")
				|| event.equals("phone.outgoingcall.state")) {
			msg = uiHandler.obtainMessage();
			msg.what = 3;
			msg.sendToTarget();
		} else if (event.equals("data.click.SettingsClose.trafficshowUI")) {
			msg = uiHandler.obtainMessage();
			msg.what = 2;
			msg.sendToTarget();
		} else if ("sdk.traffic.origin.set".equals(event)) {
			if (args.length > 0) {
				// Stores the raw origin JSON that drawTrafficUi later prefers over the computed
				// box.
				PrefUtil.putString(AIOSApplication.getContext(), "traffic_origin_info", StringUtil.bytesToString(args[0]));
			}
		} else if(event.equals("music.listen.songs.start") ){
			listenToSongs( args );
		}
	}

	@Override
	public Response request(String from, byte[]... args) throws Exception {
		// Runs before the listener is attached and before any routing.
		AnrTestManager.getInstance().blockIfAnr(getName(), from);
		RequestHelper.getInstance(AIOSApplication.getContext()).setListener(dataCallback);
		// Paths not listed fall through; the method returns null in every case, and results arrive
		// later as published events.
		if (from.equals("/data/weather/query")) {
			AILog.verboseText("aiosprof ","\tdata\t-\tfuncstart\trequest_weather_wait");
			queryWeather(args);
		} else if (from.equals("/data/stock/query/stock")) {
			AILog.verboseText("aiosprof ","\tdata\t-\tfuncstart\trequest_stock_wait");
			queryStock(args);
		} else if (from.equals("/data/vehiclerestriction/query")) {
			AILog.verboseText("aiosprof ","\tdata\t-\tfuncstart\trequest_restriction_wait");
			queryVehicleRestriction(args);
		} else if (from.equals("/data/chat/question/query")) {
			AILog.verboseText("aiosprof ","\tdata\t-\tfuncstart\trequest_chat_wait");
			queryChat(args);
		} else if (from.equals("/data/navigation/poi/search")) {
			queryNavigationPoi(args);
		} else if (from.equals("/data/nearby/poi/search")) {
			queryNearbyPoi(args);
		} else if (from.equals("/data/trafficstate/query")) {
			AILog.verboseText("aiosprof ","\tdata\t-\tfuncstart\trequest_traffic_wait");
			queryTrafficState(args);
		} else if (from.equals("/data/trafficDraw")) {
			drawTrafficUi(args);
		}
		return null;
	}
	
	public void setMapType(String mapType) {
		this.mapType = mapType;
	}

	@Override
	public void onJoin() {
		super.onJoin();
		// Only these events reach send.
		connection.subscribe(new String[] { "kernel.ready",
				"wakeup.result","ui.mic.click",
				"data.trafficstate.query.result",
				"data.click.help.trafficremoveUI",
				"data.click.SettingsClose.trafficshowUI", 
				"aios.state",
				"phone.incomingcall.state",
				"phone.outgoingcall.state",
				"ui.pause",
				"keys.acc.state", 
				"music.listen.songs.start",
				"sdk.traffic.origin.set",});
		// In dev mode the map starts at join time instead of waiting for kernel.ready.
		if(AIOSApplication.isDevFlag()){
			AIMap.init(AIOSApplication.getContext(),this);
		}
	}

	@Override
	public void onDestroy() {
		// Stops location updates before releasing map resources. Database close errors are caught
		// so that super.onDestroy still runs.
		stopLocation();
		AIMap.destroyResources();
		try{
			PoiDatabaseHelper.getInstance(AIOSApplication.getContext()).closeDatabase();
			PoiDatabaseHelper.getInstance(AIOSApplication.getContext()).close();
		}catch(Exception e){
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
//获取定位信息
	public PoiBean getMyLocation() {
		// Returns null when the key is empty or "nil". A parse failure still returns a partly
		// filled PoiBean. A missing coordinate becomes NaN through optDouble, and NaN passes the
		// 0.0 checks in the query methods.
		Response resp = connection.requestWithArgs("/keys/mylocation",
				new String[] { "get" });
		PoiBean p = null;
		if (resp.data != null && resp.data.length != 0&& !new String(resp.data).equals("nil")) {
			p = new PoiBean();
			try {
				JSONObject jo = new JSONObject(new String(resp.data, "utf-8"));
				AILog.infoText(
						"DataNode", "获取定位信息：rpc.retval "+new String(resp.data, "utf-8"));
				p.setName(jo.optString("name"));
				p.setCityName(jo.optString("city"));
				p.setLatitude(jo.optDouble("latitude"));
				p.setLongitude(jo.optDouble("longitude"));
				p.setAddress(jo.optString("address"));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return p;
	}
	
	
//	开启定位
	public void startLocation(){
		AILog.infoText("DataNode","startLocation() 开启定位 ");
		AIMap.startLocation();
	}

//	停止定位
	public void stopLocation() {
		AILog.infoText("DataNode","stoplocation   停止定位，释放GPS  ");
		AIMap.stopLocation();
	}

	public void startTrack() {
		// Passes this node as the LocationProvider, and only when track recording is enabled.
		if(FeatureSwitches.isTrackRecordEnabled( AIOSApplication.getContext()) ){
			TrackProxy.getInstance( AIOSApplication.getContext()).start(this)	;
		}
	}

	public void stopTrack(){
		if(FeatureSwitches.isTrackRecordEnabled( AIOSApplication.getContext()) ){
			TrackProxy.getInstance( AIOSApplication.getContext()).stop();
		}
	}
	
	public void uploadOldTrackCache(){
		// Failures are logged and not rethrown, so callers continue.
		try{
			if(FeatureSwitches.isTrackRecordEnabled( AIOSApplication.getContext()) ) {
				TrackProxy.getInstance( AIOSApplication.getContext()).startTrack();
			}
		}catch (Exception e) {
			AILog.infoText(
					"DataNode", "check old track cache upload error:" + e.getMessage());
		}
	}
	
	public void uploadTrack(){
		// Forwards to onNetworkChanged only when track recording is enabled.
		if(FeatureSwitches.isTrackRecordEnabled( AIOSApplication.getContext()) )
			TrackProxy.getInstance( AIOSApplication.getContext()).onNetworkChanged();
	}

	@Override
	public String getDeviceIdParam() {
		// Null until setMapType is called.
		return mapType;
	}
}
