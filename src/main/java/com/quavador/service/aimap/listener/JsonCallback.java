package com.quavador.service.aimap.listener;

import org.json.JSONObject;

/**
 * JSON结果回调接口
 */
public interface JsonCallback {
    // 当JSON结果返回时的回调方法
    void onJsonResult(JSONObject json);
}
