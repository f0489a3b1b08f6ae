package com.quavador.aios;

/**
 * String resource ids, consecutive from 2131296256 in field order. SettingActivity passes
 * tips_reboot_confirm, tips_reboot_log_level, tips_cancel and reboot_now to its reboot dialog, so
 * renaming those fields breaks that code.
 */
public final class R$string {
	public static final int action_settings=2131296256;
	public static final int aios=2131296257;
	public static final int aios_debug=2131296258;
	public static final int aios_prop_not_exist=2131296259;
	public static final int aios_running=2131296260;
	public static final int aios_setting=2131296261;
	public static final int aios_starting=2131296262;
	public static final int aios_stopping=2131296263;
	public static final int app_name=2131296264;
	public static final int contacts_synchronized=2131296265;
	public static final int contacts_synchronizing=2131296266;
	public static final int default_app_key=2131296267;
	public static final int extsd_unavailable0=2131296268;
	public static final int extsd_unavailable1=2131296269;
	public static final int extsd_unavailable2=2131296270;
	public static final int extsd_unavailable3=2131296271;
	public static final int extsd_unavailable4=2131296272;
	public static final int get_contacts=2131296273;
	public static final int goto_clean_app=2131296274;
	public static final int i_know=2131296275;
	public static final int ignore_same_contacts=2131296276;
	public static final int list_title_result=2131296277;
	public static final int listening=2131296278;
	public static final int low_storage=2131296279;
	public static final int low_storage_message=2131296280;
	public static final int reboot_message=2131296281;
	public static final int reboot_no_device_id_message=2131296282;
	public static final int reboot_now=2131296283;
	public static final int tips=2131296284;
	public static final int tips_cancel=2131296285;
	public static final int tips_reboot_confirm=2131296286;
	public static final int tips_reboot_log_level=2131296287;
}
