/*
 * POST request that feeds its stored params and files to SimpleRequest's body hooks; a non-empty
 * file map switches the body to multipart, otherwise Volley form-encodes the params.
 */
package com.quavador.service.http;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.io.File;
import java.util.Map;

class PostRequest<T> extends SimpleRequest<T> {

    final VolleyHttpClient volleyHttpClient;
    final Map<String, String> params;
    final Map<String, File> files;

    PostRequest(VolleyHttpClient client, int method, String url, Class<T> clazz, ResponseCallback<T> callBack, Response.ErrorListener listener, Map<String, String> params, Map<String, File> fileMap) {
        super(method, url, clazz, callBack, listener);
        this.volleyHttpClient = client;
        this.params = params;
        this.files = fileMap;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    public Map<String, File> getFiles() {
        // A null or empty map returns the base null, so getBody and getBodyContentType keep
        // Volley's form encoding.
        if (files != null && files.size() > 0) {
            return files;
        }
        return super.getFiles();
    }
}
