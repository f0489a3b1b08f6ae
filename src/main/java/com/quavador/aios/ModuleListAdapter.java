/*
 * List adapter for the settings screen, with one row per ConfigItem. Each row shows the item name
 * with either a checkbox or, for volume, a seek bar. It also gets a listener, chosen by name, that
 * updates the shared item list and sends the change over the bus.
 */
package com.quavador.aios;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

public class ModuleListAdapter extends BaseAdapter {
	/**
	 * Listeners change the enabled flags of this list in place through the adapter.
	 */
	List<ConfigItem> items = null;
	Context context = null;

	public ModuleListAdapter(Context context, List<ConfigItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list shows no rows.
		if (items != null) {
			return items.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		if (items != null) {
			return items.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call, and its listeners are bound to this position.
		final View row = LayoutInflater.from(context).inflate(R.layout.settings_item_module, null);
		TextView nameView = (TextView) row.findViewById(R.id.settings_item_module_name);
		CheckBox check = (CheckBox) row.findViewById(R.id.settings_item_module_check);
		SeekBar seekBar = (SeekBar) row.findViewById(R.id.settings_item_module_seekbar);
		String name = items.get(position).name;
		nameView.setText(name);
		// The initial state is set before any listener is attached, so filling the row sends no
		// bus request.
		check.setChecked(items.get(position).enabled);


		// This uses contains, not equals: any name holding "volume" gets the seek bar, which shows
		// the shared KeysConfigActivity.volumeLevel.
		if (name.contains("volume")) {
			check.setVisibility(View.GONE);
			seekBar.setVisibility(View.VISIBLE);
			seekBar.setProgress(KeysConfigActivity.volumeLevel);
			nameView.setText("volume(" + KeysConfigActivity.volumeLevel + ")");
			seekBar.setOnSeekBarChangeListener(new VolumeSeekListener(this));
		} else if(name.equals("cluster")) {
			check.setVisibility(View.VISIBLE);
			seekBar.setVisibility(View.GONE);
			check.setOnCheckedChangeListener(new PoiClusterCheckListener(this,position));
		} else if(name.equals("wakeup")) {
			check.setVisibility(View.VISIBLE);
			seekBar.setVisibility(View.GONE);
			check.setOnCheckedChangeListener(new WakeupCheckListener(this,position));
		} else {
			check.setVisibility(View.VISIBLE);
			seekBar.setVisibility(View.GONE);
			check.setOnCheckedChangeListener(new ModuleCheckListener(this,position,name));
		}
		return row;
	}

}
