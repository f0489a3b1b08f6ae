/*
 * Target that RequestParams drives: it reads the base URL, then calls get or post.
 */
package com.quavador.service.http;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * http请求执行接口
 */
public interface RequestHandler {
    public String getUrl();

    public void get(String url);

    public void post(LinkedHashMap<String, String> params, LinkedHashMap<String, File> files);
}
