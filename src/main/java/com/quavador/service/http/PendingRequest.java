/*
 * Holds the manager, result class, callback and base URL until RequestParams picks the method,
 * then sends the call on to HttpManager.get or post.
 */
package com.quavador.service.http;

import java.io.File;
import java.util.LinkedHashMap;

class PendingRequest implements RequestHandler {

    final HttpManager manager;
    final Class clazz;
    final ResponseCallback callBack;
    final String url;

    PendingRequest(HttpManager manager, Class clazz, ResponseCallback callBack, String url) {
        this.manager = manager;
        this.clazz = clazz;
        this.callBack = callBack;
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }

    /**
     * Uses the URL argument, which RequestParams has already extended with the query string, not
     * the stored base URL.
     */
    @Override
    public void get(String url) {
        manager.get(url, clazz, callBack);
    }

    @Override
    public void post(LinkedHashMap<String, String> stringLinkedHashMap, LinkedHashMap<String, File> fileLinkedHashMap) {
        manager.post(url, clazz, stringLinkedHashMap, fileLinkedHashMap, callBack);
    }
}
