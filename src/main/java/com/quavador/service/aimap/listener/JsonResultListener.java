package com.quavador.service.aimap.listener;

import org.json.JSONObject;

/**
 * JSON结果监听器接口
 */
public interface JsonResultListener {
    // 当收到JSON结果时的回调方法
    void onResult(JSONObject jsonResult);
}
