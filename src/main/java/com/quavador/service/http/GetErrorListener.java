/*
 * Receives a failed GET from Volley and passes the error's message and its ErrorCodes number to
 * the callback, then calls onFinish, so onFinish ends both outcomes.
 */
package com.quavador.service.http;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class GetErrorListener implements Response.ErrorListener {

    final VolleyHttpClient volleyHttpClient;
    final ResponseCallback callBack;

    GetErrorListener(VolleyHttpClient volleyHttpClient, ResponseCallback callBack) {
        this.volleyHttpClient = volleyHttpClient;
        this.callBack = callBack;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // With no callback, the failure is dropped silently.
        if (callBack != null) {
            callBack.onError(error.getMessage(), ErrorCodes.toErrorCode(error));
            callBack.onFinish();
        }
    }
}
