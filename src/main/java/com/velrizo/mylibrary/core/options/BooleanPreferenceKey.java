/*
 * Stores a boolean as the text "true" or "false" in a preference key; any other stored text yields
 * the default value.
 */
package com.velrizo.mylibrary.core.options;

public class BooleanPreferenceKey {
	private final PreferenceKey key;
	private final boolean defaultValue;

	public BooleanPreferenceKey(String group, String name, boolean defaultValue) {
		key = new PreferenceKey(group, name, String.valueOf(defaultValue));
		this.defaultValue = defaultValue;
	}

	public boolean getValue() {
		final String value = key.getValue();
		return "true".equals(value) || (!"false".equals(value) && defaultValue);
	}

	public void setValue(boolean value) {
		key.setValue(String.valueOf(value));
	}
}
