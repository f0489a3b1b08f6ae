package com.quavador.service.data;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavador.log.AILog;

/**
 * Volley error path: logs the error, cancels the pending timeout task and reports a null response,
 * passing the query time as the id.
 */
class RequestErrorListener implements Response.ErrorListener {
    /** synthetic: this$0 */
    final RequestHelper this$0;
    final boolean[] result;
    final RequestTimeoutTask requestTask;
    final int type;
    final String queryTime;

    RequestErrorListener(RequestHelper requestHelper, boolean[] b, RequestTimeoutTask timeoutTask, int i, String str) {
        this.this$0 = requestHelper;
        this.result = b;
        this.requestTask = timeoutTask;
        this.type = i;
        this.queryTime = str;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        volleyError.printStackTrace();
        AILog.errorObject("result error=" + volleyError.getMessage());
        this.result[0] = true;
        // Cancelling stops the timeout task from running if it has not fired yet, so the listener
        // is not also called with a null result by the timer.
        this.requestTask.cancel();
        if (this.this$0.listener != null) {
            this.this$0.listener.onResult(this.type, null, this.queryTime);
        }
    }
}
