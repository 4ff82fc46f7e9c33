/*
 * Collects the plain text of a traversed span. TextTraverser calls these hooks in order; words are
 * appended from their character buffers, spaces as single blanks and paragraph ends as newlines.
 * getText returns everything gathered so far.
 */
package com.velrizo.epubreader.gesture;

import com.velrizo.mylibrary.text.view.BaseTextView;
import com.velrizo.mylibrary.text.view.TextTraverser;
import com.velrizo.mylibrary.text.view.Word;

class TextExtractor extends TextTraverser {
	protected final StringBuilder text;

	TextExtractor(BaseTextView styleProvider) {
		super(styleProvider);
		text = new StringBuilder();
	}

	@Override
	protected void processSpace() {
		text.append(" ");
	}

	@Override
	protected void processWord(Word word) {
		text.append(word.data, word.offset, word.length);
	}

	@Override
	protected void processEndOfParagraph() {
		text.append("\n");
	}

	public String getText() {
		return text.toString();
	}
}
