/*
 * Walks the paragraphs of the view's text model between two positions. Each word slice goes to
 * processWord, each space to processSpace, and each paragraph break to processEndOfParagraph. Link
 * marks, images and media markers are passed over.
 */
package com.velrizo.mylibrary.text.view;

import com.velrizo.mylibrary.text.model.TextModel;

/**
 * Walks the text between two positions, word by word.
 */
public abstract class TextTraverser {
	private final BaseTextView view;

	protected TextTraverser(BaseTextView view) {
		this.view = view;
	}

	protected abstract void processWord(Word word);

	protected abstract void processSpace();

	protected abstract void processEndOfParagraph();

	/**
	 * Visits the text from from (included) to to (excluded).
	 */
	public void traverse(TextPosition from, TextPosition to) {
		TextModel model = view.getTextModel();
		if (model == null || from == null || to == null)
			return;
		// Clamps to the model's last paragraph, so a to past the end stops there.
		int last = Math.min(to.paragraphIndex, model.getParagraphCount() - 1);
		for (int p = from.paragraphIndex; p <= last; p++) {
			TextParagraph paragraph = view.getParagraph(p);
			int e = p == from.paragraphIndex ? from.elementIndex : 0;
			for (; e < paragraph.count; e++) {
				if (p == to.paragraphIndex && e > to.elementIndex)
					break;
				// Only the first and last elements are cut by character index. An empty range,
				// such as a zero-length link mark, is skipped below.
				int c0 = p == from.paragraphIndex && e == from.elementIndex ? from.charIndex : 0;
				int c1 = p == to.paragraphIndex && e == to.elementIndex ? to.charIndex : paragraph.length(e);
				if (c1 <= c0)
					continue;
				if (paragraph.kinds[e] == TextParagraph.WORD) {
					Word word = paragraph.word(e);
					processWord(new Word(word.data, word.offset + c0, c1 - c0));
				} else if (paragraph.kinds[e] == TextParagraph.SPACE) {
					processSpace();
				}
			}
			// No break is reported after the range's final paragraph.
			if (p < to.paragraphIndex)
				processEndOfParagraph();
		}
	}
}
