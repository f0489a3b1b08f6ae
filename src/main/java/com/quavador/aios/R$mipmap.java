package com.quavador.aios;

/**
 * Mipmap resource id; icon is the only entry here.
 */
public final class R$mipmap {
	public static final int icon=2130903040;
}
