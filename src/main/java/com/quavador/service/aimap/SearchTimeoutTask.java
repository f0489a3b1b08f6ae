/*
 * Merges the two results of one search and answers its listener once, within an 8 s limit. A
 * non-null URL result wins and is delivered at once; a null one makes any SDK result, stored or
 * later, the answer. If the timer fires first, run delivers the stored SDK result, which may be
 * null, and every later URL result is dropped.
 */
package com.quavador.service.aimap;

import com.quavador.log.AILog;
import com.quavador.service.aimap.listener.JsonCallback;
import com.quavador.service.aimap.listener.JsonReceiver;
import com.quavador.service.aimap.listener.JsonResultListener;

import java.util.TimerTask;

import org.json.JSONObject;

class SearchTimeoutTask extends TimerTask implements JsonReceiver, JsonCallback {

    JsonResultListener callback;
    JSONObject pendingResult;
    /**
     * Set only after a null URL result; until then SDK results are held in pendingResult rather
     * than delivered.
     */
    private boolean resultReady = false;

    public SearchTimeoutTask(JsonResultListener callback) {
        this.callback = callback;
    }

    @Override
    public void onJsonResult(JSONObject urlResult) {
        // Stops the timer so the callback is not invoked a second time; once the timer has run,
        // the search is answered and a late URL result is dropped.
        if (!cancel()) {
            return;
        }
        if (urlResult != null) {
            callback.onResult(urlResult);
            AILog.infoText("AIMap", "URL结果回调");
            AILog.infoText("AIMap", "回调结果："+urlResult);
        } else {
            resultReady = true;
            if (pendingResult != null) {
                callback.onResult(pendingResult);
                AILog.infoText("AIMap", "SDK结果回调");
                AILog.infoText("AIMap", "回调结果："+pendingResult);
            }
        }
    }

    @Override
    public void onJsonReceived(JSONObject sdkResult) {
        // Before resultReady is set, a new SDK result replaces any held one, so only the latest is
        // kept.
        if (resultReady) {
            callback.onResult(sdkResult);
            AILog.infoText("AIMap", "SDK结果回调");
            AILog.infoText("AIMap", "回调结果："+sdkResult);
        }else {
            pendingResult = sdkResult;
        }
    }

    @Override
    public void run() {
        // Cancelling here makes cancel() in onJsonResult return false, so a URL result arriving
        // after the timeout is not delivered a second time.
        cancel();
        callback.onResult(pendingResult);
        AILog.infoText("AIMap", "SDK结果回调");
        AILog.infoText("AIMap", "回调结果："+pendingResult);
    }
}
