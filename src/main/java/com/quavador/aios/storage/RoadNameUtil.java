package com.quavador.aios.storage;

/**
 * Turns spoken national and provincial road names into road numbers: "一零八国道" and "108国道"
 * become "G108", "省道二零三" becomes "S203".
 */
public class RoadNameUtil {
    /**
     * Index modulo 10 is the digit, so 〇 reads as 0 and 幺 as 1.
     */
    private static final String DIGITS = "零一二三四五六七八九〇幺";
    private static RoadNameUtil instance;

    public static synchronized RoadNameUtil getInstance() {
        if (instance == null) {
            instance = new RoadNameUtil();
        }
        return instance;
    }

    /**
     * Only the digits are kept, so positional numbers lose their zeros ("一百二十" gives 12). Any
     * other road name ("二环路"), or one without digits, is returned unchanged.
     */
    public String resolveRoadName(String name) {
        if (!name.contains("国道") && !name.contains("省道")) {
            return name;
        }
        StringBuilder number = new StringBuilder();
        for (char c : name.toCharArray()) {
            if (c >= '0' && c <= '9') {
                number.append(c);
            } else if (DIGITS.indexOf(c) >= 0) {
                number.append(DIGITS.indexOf(c) % 10);
            }
        }
        if (number.length() == 0) {
            return name;
        }
        return (name.contains("国道") ? "G" : "S") + number;
    }
}
