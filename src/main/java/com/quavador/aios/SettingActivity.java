/*
 * Preference screen for the service's settings that validates edits and offers or schedules a
 * restart. onCreate loads the preference XML, fills summaries and creates the Handler that
 * scheduleReboot posts to. The change listener is registered in onResume and removed in onPause,
 * so onSharedPreferenceChanged only runs while the screen is in front. Each watched key picks its
 * reaction: delayed reboot, reboot dialog, log folder chooser or warning toast.
 */
package com.quavador.aios;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.quavador.aios.ui.FileBrowserDialog;
import com.quavador.aios.nodes.DaemonNode;
import com.quavador.aios.storage.AssetsUtil;
import com.quavador.aios.storage.DeviceUtil;
import com.quavador.aios.storage.FileUtil;
import com.quavador.aios.storage.PrefUtil;
import com.quavador.log.AILog;

@SuppressWarnings("deprecation")
public class SettingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	Preference logLevelPref = null;
	
	private Handler rebootHandler; 
	
	/**
	 * Posts a RebootRunnable to run 3000 ms later; rebootHandler is only set in onCreate, so this
	 * must not run before it.
	 */
	final void scheduleReboot() {
		Toast.makeText(getApplicationContext(), "ok, reboot aios now", Toast.LENGTH_LONG).show();
		
		rebootHandler.postDelayed(new RebootRunnable(SettingActivity.this), 3000);
	}
	

	/**
	 * Dialog 选择保存日志的目录
	 */
	private void showLogDirChooser() {
		String dstLogFolder = null;
		String logFolder = PrefUtil.getString(AIOSApplication.getContext(),
				"log_cache_folder");
		// TextUtils.isEmpty treats null and "" alike, so an unset folder falls back to
		// FileUtil.getLogFolderPath().
		if (TextUtils.isEmpty(logFolder)) {
			dstLogFolder = FileUtil.getLogFolderPath();
		} else {
			dstLogFolder = logFolder;
		}

		FileBrowserDialog chooserDialog = new FileBrowserDialog(this, 1,
				new String[] { "dst" }, dstLogFolder);
		chooserDialog.setTitle("Choose log cache dir");
		chooserDialog.show();
	}	

	
	private void showRebootDialog() {
		new AlertDialog.Builder(this)
		.setCancelable(true)
		.setTitle(R.string.tips_reboot_confirm)
		.setMessage(R.string.tips_reboot_log_level)
		.setNegativeButton(R.string.tips_cancel, new SettingDismissListener(this))
		.setPositiveButton(R.string.reboot_now, new ConfirmDialogListener(SettingActivity.this) )
		.show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference);
		
		Preference versionNamePref = findPreference("version");
		versionNamePref.setSummary(DeviceUtil.getVersionName(this));
		
		Preference appkey = findPreference("appkey");
		appkey.setSummary(PrefUtil.getString(SettingActivity.this,
				"ro_aios_app_key"));

		logLevelPref = findPreference("log_level");
		String logLevel = PrefUtil.getString(SettingActivity.this, "log_level");
		// An empty stored level, which the log_level handler below writes for invalid input, is
		// shown as the asset-configured level instead.
		if(logLevel.equals("")) {			
			logLevelPref.setSummary(AssetsUtil.loadProperty("log_level", "1"));
			
		} else {
			logLevelPref.setSummary(PrefUtil.getString(SettingActivity.this, "log_level", 
					AssetsUtil.loadProperty("log_level", "1")));
		}

		rebootHandler = new Handler();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().
		unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().
			registerOnSharedPreferenceChangeListener(this);		
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		AILog.infoText("SettingActivity", key + " changed...");

		if("ro_aios_activation_key".equals(key)) {
			String activationKey = sharedPreferences.getString(key, "");
			// Spaces are stripped and letters lowered before saving, so " AB12-cd34-EF56-7890" is
			// stored as "ab12-cd34-ef56-7890" and passes the check below.
			activationKey = activationKey.replace(" ", "").toLowerCase();

			sharedPreferences.edit().putString(key, activationKey).commit();
			
			// String.matches needs the whole value to fit: four groups of four hex digits joined
			// by dashes; anything else gets a toast and no reboot.
			if(!activationKey.matches("^[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}")) {
				Toast.makeText(getApplicationContext(), "invalid format, should be xxxx-xxxx-xxxx-xxxx", Toast.LENGTH_LONG).show();
				return;
			}
			scheduleReboot();
		}

		// 修改远程连接配置
		if("is_use_remote_bus_server".equals(key)
			|| "remote_bus_server".equals(key)) {
			
			boolean isNeedRestart = false;
			String remoteBusServer = sharedPreferences.getString("remote_bus_server", "127.0.0.1:50001");
			Boolean isUseRemoteBusServer = sharedPreferences.getBoolean("is_use_remote_bus_server", false);
			if( (isUseRemoteBusServer && !remoteBusServer.equals("127.0.0.1:50001")) ||
					(key.equals("is_use_remote_bus_server") && !isUseRemoteBusServer) ) {
				isNeedRestart = true;
			}
			
			if(isNeedRestart){
				scheduleReboot();
			}
		}
		
		// restart aios when reset server
		if("ro_cloud_server".equals(key)) {
			scheduleReboot();
		}

		// change log level by instruction 
		if("log_level".equals(key)) {
			String logLevel = sharedPreferences.getString(key, AssetsUtil.loadProperty(key, "1"));
			// Only a single digit 1 to 5 passes; anything else, such as "0" or "12", is cleared to
			// an empty string and a toast explains the range.
			if(!logLevel.matches("^[1-5]$")) {
				sharedPreferences.edit().putString(key, "").commit();
				Toast.makeText(getApplicationContext(), "the log level can only be 1/2/3/4/5", Toast.LENGTH_LONG).show();
				
			} else {
				// Applies the level to the running service at once, when it has a bus connection;
				// the dialog only offers a reboot afterwards.
				BusClient connection = DaemonNode.getInstance().getConnection();
				if (connection != null) {
					connection.requestWithArgs("/keys/aios/log/level", new String[] { "set", logLevel });
				}
				
				showRebootDialog();
			}
		}		

		if("is_store_log".equals(key)) {
		
			// Turning log storage on or off always offers a reboot; turning it on also opens the
			// folder chooser.
			showRebootDialog();
			
			// 弹出日志保存目录选择 Dialog
			if(sharedPreferences.getBoolean("is_store_log", false)) {
				showLogDirChooser();
			}
		}		
	}
}
