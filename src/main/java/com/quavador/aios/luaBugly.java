/*
 * Static helper that logs a script error and then throws it as LuaRuntimeException, so
 * postException never returns normally.
 */
package com.quavador.aios;

import com.quavador.log.AILog;

public class luaBugly {

    private luaBugly() {}

    public static void postException(String err) {
        AILog.infoText("luaBugly",err);
        throw new luaBugly.LuaRuntimeException(err);
    }

    static class LuaRuntimeException extends RuntimeException {
        public LuaRuntimeException(String err) {
            super(err);
        }
    }
}
