/*
 * Handles a failed Volley request by flagging the shared result array, cancelling the request's
 * timeout task and reporting the failure to the helper's listener.
 */
package com.quavador.service.data;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavador.log.AILog;

class RequestErrorListener implements Response.ErrorListener {
    final RequestHelper helper;
    final boolean[] result;
    final RequestTimeoutTask requestTask;
    final int type;
    final String queryTime;

    RequestErrorListener(RequestHelper requestHelper, boolean[] result, RequestTimeoutTask timeoutTask, int type, String queryTime) {
        this.helper = requestHelper;
        this.result = result;
        this.requestTask = timeoutTask;
        this.type = type;
        this.queryTime = queryTime;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        volleyError.printStackTrace();
        AILog.errorObject("result error=" + volleyError.getMessage());
        // The timeout task is cancelled before the listener is called, so it will not also report
        // this request; the listener gets a null response with the query time as id.
        this.result[0] = true;
        this.requestTask.cancel();
        if (this.helper.listener != null) {
            this.helper.listener.onResult(this.type, null, this.queryTime);
        }
    }
}
