/*
 * Failure that carries the server's reason text; ErrorCodes maps it to 106.
 */
package com.quavador.service.http;

import com.android.volley.VolleyError;

public class ResultError extends VolleyError {
    public ResultError(String exceptionMessage) {
        super(exceptionMessage);
    }
}
