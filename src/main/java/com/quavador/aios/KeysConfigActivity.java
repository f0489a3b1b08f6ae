/*
 * Settings screen that, in onCreate, reads four key values over the daemon's bus connection and
 * turns them into switch items for ModuleListAdapter. The modules key returns a JSON object of
 * booleans, one per entry in modules. Cluster and wakeup each map to one switch. Volume gives an
 * always-on item and sets the static volumeLevel. The save button reads the same four keys again
 * and logs them.
 */
package com.quavador.aios;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.quavador.aios.nodes.DaemonNode;
import com.quavador.log.AILog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class KeysConfigActivity extends Activity implements View.OnClickListener {

	ListView listView = null;
	List<ConfigItem> items = new ArrayList<ConfigItem>();
	/**
	 * This order fixes the first 14 rows. Each name must be a boolean key in the module JSON, or
	 * getBoolean throws and the list stops there.
	 */
	String[] modules = { "radio", "stock", "weather", "vehiclerestriction",
			"notification", "chat", "command", "navi", "music", "nearby",
			"phonecall", "callin", "wechat", "netfm" };
	String[] clusterKeys = { "cluster" };
	String[] volumeKeys = { "volume" };
	String[] wakeupKeys = { "wakeup" };
	/**
	 * Stays at 50 unless a volume response parses as an integer.
	 */
	static int volumeLevel = 50;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_save:
			// With a null connection no request is made and nothing is logged.
			BusClient client = DaemonNode.getInstance().getConnection();
			if (null != client) {
				try {
					Response getBasicRsp = client.requestWithArgs(
							"/keys/modules/include", new String[] { "get" });
					Response getClusterRsp = client.requestWithArgs(
							"/keys/switch/poicluster", new String[] { "get" });
					Response getVolumeRsp = client.requestWithArgs(
							"/keys/tts/volume", new String[] { "get" });
					Response getWakeupRsp = client.requestWithArgs(
							"/keys/switch/wakeup", new String[] { "get" });
					String curBaseRst = new String(getBasicRsp.data, "utf-8");
					String curClusterRst = new String(getClusterRsp.data,
							"utf-8");
					String curVolumeRst = new String(getVolumeRsp.data,
							"utf-8");
					String curWakeupRst = new String(getWakeupRsp.data,
							"utf-8");

					if (curBaseRst != null && curClusterRst != null
							&& curVolumeRst != null) {
						AILog.errorText("tag", "baisc: ------>>>" + curBaseRst);
						AILog.errorText("tag", "cluster: ------>>>"
								+ curClusterRst);
						AILog.errorText("tag", "volume: ------>>>"
								+ curVolumeRst);
						AILog.errorText("tag", "wakeup: ------>>>"
								+ curWakeupRst);
					} else {
						AILog.errorText("tag",
								"-------------------keys error!!!!!!!!!!! ");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_keys_config);
		listView = (ListView) findViewById(R.id.switchs_lv);
		findViewById(R.id.btn_save).setOnClickListener(this);

		// Without a connection the adapter is still set, on an empty list.
		BusClient client = DaemonNode.getInstance().getConnection();
		if (null != client) {
			try {
				Response getBasicRsp = client.requestWithArgs(
						"/keys/modules/include", new String[] { "get" });
				Response getClusterRsp = client.requestWithArgs(
						"/keys/switch/poicluster", new String[] { "get" });
				Response getVolumeRsp = client.requestWithArgs(
						"/keys/tts/volume", new String[] { "get" });
				Response getWakeupRsp = client.requestWithArgs(
						"/keys/switch/wakeup", new String[] { "get" });
				String curBaseRst = new String(getBasicRsp.data, "utf-8");
				String curClusterRst = new String(getClusterRsp.data, "utf-8");
				String curVolumeRst = new String(getVolumeRsp.data, "utf-8");
				String curWakeupRst = new String(getWakeupRsp.data, "utf-8");

				if (curBaseRst != null && curClusterRst != null
						&& curVolumeRst != null) {
					AILog.errorText("tag", "baisc: ------>>>" + curBaseRst);
					AILog.errorText("tag", "cluster: ------>>>" + curClusterRst);
					AILog.errorText("tag", "volume: ------>>>" + curVolumeRst);
					AILog.errorText("tag", "wakeup: ------>>>" + curWakeupRst);
					JSONObject object = new JSONObject(curBaseRst);

					// A full run yields 17 items: the 14 modules, then cluster, wakeup and volume.
					for (int i = 0; i < modules.length; i++) {
						boolean check = object.getBoolean(modules[i]);
						ConfigItem item = new ConfigItem(modules[i], check);
						items.add(item);
					}

					// Only the exact string "disable" turns the switch off; "enable" or any other
					// text leaves it on.
					if (curClusterRst.equals("disable")) {
						ConfigItem item = new ConfigItem(clusterKeys[0], false);
						items.add(item);
					} else {
						ConfigItem item = new ConfigItem(clusterKeys[0], true);
						items.add(item);
					}

					if (curWakeupRst.equals("disable")) {
						ConfigItem item = new ConfigItem(wakeupKeys[0], false);
						items.add(item);
					} else {
						ConfigItem item = new ConfigItem(wakeupKeys[0], true);
						items.add(item);
					}

					ConfigItem item = new ConfigItem(volumeKeys[0], true);
					items.add(item);
					// Parsed last, so a non-numeric volume such as "high" throws after all 17
					// items exist and leaves volumeLevel unchanged.
					volumeLevel = Integer.valueOf(curVolumeRst);
				} else {
					AILog.errorText("tag",
							"-------------------keys error!!!!!!!!!!! ");
				}
			} catch (Exception e) {
				// Failures are only printed; items added before the failure remain, and the
				// adapter below still shows them.
				e.printStackTrace();
			}
		}
		ModuleListAdapter adapter = new ModuleListAdapter(this, items);
		listView.setAdapter(adapter);
	}
}
