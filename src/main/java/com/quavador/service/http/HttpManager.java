/*
 * Shared entry point that owns one VolleyHttpClient and lets RequestParams choose its GET or POST
 * path through a PendingRequest.
 */
package com.quavador.service.http;

import android.content.Context;

import java.io.File;
import java.util.Map;

/**
 * http 请求管理类
 * @param <T>
 */
public class HttpManager<T> {
    //http请求客户端
    private VolleyHttpClient<T> volleyHttp;
    /**
     * This is a raw type, so one instance serves every T, and the generic parameter is not checked
     * across calls.
     */
    private static HttpManager instance;

    private HttpManager(Context context) {
        volleyHttp = new VolleyHttpClient<T>(context);
    }

    /**
     * Synchronized lazy creation: the first context passed builds the client, and later calls
     * return that same instance whatever context they pass.
     */
    public synchronized static HttpManager getInstance(Context context) {
        if (instance == null) {
            instance = new HttpManager(context);
        }
        return instance;
    }

    final void get(String url, Class<T> clazz, ResponseCallback<T> callBack) {
        volleyHttp.get(url, clazz, callBack);
    }

    final void post(String url, Class<T> clazz, Map<String, String> params, Map<String, File> files, ResponseCallback<T> callBack) {
        volleyHttp.post(url, clazz, params, files, callBack);
    }

    public void execute(String url, RequestParams requestParams, Class<T> clazz, ResponseCallback callBack) {
        requestParams.execute(new PendingRequest(this, clazz, callBack, url));
    }
}
