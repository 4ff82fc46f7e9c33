package com.velrizo.epubreader.gesture;

import com.velrizo.mylibrary.core.options.PreferenceKey;

/**
 * An enum-valued option, stored as the constant's name; an unknown stored name gives the default.
 */
public final class EnumOption {
	private final PreferenceKey key;
	private final Enum defaultValue;

	public EnumOption(String group, String name, Enum defaultValue) {
		key = new PreferenceKey(group, name, defaultValue.name());
		this.defaultValue = defaultValue;
	}

	public Object getValue() {
		try {
			// getDeclaringClass rather than getClass, so constants that have their own bodies
			// still resolve to their enum.
			return Enum.valueOf(defaultValue.getDeclaringClass(), key.getValue());
		} catch (IllegalArgumentException e) {
			return defaultValue;
		}
	}

	public void setValue(Enum value) {
		key.setValue(value.name());
	}
}
