package com.quavador.aios;

/**
 * View ids. The numbers are not in field order (action_settings is the largest), so never rely on
 * ordering or compare ids numerically.
 */
public final class R$id {
	public static final int action_settings=2131427345;
	public static final int btn_back=2131427328;
	public static final int btn_home=2131427329;
	public static final int btn_ok=2131427330;
	public static final int dir_layout=2131427331;
	public static final int i_assist=2131427341;
	public static final int i_loading_circle=2131427342;
	public static final int i_volume_level=2131427340;
	public static final int keys_btn=2131427335;
	public static final int keys_item_seek=2131427338;
	public static final int keys_item_switch=2131427337;
	public static final int keys_item_tv=2131427336;
	public static final int keys_list=2131427334;
	public static final int list_dir=2131427332;
	public static final int ll_traffic=2131427343;
	public static final int map=2131427344;
	public static final int r_robot_view=2131427339;
	public static final int t_asr=2131427333;
}
