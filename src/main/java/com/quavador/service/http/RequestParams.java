/*
 * Collects parameters in insertion order and, on execute, sends them as a query string on a GET or
 * as the body of a POST, depending on which factory created the object.
 */
package com.quavador.service.http;

import java.io.File;
import java.net.URLEncoder;
import java.util.LinkedHashMap;

/**
 * Params
 */
public class RequestParams {

    private LinkedHashMap<String, String> params;
    private LinkedHashMap<String, File> files;
    //请求发送格式
    private int mode;

    //    地址参数类型请求
    private static final int URL = 0;
    //    文本参数+文件类型请求
    private static final int MULTIPART = 1;

    private RequestParams(int mode) {
        this.params = new LinkedHashMap<String, String>();
        this.files = new LinkedHashMap<String, File>();
        this.mode = mode;
    }

    public static RequestParams createUrlParams() {
        return new RequestParams(URL);
    }

    public static RequestParams createMultipartParams() {
        return new RequestParams(MULTIPART);
    }

    /**
     * A repeated key replaces its value but keeps the key's first position; returns this for
     * chaining.
     */
    public RequestParams add(String key, String value) {
        params.put(key, value);
        return this;
    }

    /**
     * 请求参数构造
     */
    private final String buildQueryString(String url) {
        Object[] keys = params.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            String key = String.valueOf(keys[i]);
            if (i == 0 && !url.contains("?")) {
                url += "?" + (key + "=" + URLEncoder.encode(params.get(key)));
            } else {
                url += "&" + (key + "=" + URLEncoder.encode(params.get(key)));
            }
        }
        return url;
    }

    public void execute(RequestHandler handler) {
        if (mode == URL) {
            handler.get(buildQueryString(handler.getUrl()));
        } else if (mode == MULTIPART) {
            handler.post(params, files);
        }
    }

}
