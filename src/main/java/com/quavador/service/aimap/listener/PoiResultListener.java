package com.quavador.service.aimap.listener;

import com.quavador.service.aimap.bean.PoiBean;

/**
 * POI结果监听器接口
 */
public interface PoiResultListener {
    // 当结果返回时的回调方法
    void onPoiResult(PoiBean poiBean);
}
