/*
 * Checks HTTPS host names by passing each hostname and session to the platform's default verifier,
 * which is captured once when the class loads, and returns its answer unchanged.
 */
package com.quavador.service.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * 主机名校验类，交由平台默认的主机名校验
 */
final class AllowAllHostnameVerifier implements HostnameVerifier {
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return PLATFORM_VERIFIER.verify(hostname, session);
    }
}
