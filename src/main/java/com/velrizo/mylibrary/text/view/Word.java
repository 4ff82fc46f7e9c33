package com.velrizo.mylibrary.text.view;

/**
 * A run of characters without a break opportunity other than hyphenation points.
 */
public class Word {
	/**
	 * Holds the array itself; offset and length pick the run out of it.
	 */
	public final char[] data;
	public final int offset;
	public final int length;

	public Word(char[] data, int offset, int length) {
		this.data = data;
		this.offset = offset;
		this.length = length;
	}

	@Override
	public String toString() {
		return new String(data, offset, length);
	}
}
