/*
 * Owns one Volley RequestQueue built on VolleyHttpStack and turns each get or post into a queued
 * SimpleRequest or PostRequest, paired with a listener that reports failures to the same callback.
 */
package com.quavador.service.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.util.Map;

import com.quavador.log.AILog;

final class VolleyHttpClient<T> {
    private RequestQueue requestQueue;
    private String logTag = "VolleyHttp";

    //   创建http请求客户端
    VolleyHttpClient(Context context) {
        requestQueue = Volley.newRequestQueue(context, new VolleyHttpStack());
    }

    //参数日志构造
    private String buildLogUrl(String url, Map<String, String> params) {
        // For the debug log only: "u" with {a=1, b=2} gives "u?a=1  b=2  " with values unencoded,
        // and null params leave "u?".
        url = url + "?";
        if (params != null) {
            for (String key : params.keySet()) {
                url = url + key + "=" + params.get(key) + "  ";
            }
        }
        return url;
    }

    /**
     * get 方法请求
     *
     * @param url
     * @param callBack
     */
    void get(String url, Class<T> clazz, ResponseCallback callBack) {
        // onStart runs on the calling thread before the request is queued, so it comes before
        // onSuccess or onError, which arrive later from Volley.
        if (callBack != null) {
            callBack.onStart();
        }
        AILog.debugText(logTag, "method:get url:" + url);
        Request<T> request = new SimpleRequest<T>(Request.Method.GET, url, clazz, callBack, new GetErrorListener(this, callBack));
        requestQueue.add(request);
    }

    /**
     * post 请求
     *
     * @param url
     * @param params   定义参数列表
     * @param callBack 当前请求结果回调
     */
    void post(String url, Class<T> clazz, Map<String, String> params, Map<String, File> files, ResponseCallback callBack) {
        if (callBack != null) {
            callBack.onStart();
        }
        AILog.debugText(logTag, "method:post url:" + buildLogUrl(url, params));
        // The same callback goes to the request for success and to PostErrorListener for failure,
        // so both outcomes end in onFinish.
        Request<T> request = new PostRequest(this, Request.Method.POST, url, clazz, callBack, new PostErrorListener(this, callBack), params, files);
        requestQueue.add(request);
    }

}
