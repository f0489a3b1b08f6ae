package com.quavador.aios.nodes;

/**
 * Turns slash-separated key paths into the dotted event names used with subscribe and matched in
 * send().
 */
class KeyConstants {

    static final String logLevelKey = normalizePath("/keys/aios/log/level");// Key of log level.
    static final String ttsVolumeKey = normalizePath("/keys/tts/volume");// Key of tts volume.
    static final String myLocationKey = normalizePath("/keys/mylocation");//Key of location.
    static final String wakeupSwitchKey = normalizePath("/keys/switch/wakeup");//Key of wakeupswitch.
    static final String ttsResKey = normalizePath("/keys/tts/res");// key of resource for tts
    static final String recorderStateKey = normalizePath("/keys/recorder/state");// key of recorder state
    static final String accStateKey = normalizePath("/keys/acc/state");// key of acc state
    static final String wakeupSaveKey = normalizePath("/keys/switch/wakeupsave");// key of wakeup save

    /**
     * Normalize key path.
     *
     * @param text The path of key.
     * @return Return normalized key path.
     */
    static String normalizePath(String text) {
        // The regex "\\/" matches a literal slash.
        text = text.replaceAll("\\/", ".");// Replace "/" marks with ".".
        if (text.startsWith(".")) {
            text = text.substring(1, text.length());
        }

        if (text.endsWith(".")) {
            text = text.substring(0, text.length() - 1);
        }

        return text;
    }
}
