package com.quavador.aios.storage;

import java.io.UnsupportedEncodingException;

import com.quavador.log.AILog;

public class StringUtil {

    /**
     * 对输入的字节进行utf-8 编码
     *
     * @param bytes need to convert
     * @return null if error occurs
     */
    public static String bytesToString(byte[] bytes) {
        // Gives null only if UTF-8 is unsupported; a null array throws NullPointerException.
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            AILog.errorText("StringUtil", e.toString());
            return null;
        }
    }

}
