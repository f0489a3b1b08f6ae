/*
 * Handles a successful JSON reply for RequestHelper: it marks the request answered in the flag
 * shared with its timeout task, cancels that task, then passes type, reply and the original text
 * to the helper's listener as it is at that moment.
 */
package com.quavador.service.data;

import com.android.volley.Response;

import org.json.JSONObject;

import com.quavador.log.AILog;

class SuccessResponseListener implements Response.Listener<JSONObject> {

    final RequestHelper outer;

    final boolean[] result;

    final RequestTimeoutTask timeoutTask;

    final int type;

    final String queryTime;

    SuccessResponseListener(
            RequestHelper helper, boolean[] result,
            RequestTimeoutTask timeoutTask, int type, String queryTime) {

        outer = helper;
        this.result = result;
        this.timeoutTask = timeoutTask;
        this.type = type;
        this.queryTime = queryTime;
    }

    @Override
    public void onResponse(JSONObject response) {
        AILog.errorObject("result success=");
        result[0] = true;
        timeoutTask.cancel();
        // If the listener was cleared in the meantime, the reply is dropped.
        if (outer.listener != null)
            outer.listener.onResult(type, response,
                    queryTime);
    }

}
