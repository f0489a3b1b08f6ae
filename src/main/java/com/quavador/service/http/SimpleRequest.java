/*
 * Volley request that can build a multipart body and turns the reply into a typed result. A 200
 * body is first read as a Result envelope: status success yields the whole JSON parsed into the
 * target class, status error yields a ResultError, and anything else a ParseError. Subclasses turn
 * on multipart by returning files from getFiles, and then getBody and getBodyContentType share one
 * boundary. Success reaches the callback through deliverResponse, failures through the error
 * listener.
 */
package com.quavador.service.http;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

import com.quavador.log.AILog;

/**
 * 简单的http请求类，提供基本get、post方法
 *
 * @param <T>
 */
public class SimpleRequest<T> extends Request<T> {

    final String TAG = "SimpleRequest";
    Class<T> mClazz;
    ResponseCallback callBack;
    /**
     * One boundary per request, named both in the multipart body and in its content type.
     */
    private final String boundary = UUID.randomUUID().toString();

    /**
     * Every request gets one attempt with a 12500 ms timeout; with zero retries the backoff
     * multiplier never comes into play.
     */
    public SimpleRequest(int method, String url, Class<T> clazz, ResponseCallback<T> callBack, Response.ErrorListener listener) {
        super(method, url, listener);
        this.callBack = callBack;
        this.mClazz = clazz;

        //此处设置重试策略
        setRetryPolicy(new DefaultRetryPolicy(
                12500,//超时时间
                0, //不重试
                1.0F//退避乘数
        ));
    }


    /**
     * 默认get请求类
     *
     * @param url
     * @param clazz
     * @param callBack
     * @param listener
     */
    public SimpleRequest(String url, Class<T> clazz, ResponseCallback<T> callBack, Response.ErrorListener listener) {
        this(Method.GET, url, clazz, callBack, listener);
    }

    /**
     * Writes the file parts first, then each param as a text/plain UTF-8 part, into a STRICT
     * multipart entity that uses this request's boundary; the two logged lengths show the size
     * before and after the text parts.
     */
    private MultipartEntity buildEntity(Map<String, File> files, Map<String, String> params) {
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.STRICT, boundary, null);
        Iterator fileIter = files.entrySet().iterator();
        while (fileIter.hasNext()) {
            Map.Entry<String, File> fileEntry = (Map.Entry) fileIter.next();
            entity.addPart(fileEntry.getKey(), new FileBody(fileEntry.getValue()));
        }
        AILog.debugText(TAG, "[buildEntity] file size:" + files.size() + " --files length:" + entity.getContentLength());
        ContentType ct = ContentType.create("text/plain", "UTF-8");

        Iterator paramIter = params.entrySet().iterator();

        while (paramIter.hasNext()) {
            Map.Entry<String, String> paramEntry = (Map.Entry) paramIter.next();
            entity.addPart(paramEntry.getKey(), new StringBody(paramEntry.getValue(), ct));
        }
        AILog.debugText(TAG, "[buildEntity]  content length:" + entity.getContentLength());
        return entity;
    }

    @Override
    protected void deliverResponse(T response) {
        // Volley calls this after parseNetworkResponse succeeds; onSuccess comes before onFinish,
        // and with no callback the result is discarded.
        if (callBack != null) {
            callBack.onSuccess(response);
            callBack.onFinish();
        }
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Only a non-empty getFiles turns on multipart; otherwise Volley's default body applies,
        // which form-encodes getParams and is null when there are none.
        if (getFiles() != null && getFiles().size() > 0) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                MultipartEntity multipartEntity = buildEntity(getFiles(), getParams());
                multipartEntity.writeTo(bos);
                return bos.toByteArray();
            } catch (IOException e) {
                AILog.errorText(TAG, "[getBody] IOException:" + e.getMessage());
                // If writing fails, the request fails instead of going out without its files.
                throw new AuthFailureError(e.getMessage());
            }
        }
        return super.getBody();
    }


    @Override
    public String getBodyContentType() {
        if (getFiles() != null && getFiles().size() > 0) {
            // Must name the same boundary field that buildEntity writes, or the server could not
            // split the parts.
            return "multipart/form-data; boundary=" + boundary;
        }
        return super.getBodyContentType();
    }


    /**
     * Hook for subclasses; returning null here means a plain SimpleRequest, including every GET,
     * sends no multipart body.
     */
    public Map<String, File> getFiles() {
        return null;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        AILog.debugText(TAG, "response   statusCode:" + response.statusCode + " --data:" + response.data + " -- headers:" + response.headers);
        // Only 200 is parsed; a 201 or 204, for example, falls to the last branch and becomes
        // ServerError, code 102.
        if (response.statusCode == 200) {
            try {
                // HttpHeaderParser takes the charset from Content-Type and falls back to
                // ISO-8859-1 when none is given.
                String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                AILog.debugText(TAG, "http result:" + jsonString);
                try {
                    // The same JSON is parsed twice: first as a Result to read the status, then,
                    // on success, as a whole into mClazz.
                    Result result = new Gson().fromJson(jsonString, Result.class);
                    if (result != null && "success".equals(result.status)) {
                        // Void as the target class means the caller wants only the outcome, so a
                        // null payload is delivered.
                        if (mClazz == Void.class || mClazz.equals(Void.class)) {
                            return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
                        } else {
                            return Response.success(new Gson().fromJson(jsonString, mClazz), HttpHeaderParser.parseCacheHeaders(response));
                        }
                    } else if (result != null && "error".equals(result.status)) {
                        AILog.errorText(TAG, "result is error");
                        return Response.error(new ResultError(result.reason));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A Gson failure, a null envelope, or a status other than success or error all end
                // here as ParseError, code 100.
                AILog.errorText(TAG, "result parser error");
                return Response.error(new ParseError());
            } catch (UnsupportedEncodingException e) {
                AILog.errorText(TAG, "result pars error");
                return Response.error(new ParseError(e));
            }
        } else if (response.statusCode == 504) {
            // A 504 is reported as NetworkError, so ErrorCodes gives 101 instead of the 102 used
            // for other statuses.
            AILog.errorText(TAG, "http 504 error");
            return Response.error(new NetworkError());
        } else {
            AILog.errorText(TAG, "http other error");
            return Response.error(new ServerError());
        }
    }
}
