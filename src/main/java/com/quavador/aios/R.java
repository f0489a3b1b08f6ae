package com.quavador.aios;

public final class R {
}
