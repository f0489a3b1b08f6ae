/*
 * Reports a request's type, its JSON response or null, and an id.
 */
package com.quavador.service.data;

import org.json.JSONObject;

public interface RequestCallback {
    void onResult(int type, JSONObject response, String id);
}
