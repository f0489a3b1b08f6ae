package com.quavador.service.aimap.util;

public class TelephoneUtil {
    /**
     * Takes the first number of a tel list separated by ',' or ';' and keeps only its digits,
     * '+' and '-', e.g. " (0571) 8888-1234;0571-5678" becomes "05718888-1234".
     */
    public static String normalize(String tel) {
        return tel.trim().split("[,;]", 2)[0].replaceAll("[^0-9+\\-]", "");
    }
}
