package com.velrizo.mylibrary.ui.android.util;

import android.graphics.Bitmap;

import com.velrizo.mylibrary.core.util.Color;

public final class ColorUtil {
	private ColorUtil() {
	}

	public static int rgb(Color color) {
		// Forces full alpha: 0x123456 becomes 0xFF123456.
		return 0xFF000000 | color.intValue();
	}

	/**
	 * The colour of the top-left pixel, the page margin; 0 without a bitmap.
	 */
	public static int getPixelColor(Bitmap bitmap) {
		return bitmap == null || bitmap.isRecycled() ? 0 : bitmap.getPixel(0, 0);
	}

	public static int getBackgroundColor(int pixel) {
		// Any alpha in pixel is replaced by full opacity.
		return 0xFF000000 | pixel;
	}
}
