/*
 * Walks text through the TextTraverser callbacks and sums a length: each word adds its own length,
 * and each space and each paragraph end adds one.
 */
package com.velrizo.epubreader.gesture;

import com.velrizo.mylibrary.text.view.BaseTextView;
import com.velrizo.mylibrary.text.view.TextTraverser;
import com.velrizo.mylibrary.text.view.Word;

/**
 * Counts traversed characters the way TextExtractor would write them.
 */
class TextLengthCounter extends TextTraverser {
	private int length;

	TextLengthCounter(BaseTextView view) {
		super(view);
	}

	@Override
	protected void processWord(Word word) {
		length += word.length;
	}

	@Override
	protected void processSpace() {
		++length;
	}

	@Override
	protected void processEndOfParagraph() {
		++length;
	}

	public int getLength() {
		return length;
	}
}
