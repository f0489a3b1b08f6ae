package com.quavador.aios;

/**
 * Id of the preference screen that SettingActivity.onCreate inflates.
 */
public final class R$xml {
	public static final int preference=2131034112;
}
