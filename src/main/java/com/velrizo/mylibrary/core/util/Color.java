/*
 * Keeps each channel as 8 bits; the int constructor splits 0xRRGGBB, so 0x336699 gives 51, 102 and
 * 153.
 */
package com.velrizo.mylibrary.core.util;

/**
 * An RGB colour; alpha is not kept.
 */
public final class Color {
	public final short red;
	public final short green;
	public final short blue;

	public Color(int r, int g, int b) {
		red = (short) (r & 0xFF);
		green = (short) (g & 0xFF);
		blue = (short) (b & 0xFF);
	}

	public Color(int rgb) {
		this(rgb >> 16, rgb >> 8, rgb);
	}

	public int intValue() {
		return (red << 16) | (green << 8) | blue;
	}
}
