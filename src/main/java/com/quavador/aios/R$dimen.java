package com.quavador.aios;

/**
 * Dimension ids. The numbers do not follow field order, so look them up by name only.
 */
public final class R$dimen {
	public static final int activity_horizontal_margin=2131099650;
	public static final int activity_vertical_margin=2131099651;
	public static final int font_middle_large_size=2131099648;
	public static final int list_title_bottom_margin=2131099649;
}
