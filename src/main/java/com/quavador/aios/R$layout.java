package com.quavador.aios;

/**
 * Layout resource ids, consecutive from 2130968576 in field order.
 */
public final class R$layout {
	public static final int chooserdialog=2130968576;
	public static final int float_layout=2130968577;
	public static final int keys_config_layout=2130968578;
	public static final int keys_item=2130968579;
	public static final int robot_view=2130968580;
	public static final int traffic_layout=2130968581;
}
