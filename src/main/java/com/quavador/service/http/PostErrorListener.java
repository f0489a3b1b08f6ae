/*
 * Error side of a POST: gives the callback the VolleyError's message and its ErrorCodes number,
 * then calls onFinish; with no callback nothing happens.
 */
package com.quavador.service.http;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * post 请求错误返回
 */
class PostErrorListener implements Response.ErrorListener {
    final VolleyHttpClient volleyHttpClient;
    final ResponseCallback callBack;

    PostErrorListener(VolleyHttpClient client, ResponseCallback callBack) {
        this.volleyHttpClient = client;
        this.callBack = callBack;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (callBack != null) {
            callBack.onError(error.getMessage(), ErrorCodes.toErrorCode(error));
            callBack.onFinish();
        }
    }
}
