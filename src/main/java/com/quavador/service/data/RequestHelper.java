/*
 * Keeps one process-wide Volley request queue and image loader and sends JSON requests whose
 * outcome goes to a single RequestCallback. setListener must be called first, since
 * sendJsonRequest drops requests while no listener is set. Each request shares a one-element flag
 * array with its success listener, its error listener and a timeout task that a shared Timer fires
 * after 8 seconds.
 */
package com.quavador.service.data;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.Timer;

import com.quavador.log.AILog;

public class RequestHelper {
    private static RequestHelper instance;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private static Context appContext;
    RequestCallback listener;
    private Timer timer = new Timer();

    private RequestHelper(Context context) {
        appContext = context;
        requestQueue = getRequestQueue();
        imageLoader = new ImageLoader(requestQueue,
                new MemoryImageCache(this));
    }

    /**
     * The context from the first call is kept for the queue; contexts from later calls are
     * ignored.
     */
    public static synchronized RequestHelper getInstance(Context context) {
        if (instance == null) {
            instance = new RequestHelper(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // The queue is built on the application context of the stored one.
            requestQueue = Volley.newRequestQueue(appContext
                    .getApplicationContext());
        }
        return requestQueue;
    }

    public void sendJsonRequest(int type, int requestMethod, String url,
                                String text) {

        if (listener == null) {
            AILog.infoText("VolleyHelper", "JsonObjectRequest listenner null");
            return;
        }

        boolean[] result = {false};
        // Each request has its own tag, so a timeout cancels only its own request.
        Object tag = new Object();

        // The timeout task is given the listener as it is now, while SuccessResponseListener reads
        // the helper's listener when the reply arrives; text travels to both listeners as
        // queryTime.
        RequestTimeoutTask requestTimeoutTask = new RequestTimeoutTask(this, result, tag, type,  listener);

        timer.schedule(requestTimeoutTask, 8 * 1000);

        // 建立JSONObjectRequest对象
        JsonObjectRequest jsonRequest = new JsonObjectRequest(requestMethod,
                url, new SuccessResponseListener(this, result, requestTimeoutTask, type, text),
                new RequestErrorListener(this, result, requestTimeoutTask, type, text));

        // 500 seconds with no retries leaves Volley's own timeout far behind the 8-second timer.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                500 * 1000,
                0,
                1f));

        addToRequestQueue(jsonRequest, tag);

        AILog.infoText(RequestHelper.class.getSimpleName(),"request");
    }

    /**
     * 设置请求监听器
     */
    public void setListener(RequestCallback listener) {
        this.listener = listener;
    }

    public <T> void addToRequestQueue(Request<T> req, Object tag) {
        req.setTag(tag);
        getRequestQueue().add(req);
    }

    /**
     * 清楚监听器
     */
    public void clearListener() {
        if (listener != null)
            listener = null;
    }
}
