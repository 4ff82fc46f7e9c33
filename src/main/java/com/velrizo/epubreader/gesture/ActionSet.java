/*
 * get hands out one cached profile per name, creating it on first request under a lock, so every
 * caller sees the same option objects for a name. Each profile's options live in the preference
 * group "Colors." plus its name, and each colour is an integer preference wrapped by ColorOption.
 */
package com.velrizo.epubreader.gesture;

import com.velrizo.mylibrary.core.options.IntPreferenceKey;
import com.velrizo.mylibrary.core.options.PreferenceKey;
import com.velrizo.mylibrary.core.util.Color;

import java.util.HashMap;

/**
 * A colour profile: wallpaper and colours stored per profile name. "defaultDark" starts dark with
 * light text, any other name light with dark text.
 */
public final class ActionSet {
	/**
	 * The built-in profile names; get also accepts any other name, which gets the light defaults.
	 */
	public static final String[] NAMES = { "defaultLight", "defaultDark" };
	/**
	 * Maps profile name to instance; only touched inside the synchronized get.
	 */
	private static final HashMap profiles = new HashMap();

	public final PreferenceKey wallpaperOption;
	public final ColorOption backgroundColorOption;
	public final ColorOption regularTextOption;
	public final ColorOption hyperlinkTextOption;
	public final ColorOption visitedHyperlinkTextOption;
	public final ColorOption selectionBackgroundOption;
	public final ColorOption selectionForegroundOption;
	public final ColorOption highlightingOption;
	public final ColorOption progressFillOption;

	private ActionSet(String name) {
		final boolean dark = "defaultDark".equals(name);
		final String group = "Colors." + name;
		wallpaperOption = new PreferenceKey(group, "Wallpaper", "");
		backgroundColorOption = new ColorOption(group, "Background", dark ? 0x000000 : 0xFFFFFF);
		regularTextOption = new ColorOption(group, "Text", dark ? 0xC0C0C0 : 0x000000);
		hyperlinkTextOption = new ColorOption(group, "Hyperlink", dark ? 0x6090FF : 0x0000C0);
		visitedHyperlinkTextOption = new ColorOption(group, "VisitedHyperlink", dark ? 0xC080FF : 0x800080);
		selectionBackgroundOption = new ColorOption(group, "SelectionBackground", dark ? 0x304878 : 0x82B4FF);
		selectionForegroundOption = new ColorOption(group, "SelectionForeground", dark ? 0xFFFFFF : 0x000000);
		highlightingOption = new ColorOption(group, "Highlighting", dark ? 0x806000 : 0xFFE040);
		progressFillOption = new ColorOption(group, "ProgressFill", dark ? 0x707070 : 0x909090);
	}

	public static synchronized ActionSet get(String name) {
		ActionSet set = (ActionSet) profiles.get(name);
		if (set == null) {
			set = new ActionSet(name);
			profiles.put(name, set);
		}
		return set;
	}

	/**
	 * A colour stored as 0xRRGGBB.
	 */
	public static final class ColorOption {
		private final IntPreferenceKey key;

		ColorOption(String group, String name, int defaultValue) {
			key = new IntPreferenceKey(group, name, defaultValue);
		}

		/**
		 * Builds a new Color from the stored integer on each call.
		 */
		public Color getValue() {
			return new Color(key.getValue());
		}

		public void setValue(Color color) {
			// Stores the colour as its integer value under this option's key.
			key.setValue(color.intValue());
		}
	}
}
