/*
 * Accepts names made of digits, a '-', any text and ".lua", such as "05-audio.lua"; "audio.lua" is
 * rejected.
 */
package com.quavador.aios;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filter on init scripts.
 */
final class InitScriptFilter implements FilenameFilter {

    public boolean accept(File dir, String name) {
        return name.matches("^[0-9]+\\-.*\\.lua$");
    }

}
