package com.quavador.aios;

/**
 * Style resource ids, consecutive from 2131165184 in field order.
 */
public final class R$style {
	public static final int AppTheme=2131165184;
	public static final int MyDialogStyle=2131165185;
	public static final int TitleTextStyle=2131165186;
}
