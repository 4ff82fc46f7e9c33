/*
 * A lazily created singleton holding three options in the "Scrolling" group: horizontal paging
 * (default true), the touch mode (default byTapAndFlick) and the animation speed (default 10).
 */
package com.velrizo.epubreader.gesture;

import com.velrizo.mylibrary.core.options.BooleanPreferenceKey;
import com.velrizo.mylibrary.core.options.IntPreferenceKey;

/**
 * Scrolling options: page direction, which gestures turn pages and the animation speed.
 */
public final class Settings {
	private static Settings instance;

	public final BooleanPreferenceKey horizontalOption = new BooleanPreferenceKey("Scrolling", "Horizontal", true);
	public final EnumOption touchModeOption = new EnumOption("Scrolling", "TouchMode", TouchMode.byTapAndFlick);
	public final IntPreferenceKey animationSpeedOption = new IntPreferenceKey("Scrolling", "AnimationSpeed", 10);

	/**
	 * Synchronized, so two threads calling at once cannot each create their own instance.
	 */
	public static synchronized Settings getInstance() {
		if (instance == null) {
			instance = new Settings();
		}
		return instance;
	}
}
