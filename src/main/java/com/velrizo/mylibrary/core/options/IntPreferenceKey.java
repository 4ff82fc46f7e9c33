/*
 * Stores an int as decimal text in a preference key; text that does not parse, such as "abc",
 * yields the default value.
 */
package com.velrizo.mylibrary.core.options;

public class IntPreferenceKey {
	private final PreferenceKey key;
	private final int defaultValue;

	public IntPreferenceKey(String group, String name, int defaultValue) {
		key = new PreferenceKey(group, name, String.valueOf(defaultValue));
		this.defaultValue = defaultValue;
	}

	public int getValue() {
		try {
			return Integer.parseInt(key.getValue());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public void setValue(int value) {
		key.setValue(String.valueOf(value));
	}
}
