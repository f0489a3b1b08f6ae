/*
 * Fires when a tagged Volley request has not finished in time, cancelling that request and
 * reporting a null response.
 */
package com.quavador.service.data;

import java.util.TimerTask;

import com.quavador.log.AILog;

class RequestTimeoutTask extends TimerTask {
    private boolean[] result = new boolean[]{false};
    final RequestHelper helper;
    private Object tag;
    private RequestCallback callback;
    private int type;

    public RequestTimeoutTask(RequestHelper requestHelper, boolean[] done, Object tag, int type, RequestCallback callback) {
        super();
        this.helper = requestHelper;
        // Only the value of done[0] at construction is copied into this task's own array; later
        // writes to done do not reach it, so it is cancel() that stops run().
        this.result[0] = done[0];
        this.tag = tag;
        this.type = type;
        this.callback = callback;
    }

    @Override
    public void run() {
        AILog.verboseObject("result=" + this.result[0]);
        if (!this.result[0]) {
            AILog.verboseObject("result=" + this.result[0]);
            // Cancels every queued request carrying this tag; the callback is then given the type
            // with a null response and a null id.
            this.helper.getRequestQueue().cancelAll(this.tag);
            // After clearListener the report is dropped, as the response listeners drop theirs.
            if (this.callback != null && this.helper.listener != null) {
                this.callback.onResult(this.type, null, null);
            }
        }
    }
}
