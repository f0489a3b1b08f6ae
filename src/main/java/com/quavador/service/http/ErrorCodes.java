/*
 * Turns a failed Volley request into a numeric code for ResponseCallback.onError by testing the
 * error's runtime type, checking subclasses before their parents.
 */
package com.quavador.service.http;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.RedirectError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

public class ErrorCodes {

    /**
     * 转为ErrorCode
     */
    public static int toErrorCode(VolleyError volleyError) {
        // A ResultError means the HTTP exchange worked but the body's status was error, so it gets
        // 106, apart from the transport codes.
        if (volleyError instanceof ResultError) {
//            result error
            return 106;
        } else {
//            http
            if (volleyError instanceof ParseError) {
                return 100;
            }
            // NoConnectionError is a NetworkError, so it is checked first.
            if (volleyError instanceof NoConnectionError) {
                return 103;
            }
            if (volleyError instanceof NetworkError) {
                return 101;
            }
            if (volleyError instanceof ServerError) {
                return 102;
            }
            if (volleyError instanceof TimeoutError) {
                return 104;
            }
            if (volleyError instanceof RedirectError) {
                return 105;
            }

        }
        // Any other type gets 0, for example the AuthFailureError that SimpleRequest.getBody
        // throws when it cannot write the multipart body.
        return 0;
    }
}
