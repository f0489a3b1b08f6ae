package com.quavador.aios;

/**
 * Drawable resource ids, consecutive from 2130837504 in field order.
 */
public final class R$drawable {
	public static final int bg_asr_result=2130837504;
	public static final int icon_play_blue=2130837505;
	public static final int icon_traffic_mapmark=2130837506;
	public static final int img_mic=2130837507;
	public static final int img_mic_pressed=2130837508;
	public static final int img_recognizing=2130837509;
	public static final int selector_mic=2130837510;
}
