/*
 * Holds one dictionary result: a numeric type, its text and an alternative text.
 */
package com.velrizo.android.dictionary;

public class DictionaryEntry {
	public int type;
	public String text;
	public String altText;

	DictionaryEntry(int type, String text, String altText) {
		this.type = type;
		this.text = text;
		this.altText = altText;
	}
}
