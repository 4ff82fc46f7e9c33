package com.velrizo.mylibrary.text.view;

/**
 * A link: type 0 none, 1 a label inside the book, 2 an external URL.
 */
public class Hyperlink {
	/**
	 * Shared value for text outside any link: type 0, no id.
	 */
	public static final Hyperlink NO_LINK = new Hyperlink((byte) 0, null);

	public final byte type;
	public final String id;

	public Hyperlink(byte type, String id) {
		this.type = type;
		this.id = id;
	}
}
