package com.quavador.aios;

/**
 * Color resource ids, consecutive from 2131230720 in field order. The build assigns these numbers
 * and may renumber them whenever resources change, so always refer to a color by its field name,
 * never by its number.
 */
public final class R$color {
	public static final int black=2131230720;
	public static final int common_bg=2131230721;
	public static final int common_font=2131230722;
	public static final int common_listview_selected=2131230723;
	public static final int common_settings_pressed=2131230724;
	public static final int common_tip_title=2131230725;
	public static final int disabled_text_color=2131230726;
	public static final int gps_count_green=2131230727;
	public static final int gps_count_red=2131230728;
	public static final int green=2131230729;
	public static final int main_screen_wakeupstyle_text_color=2131230730;
	public static final int man_setting_popup_bg=2131230731;
	public static final int man_setting_spinner_highlight=2131230732;
	public static final int music_playlist_item_color=2131230733;
	public static final int music_playlist_item_color_hight=2131230734;
	public static final int music_playlist_title_color=2131230735;
	public static final int navi_gray=2131230736;
	public static final int navi_green=2131230737;
	public static final int navi_search_hightlight=2131230738;
	public static final int poi_location_bottom_bg=2131230739;
	public static final int special_text_highlight=2131230740;
	public static final int speed_normal_text_color=2131230741;
	public static final int text_blue_color=2131230742;
	public static final int text_green_color=2131230743;
	public static final int text_red_color=2131230744;
	public static final int text_status_color=2131230745;
	public static final int text_white=2131230746;
	public static final int text_white_color=2131230747;
	public static final int text_yellow_color=2131230748;
	public static final int traffic_0=2131230749;
	public static final int traffic_1=2131230750;
	public static final int traffic_2=2131230751;
	public static final int traffic_3=2131230752;
	public static final int transparent=2131230753;
	public static final int white=2131230754;
	public static final int white_p30=2131230755;
}
