/*
 * Runs location and POI searches through map providers, keeping the Context from init in a static
 * field for every later call. Each search checks its location, starts one SearchTimeoutTask on the
 * shared timer, then sends the same request to two searchers, which both report to that task.
 * Types 1 and 4 go to the Baidu searcher with SDK mode MODE_BD09; any other type goes to the Amap
 * searcher with MODE_GCJ02. init must run before the search, destroy and start/stop calls, because
 * those pass appContext to getInstance.
 */
package com.quavador.service.aimap;

import android.content.Context;

import com.quavador.log.AILog;
import com.quavador.service.aimap.listener.JsonResultListener;
import com.quavador.service.aimap.listener.PoiResultListener;
import com.quavador.service.aimap.bean.PoiBean;
import com.quavador.service.aimap.location.LocationManager;
import com.quavador.service.aimap.poisearch.AmapPoiSearcher;
import com.quavador.service.aimap.poisearch.BaiduPoiSearcher;
import com.quavador.service.aimap.poisearch.SdkPoiSearcher;
import com.quavador.service.aimap.util.CoordTransform;

import java.util.Timer;

/**
 * AI地图能力
 * 高德地图能力，百度地图能力，以及百度，高德AIMapSDK包调用
 * 1.定位；2.poi检索；3.附近检索。
 */

public class AIMap {
    /**
     * Set only by init; the search methods and destroyResources pass it on unchecked, while
     * startLocation and stopLocation log an error when it is null.
     */
    private static Context appContext;

    /**
     * A single shared Timer, so the timeout tasks of all searches run one at a time on its one
     * background thread.
     */
    private static Timer timer = new Timer();

    /**
     * 附近poi检索
     *
     * @param type     接口类型
     * @param keywords 关键词
     * @param distance 搜索半径
     * @param callback 回调
     * @param location 地址信息经纬度（百度地图 ：BD09  高德地图：GCJ02）
     * @return 错误类型（0 成功）
     */
    public static int searchNearby(int type, String keywords, int distance, JsonResultListener callback, PoiBean location) {
        // A zero longitude or latitude counts as "no fix", so a point lying exactly on the equator
        // or the prime meridian is also rejected with code 9.
        if (location == null || 0.0 == location.getLongitude() || 0.0 == location.getLatitude()) {
            AILog.errorText("AIMap", "附件检索检索定位信息获取失败，请检查定位配置！");
            AILog.errorText("AIMap", "错误类型 ：9");
            return 9;
        } else {
            // One task receives both searchers' results and answers the caller once; it is
            // scheduled before the radius check, so it runs 8000 ms later on every path past the
            // location check.
            SearchTimeoutTask timeoutTask = new SearchTimeoutTask(callback);
            timer.schedule(timeoutTask, 8000);
            // Out-of-range radii fall back to the maximum: 0, -10 or 6000 all become 5000, while 1
            // to 5000 pass through unchanged.
            if (distance <= 0 || distance > 5000) {
                AILog.errorText("AIMap", "附近检索传入半径值非法，设置默认半径 5000");
                distance = 5000;
            }
            if (type == 1 || type == 4) {
                AILog.infoText("AIMap", "getLocation() 检测到使用百度坐标类型，转换成BD09坐标类型");
                // The caller's PoiBean is changed in place, so after this call it holds the
                // converted coordinates, not the ones passed in.
                PoiBean bean = CoordTransform.gcjEncrypt(location.getLatitude(), location.getLongitude());
                location.setLongitude(bean.getLongitude());
                location.setLatitude(bean.getLatitude());
                BaiduPoiSearcher.getInstance(appContext).searchAround(timeoutTask, keywords, location, distance);
                SdkPoiSearcher.getInstance(appContext).searchAround(timeoutTask, keywords, location, SdkPoiSearcher.MODE_BD09);
            } else {
                AmapPoiSearcher.getInstance(appContext).searchAround(timeoutTask, keywords, location, distance);
                SdkPoiSearcher.getInstance(appContext).searchAround(timeoutTask, keywords, location, SdkPoiSearcher.MODE_GCJ02);
            }
            AILog.infoText("AIMap", "错误类型 ：0");
        }
        return 0;
    }

    /**
     * poi检索
     *
     * @param type      接口类型
     * @param keywords  关键词
     * @param location  地址信息经纬度（百度地图 ：BD09  高德地图：GCJ02）
     * @param callback  回调
     * @param localcity 本地城市
     * @return 错误类型（0 成功）
     */
    public static int searchPoiByCity(int type, String keywords, JsonResultListener callback, PoiBean location, String localcity) {
        // Unlike searchNearby, only null is rejected here; zero coordinates are passed on to the
        // searchers.
        if (location == null) {
            AILog.errorText("AIMap", "导航poi检索定位城市获取失败，请检查定位配置！");
            AILog.errorText("AIMap", "错误类型 ：8");
            return 8;
        }
        SearchTimeoutTask timeoutTask = new SearchTimeoutTask(callback);
        timer.schedule(timeoutTask, 8000);
        if (type == 1 || type == 4) {
            AILog.infoText("AIMap", "getLocation() 检测到使用百度坐标类型，转换成BD09坐标类型");
            PoiBean bean = CoordTransform.gcjEncrypt(location.getLatitude(), location.getLongitude());
            location.setLongitude(bean.getLongitude());
            location.setLatitude(bean.getLatitude());
            BaiduPoiSearcher.getInstance(appContext).searchKeyword(timeoutTask, keywords, location, localcity);
            SdkPoiSearcher.getInstance(appContext).searchPoi(keywords, location, timeoutTask, SdkPoiSearcher.MODE_BD09);
        } else {
            AmapPoiSearcher.getInstance(appContext).searchKeyword(timeoutTask, keywords, location, localcity);
            SdkPoiSearcher.getInstance(appContext).searchPoi(keywords, location, timeoutTask, SdkPoiSearcher.MODE_GCJ02);
        }
        AILog.infoText("AIMap", "错误类型 ：0");
        return 0;
    }

    /**
     * 初始化定位
     *
     * @param context  上下文
     * @param listener 回调
     */
    public static int init(Context context, PoiResultListener listener) {
        // The Context is stored before the LocationManager calls, since both those calls and every
        // later AIMap call read appContext.
        appContext = context;
        LocationManager.getInstance(appContext).setListener(listener);
        LocationManager.getInstance(appContext).startLocation();
        return 0;
    }

    /**
     * 释放定位资源
     */
    public static void destroyResources() {
        // No null check here, unlike startLocation and stopLocation.
        LocationManager.getInstance(appContext).destroyLocation();
        AILog.errorText("AIMap", " aimap destroyResources()");
    }

    public static void startLocation() {
        if (appContext != null) {
            LocationManager.getInstance(appContext).startLocation();
        } else {
            AILog.errorText("AIMap", "AIMap  startLocation()  Context null !!!");
        }

    }

    public static void stopLocation() {
        if (appContext != null) {
            LocationManager.getInstance(appContext).stopLocation();
        } else {
            AILog.errorText("AIMap", "AIMap  stopLocation()  Context null !!!");
        }
    }

}
