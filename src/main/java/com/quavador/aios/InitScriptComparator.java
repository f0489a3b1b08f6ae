/*
 * Orders init script names by their leading number, so "2-audio.lua" comes before "10-bus.lua",
 * the reverse of plain string order; text after the first '-' is not compared.
 */
package com.quavador.aios;

import java.util.Comparator;

/**
 * Compare Lua script name.
 */
final class InitScriptComparator implements Comparator<String> {

    public int compareByIndex(String o1, String o2) {
        int i1 = Integer.parseInt(o1.split("\\-")[0]);
        int i2 = Integer.parseInt(o2.split("\\-")[0]);
        return i1 - i2;
    }

    @Override
    public int compare(String o1, String o2) {
        return compareByIndex(o1, o2);
    }

}
