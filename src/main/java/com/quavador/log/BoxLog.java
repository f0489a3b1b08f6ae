package com.quavador.log;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoxLog extends LogSink {
    public static void printBox(String tag, String message, String header) {
        try {
            // JSON-looking text is re-indented four spaces; if parsing fails, the text prints
            // unchanged.
            if (message.startsWith("{")) {
                message = new JSONObject(message).toString(4);
            } else if (message.startsWith("[")) {
                message = new JSONArray(message).toString(4);
            }
        } catch (JSONException ignore) {
        }

        setBoxed(tag, true);
        // the third argument is printed above the message
        String[] lines = (header + lineSeparator + message).split(lineSeparator);
        // An empty header still leaves a blank first line, since split keeps leading empty strings.
        for (String line : lines) {
            Log.d(tag, "║ " + line);
        }
        setBoxed(tag, false);
    }
}
