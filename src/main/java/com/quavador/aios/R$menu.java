package com.quavador.aios;

/**
 * Menu resource id; menu_main is the only entry.
 */
public final class R$menu {
	public static final int menu_main=2131361792;
}
