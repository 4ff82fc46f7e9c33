package com.velrizo.mylibrary.text.hyphenation;

import com.velrizo.mylibrary.text.view.Word;

/**
 * Line-break points inside words: after a hyphen and at soft hyphens. No language patterns
 * are shipped, so the loaded language is only remembered.
 */
public final class Hyphenator {
	private static Hyphenator instance;
	private String language;

	public static synchronized Hyphenator getInstance() {
		if (instance == null)
			instance = new Hyphenator();
		return instance;
	}

	public void load(String language) {
		this.language = language;
	}

	/**
	 * Element i is true when a line may end after character i of the word.
	 */
	public boolean[] hyphenate(Word word) {
		boolean[] breaks = new boolean[word.length];
		// The first and last characters never get a break, so a line never ends after a word's
		// first character or on its very end.
		for (int i = 1; i < word.length - 1; i++) {
			char c = word.data[word.offset + i];
			breaks[i] = c == '-' || c == '\u00AD';
		}
		return breaks;
	}
}
