/*
 * Percent-encodes text as UTF-8 form data, so a space becomes + and non-ASCII characters become
 * %XX byte sequences. If the charset were rejected, it logs and returns the input unchanged.
 */
package com.quavador.service.aimap.util;

import com.quavador.log.AILog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlEncoder {
    public static String encodeUrl(String text) {
        String utf8Url = text;
        try {
            utf8Url = URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            AILog.debugText("Exception", "编码错误");
            e.printStackTrace();
        }
        return utf8Url;
    }
}
