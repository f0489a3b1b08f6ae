/*
 * Runs POI searches through the AMap services SDK instead of the HTTP endpoint. Each search
 * creates its own SdkPoiSearcher holding the listener, center and coordMode, and registers it as
 * the PoiSearch listener. It then starts an asynchronous query. On that instance, onPoiSearched
 * turns the PoiItems into PoiBeans and lets convertCoords set distances and the coordinate type,
 * then sends JSON to the JsonReceiver. The singleton from getInstance only starts searches, and
 * its own listener stays null.
 */
package com.quavador.service.aimap.poisearch;

import android.content.Context;

import com.quavador.log.AILog;
import com.quavador.service.aimap.bean.PoiBean;
import com.quavador.service.aimap.listener.JsonReceiver;
import com.quavador.service.aimap.util.CoordTransform;
import com.quavador.service.aimap.util.PoiJsonUtil;
import com.quavador.service.aimap.util.TelephoneUtil;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class SdkPoiSearcher implements PoiSearch.OnPoiSearchListener {
	private Context context;
	private PoiBean poi;
	private JsonReceiver listener;
	/**
	 * These are compared with coordMode in convertCoords. Only MODE_BD09 changes the coordinates,
	 * and any other value is treated as GCJ02.
	 */
	public static int MODE_GCJ02=0;
	public static int MODE_BD09=1;
	private int coordMode=0;
	
	private  static SdkPoiSearcher instance;
	private SdkPoiSearcher(Context context) {
		this.context = context;

	}
	
	public synchronized static SdkPoiSearcher getInstance(Context context){
		if (instance == null){
		  instance = new SdkPoiSearcher(context);
		}
		return instance;
	}
	/**
	 * The distance is computed from the coordinates the SDK returned, before any conversion. In
	 * BD09 mode the coordinates are then replaced with those from CoordTransform.gcjEncrypt and
	 * tagged "BD09", so the stored distance reflects the position before conversion. The beans are
	 * changed in place, and an empty list is returned as it is.
	 */
	private List<PoiBean> convertCoords(List<PoiBean> poiList, PoiBean center){
		if(poiList == null || poiList.size() ==0)
			return poiList;
		
		List<PoiBean> padded = new ArrayList<PoiBean>();
		for(PoiBean p : poiList){
			long distance = (long) AMapUtils.calculateLineDistance(new LatLng(center.getLatitude(), center.getLongitude()),
					new LatLng(p.getLatitude(),p.getLongitude()));
			p.setDistance(distance);
			padded.add(p);
			
			if(coordMode == MODE_BD09) {
				AILog.infoText("SDKModel", "before lng :" + p.getLongitude());
				AILog.infoText("SDKModel", "before lat :" + p.getLatitude());
				PoiBean gcjEncrypt = CoordTransform.gcjEncrypt(p);
				p.setLatitude(gcjEncrypt.getLatitude());
				p.setLongitude(gcjEncrypt.getLongitude());
				p.setCoordType("BD09");
				AILog.infoText("SDKModel", "after lng :" + p.getLongitude());
				AILog.infoText("SDKModel", "after lat :" + p.getLatitude());
			} else {
				p.setCoordType("GCJ02");
			}
		}
		
		return padded;
	}
	
	/**
	 * 
	 * @param listener  JsonReceiver对象
	 * @param catagory	poi类别
	 * @param center	PoiBean对象，检索中心点
	 * @param coordMode	返回结果的坐标类型，MODE_GCJ02 或 MODE_BD09
	 * 
	 * 利用sdk根据poi类别"catagory"、中心点center 在半径5000的范围内检索poi信息
	 */
	public void searchAround(JsonReceiver listener, String catagory, PoiBean center, int coordMode) {
		// Listener, center and mode are kept on a searcher of this search's own, so a later search
		// does not take over the callback of one still running.
		SdkPoiSearcher search = new SdkPoiSearcher(context);
		search.listener = listener;
		search.poi = center;
		search.coordMode = coordMode;
		
		// Sets 5000 ms connect and read timeouts on the SDK's ServiceSettings before each search.
		ServiceSettings.getInstance().setConnectionTimeOut(5000);
		ServiceSettings.getInstance().setSoTimeOut(5000);
		// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域
		PoiSearch.Query query = new PoiSearch.Query(catagory, "汽车维修|摩托车服务|餐饮服务|购物服务|生活服务|体育休闲服务|医疗保健服务|住宿服务|风景名胜|商务住宅|政府机构及社会团体|科教文化服务|交通设施服务|金融保险服务|公司企业|道路附属设施|地名地址信息|公共设施", center.getCityName());
		// 设置每页最多返回多少条poiitem
		query.setPageSize(20);
		// 设置查第一页
		query.setPageNum(0);
		// Limits the query to a circle of 5000 m around the center, whatever radius the caller
		// might want.
		PoiSearch poiSearch = new PoiSearch(context, query);
		poiSearch.setBound(new PoiSearch.SearchBound(
				new LatLonPoint(center.getLatitude(), center.getLongitude()), 5000));
		// The per-search instance, not this one, receives the result, so onPoiSearched reads that
		// instance's listener, poi and coordMode.
		poiSearch.setOnPoiSearchListener(search);
		poiSearch.searchPOIAsyn();
	}

	/**
	 * POI信息查询回调方法
	 */
	@Override
	public void onPoiSearched(PoiResult result, int rcode) {
		// This list stays empty on every path except success with POIs. The other branches
		// therefore send the JSON of an empty list, except for network errors, which send null.
		List<PoiBean> beans = new ArrayList<PoiBean>();

		if (rcode == AMapException.CODE_AMAP_SUCCESS) {
			AILog.infoText("SDKModel","sdk检索成功");
			if (result.getPois() != null && result.getPois().size() != 0) {
				for (PoiItem item : result.getPois()) {
					PoiBean poiBean = new PoiBean();

					AILog.infoText("SDKModel","item.getTitle():"+item.getTitle());
					poiBean.setName(item.getTitle());
					AILog.infoText("SDKModel","item.getSnippet():"+item.getSnippet());
					poiBean.setAddress(item.getSnippet());
					AILog.infoText("SDKModel","item.getLatitude():"+item.getLatLonPoint().getLatitude());
					poiBean.setLatitude(item.getLatLonPoint().getLatitude());
					AILog.infoText("SDKModel","item.getLongitude():"+item.getLatLonPoint().getLongitude());
					poiBean.setLongitude(item.getLatLonPoint().getLongitude());
					AILog.infoText("SDKModel","item.getTel():"+item.getTel());

					// When the SDK returns several numbers separated by ";", only the first is
					// kept. For example, "010-1111;010-2222" is normalized from "010-1111".
					if(item.getTel().trim().contains(";")) {
						poiBean.setTelephone(TelephoneUtil.normalize(item.getTel().trim().substring(0, item.getTel().trim().indexOf(";"))));
					} else {
						poiBean.setTelephone(TelephoneUtil.normalize(item.getTel()));
					}

					beans.add(poiBean);
				}
				try {
					if(listener != null)
						listener.onJsonReceived(PoiJsonUtil.poiListToJson(convertCoords(beans, poi)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else {
				AILog.errorText("SDKModel","sdk 没有找到数据");
				// This sends the JSON of an empty list, because convertCoords returns an empty
				// list unchanged.
				try {
					listener.onJsonReceived(PoiJsonUtil.poiListToJson(convertCoords(beans, poi)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (rcode == AMapException.CODE_AMAP_CLIENT_SOCKET_TIMEOUT_EXCEPTION
				|| rcode == AMapException.CODE_AMAP_CLIENT_UNKNOWHOST_EXCEPTION
				|| rcode == AMapException.CODE_AMAP_CLIENT_NETWORK_EXCEPTION) {
			AILog.errorText("SDKModel","sdk检索超时！");
			AILog.errorText("SDKModel","errorCode : " + rcode);
			if(listener != null) {
				// Timeout, unknown-host and network errors send null, so the listener can tell
				// them apart from an empty result.
				listener.onJsonReceived(null);
				AILog.errorText("SDKModel"," sdk onPoiSearched 检索失败： errorCode : " + rcode);
			}

		} else {
			AILog.errorText("SDKModel","sdk检索失败！");
			AILog.errorText("SDKModel","errorCode : " + rcode);
			try {

				if(listener != null){
					// Any other error code sends an empty list as JSON, not null.
					listener.onJsonReceived(PoiJsonUtil.poiListToJson(convertCoords(beans, poi)));
					AILog.errorText("SDKModel"," sdk onPoiSearched 检索失败： errorCode : " + rcode);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * 利用sdk在center所在城市范围内按关键字检索poi信息，不限定检索半径
	 */
	public void searchPoi(String catagory, PoiBean center, JsonReceiver listener, int coordMode) {
		// Keeps its state on a searcher of its own, as searchAround does. Unlike searchAround,
		// nothing beyond the query is set on poiSearch before it starts.
		SdkPoiSearcher search = new SdkPoiSearcher(context);
		search.listener=listener;
		search.poi=center;
		search.coordMode = coordMode;

		ServiceSettings.getInstance().setConnectionTimeOut(5000);
		ServiceSettings.getInstance().setSoTimeOut(5000);
		// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域
		PoiSearch.Query query = new PoiSearch.Query(catagory, "汽车维修|摩托车服务|餐饮服务|购物服务|生活服务|体育休闲服务|医疗保健服务|住宿服务|风景名胜|商务住宅|政府机构及社会团体|科教文化服务|交通设施服务|金融保险服务|公司企业|道路附属设施|地名地址信息|公共设施", center.getCityName());

		// 设置每页最多返回多少条poiitem
		query.setPageSize(20);
		// 设置查第一页
		query.setPageNum(0);
		// With no bound set, the search covers the city passed in the query rather than an area
		// around the center.
		PoiSearch poiSearch = new PoiSearch(context, query);
		poiSearch.setOnPoiSearchListener(search);
		poiSearch.searchPOIAsyn();
	}

	/**
	 * Only list searches started with searchPOIAsyn are handled. Single-item results are ignored.
	 */
	@Override
	public void onPoiItemSearched(PoiItem item, int code) {
		
	}
}
