package com.quavador.service.aimap.listener;

import org.json.JSONObject;

/**
 * JSON消息接收器接口
 */
public interface JsonReceiver {

    /**
     * 当收到消息时被调用
     *
     * @param json 收到的消息的内容，json 格式
     */
    void onJsonReceived(JSONObject json);

}
