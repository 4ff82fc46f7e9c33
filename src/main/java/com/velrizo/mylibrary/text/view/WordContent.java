/*
 * Region content for a single tapped word, holding that Word.
 */
package com.velrizo.mylibrary.text.view;

public class WordContent extends RegionContent {
	public final Word word;

	public WordContent(Word word) {
		this.word = word;
	}
}
