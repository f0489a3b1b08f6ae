package com.quavador.aios;

/**
 * No attribute resource ids are defined in this class.
 */
public final class R$attr {
}
