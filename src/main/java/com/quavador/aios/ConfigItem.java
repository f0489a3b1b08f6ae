/*
 * One settings row: a module or switch name and whether it is on.
 */
package com.quavador.aios;

class ConfigItem {
	String name;
	boolean enabled;

	public ConfigItem(String _name, boolean _enabled) {
		name = _name;
		enabled = _enabled;
	}
}
