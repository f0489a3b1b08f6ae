/*
 * Keeps one process-wide AMap location client that reports fixes every 5 seconds and turns them
 * into PoiBean results for a single PoiResultListener. Each successful fix updates a shared
 * PoiBean and passes it to the listener. When a fix lacks an address or city, a reverse geocode is
 * started unless the fix is within 1000 meters of the last lookup point, and its result goes out
 * as a fresh PoiBean. The first result delivered this way slows the interval to 30 seconds.
 * Certain error codes stop the client, call AmapKeySettings.applyKeyForPackage and start again.
 * Callers use getInstance, set a listener, then call startLocation; stopLocation and
 * destroyLocation tear it down.
 */
package com.quavador.service.aimap.location;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.log.AILog;
import com.quavador.service.aimap.bean.PoiBean;
import com.quavador.service.aimap.listener.PoiResultListener;
import com.quavador.service.aimap.util.AmapKeySettings;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

/**
 * @Package: com.quavador.service.aimap.location
 * @ClassName: LocationManager
 */
public class LocationManager implements AMapLocationListener, GeocodeSearch.OnGeocodeSearchListener {
    /**
     * Context from the first getInstance call, used for the geocoder and for reapplying the key;
     * it is kept for the life of the singleton.
     */
    private Context context;

    private static LocationManager instance = null;
    /**
     * Fix at which the last reverse geocode was started; it is cleared when that lookup fails, so
     * the next fix retries regardless of distance.
     */
    private AMapLocation lastLocation = null;
    private PoiResultListener listener;
    /**
     * A single PoiBean reused across fixes, so the listener gets the same object each time,
     * overwritten in place; a non-null value also marks the client as started for startLocation.
     */
    private PoiBean currentPoi = null;
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption clientOption = null;
    private GeocodeSearch geocodeSearch;
    /**
     * Set once the first reverse geocode result reaches a listener, so the 30 second interval is
     * applied only once.
     */
    private boolean firstFixDone = false;

    private LocationManager(Context context) {
        this.context = context;
        AILog.errorText("LocationManager", "location init ...");
        if (locationClient == null) {
            AILog.errorText("LocationManager", "location client init ...");
            locationClient = new AMapLocationClient(context);
            //声明AMapLocationClientOption对象
            clientOption = new AMapLocationClientOption();
            //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
            clientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // 其余定位参数
            clientOption.setOnceLocation(false);
            // Continuous fixes every 5 seconds with a 5 second network timeout; address fields are
            // requested with each fix.
            clientOption.setHttpTimeOut(5 * 1000L);
            clientOption.setInterval(5 * 1000L);
            clientOption.setNeedAddress(true);
            clientOption.setWifiScan(true);
            clientOption.setLocationCacheEnable(true);
            // 设置定位监听
            locationClient.setLocationListener(this);
            // 设置定位参数
            locationClient.setLocationOption(clientOption);
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; the context passed to
     * later calls is ignored until destroyLocation clears the instance.
     */
    public synchronized static LocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocationManager(context);
        }
        return instance;
    }

    /**
     * Blocks the calling thread for 5 seconds between stopping and restarting. stopLocation clears
     * currentPoi, so the following startLocation does restart the client. An interrupt during the
     * wait skips the restart.
     */
    private void reAuthLocation(int amapErrorCode) {
        AILog.errorText("LocationManager", "reAuthLocation ,errorCode :" + amapErrorCode);
        try {
            stopLocation();
            Thread.sleep(5 * 1000);
            AmapKeySettings.getInstance().applyKeyForPackage(context);
            startLocation();
        } catch (InterruptedException e1) {
            AILog.infoText("LocationManager", "授权失败重启失败///" + "\n" + e1.getMessage());
        }
    }

    public void startLocation() {
        AILog.errorText("LocationManager", "start location ..." );
        // Repeated calls while running are ignored, because currentPoi is null only before the
        // first start or after stopLocation.
        if (currentPoi == null) {
            AILog.errorText("LocationManager", "start location 222..." );
            currentPoi = new PoiBean();
            locationClient.setLocationListener(this);
            locationClient.startLocation();
        }
    }

    public void setListener(PoiResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        AILog.infoText("LocationManager", "[LocationManager#onLocationChanged()] with: aMapLocation = [" + aMapLocation + "]");
        // A null location yields -1 here but is then ignored entirely by the check below.
        int errorCode = aMapLocation != null ? aMapLocation.getErrorCode() : -1;
        if (aMapLocation != null) {
            if (0 != errorCode) {
                //errCode等于0代表定位成功，其他的为定位失败
                AILog.errorText("LocationManager", "定位出错！ aMapLocation：" + aMapLocation.toString());
                AILog.errorText("LocationManager", "定位出错！ aMapLocation.getErrorCode()： " + errorCode + " ,aMapLocation.getLocationDetail()：" + aMapLocation.getLocationDetail());
                // Only error code 7 triggers the stop, key reapply and restart cycle; other errors
                // are logged and the fix is dropped.
                if (errorCode == 7) {
                    reAuthLocation(errorCode);
                }
            } else {
                AILog.debugText("LocationManager", " 定位成功， aMapLocation ： " + aMapLocation.toString());
                // Falling back to the province keeps cityName non-empty when the fix has a
                // province but no city.
                if (TextUtils.isEmpty(aMapLocation.getCity())) {
                    aMapLocation.setCity(aMapLocation.getProvince());
                }
                if (!TextUtils.isEmpty(String.valueOf(aMapLocation.getLatitude())) && !TextUtils.isEmpty(String.valueOf(aMapLocation.getLongitude()))) {
                    //当都不为空的时候才返回
                    currentPoi.setLatitude(aMapLocation.getLatitude());
                    currentPoi.setLongitude(aMapLocation.getLongitude());
                    currentPoi.setAddress(aMapLocation.getAddress());
                    currentPoi.setCityName(aMapLocation.getCity());
                    if (!TextUtils.isEmpty(aMapLocation.getPoiName())) {
                        currentPoi.setName(aMapLocation.getPoiName());
                    }
                    // The listener is notified on every successful fix even if the address is
                    // empty; a fuller result may follow from the reverse geocode.
                    if (listener != null) {
                        listener.onPoiResult(currentPoi);
                    }
                }
                if (TextUtils.isEmpty(aMapLocation.getAddress()) || TextUtils.isEmpty(aMapLocation.getCity())) {
                    AILog.infoText("LocationManager", "gps locate");
                    // Starting at 1000 makes the first lookup always run, as well as the first one
                    // after lastLocation is cleared. Example: a fix 300 meters from lastLocation
                    // is skipped, while one 1200 meters away starts a new lookup.
                    float distance = 1000;
                    if (lastLocation != null) {
                        distance = AMapUtils.calculateLineDistance(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude()));
                    }
                    AILog.infoText("LocationManager", "distance : " + distance);
                    if (distance >= 1000) {
                        lastLocation = aMapLocation;
                        // The geocoder is created on first need and reused afterwards.
                        if (geocodeSearch == null) {
                            geocodeSearch = new GeocodeSearch(context);
                            geocodeSearch.setOnGeocodeSearchListener(this);
                        }
                        AILog.infoText("LocationManager", "逆地理编码执行");
                        // Searches within 200 meters of the fix, with the point given in the
                        // autonavi coordinate system.
                        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(aMapLocation.getLatitude(), aMapLocation.getLongitude()), 200.0F, "autonavi");
                        geocodeSearch.getFromLocationAsyn(query);
                    }
                }
                AILog.infoText("LocationManager", "定位成功， aMapLocation ： End");
            }
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
        // 只使用逆地理编码结果
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        AILog.infoText("LocationManager", "[LocationManager#onRegeocodeSearched()] with: result = [" + result + "], i = [" + rCode + "]");
        // 1000 is the success code; the result is used only when it carries a non-empty formatted
        // address.
        if (rCode == 1000) {
            if (result != null && result.getRegeocodeAddress() != null && result.getRegeocodeAddress().getFormatAddress() != null) {
                RegeocodeAddress regeocodeAddress = result.getRegeocodeAddress();
                if (TextUtils.isEmpty(regeocodeAddress.getFormatAddress())) {
                    AILog.errorText("LocationManager", "逆地理编码失败1");
                    lastLocation = null;
                    return;
                }
                if (TextUtils.isEmpty(regeocodeAddress.getCity())) {
                    regeocodeAddress.setCity(regeocodeAddress.getProvince());
                }
                // The coordinates come from the query point, which is the fix that started the
                // lookup, not from any later fix.
                if (!TextUtils.isEmpty(String.valueOf(result.getRegeocodeQuery().getPoint().getLatitude())) && !TextUtils.isEmpty(String.valueOf(result.getRegeocodeQuery().getPoint().getLongitude())) && !TextUtils.isEmpty(regeocodeAddress.getFormatAddress()) && !TextUtils.isEmpty(regeocodeAddress.getCity())) {
                    PoiBean poi = new PoiBean();
                    poi.setLatitude(result.getRegeocodeQuery().getPoint().getLatitude());
                    poi.setLongitude(result.getRegeocodeQuery().getPoint().getLongitude());
                    poi.setAddress(regeocodeAddress.getFormatAddress());
                    poi.setCityName(regeocodeAddress.getCity());

                    AILog.infoText("LocationManager", "逆地理编码结果 ：　regeocodeAddress.getCity() : " + regeocodeAddress.getCity());
                    AILog.infoText("LocationManager", "逆地理编码结果 ：　mAMapLocation.getAddress() : " + regeocodeAddress.getFormatAddress());
                    AILog.infoText("LocationManager", "逆地理编码结果 ：　result.getRegeocodeQuery().getPoint().getLatitude() : " + result.getRegeocodeQuery().getPoint().getLatitude());
                    AILog.infoText("LocationManager", "逆地理编码结果 ：　result.getRegeocodeQuery().getPoint().getLongitude() : " + result.getRegeocodeQuery().getPoint().getLongitude());

                    // Returning here is the only path that keeps lastLocation; without a listener
                    // the code falls through and clears it as a failure.
                    if (listener != null) {
                        listener.onPoiResult(poi);
                        // After the first delivered result, the update interval grows from 5 to 30
                        // seconds by reapplying the shared option object.
                        if (!firstFixDone && locationClient != null && clientOption != null) {
                            firstFixDone = true;
                            AILog.errorText("LocationManager", "首次定位成功，回置定位监听");
                            clientOption.setInterval(30 * 1000L);
                            locationClient.setLocationOption(clientOption);
                        }
                        return;
                    }
                }
            }
        } else if (rCode == 1001 || rCode == 1002) {
            // 重新授权后再定位
            reAuthLocation(rCode);
        }
        // Reached on any non-success code, a missing address or a missing listener, and also after
        // a reauth for 1001 or 1002; clearing lastLocation lets the next fix start a lookup at
        // once.
        AILog.errorText("LocationManager", "逆地理编码失败2");
        lastLocation = null;

    }

    /**
     * 停止位置监听
     */
    public void stopLocation() {
        AILog.errorText("LocationManager", "stop location ..." );
        if (locationClient != null) {
            AILog.errorText("LocationManager", "stop location 222..." );
            locationClient.stopLocation();
            // Clearing currentPoi lets the next startLocation start the client again; the listener
            // is kept.
            currentPoi = null;
        }
    }

    /**
     * 释放资源
     */
    public void destroyLocation() {
        // The singleton instance is dropped, so the next getInstance builds a new one with its own
        // location client.
        AILog.errorText("LocationManager", " LocationManager destroyLocation()");
        // The instance is cleared even when the client is already gone; the other fields are reset
        // only while a client exists.
        instance = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.unRegisterLocationListener(this);
            locationClient.onDestroy();
            locationClient = null;
            clientOption = null;
            listener = null;
            currentPoi = null;
            AILog.errorText("LocationManager", "LocationManager destroyLocation");
        }
    }

}
