package com.velrizo.mylibrary.text.view;

import com.velrizo.mylibrary.text.model.TextModel;

/**
 * A paragraph cut into elements: words (split at spaces and around each CJK character),
 * spaces, images, media and hyperlink marks. The cut does not depend on fonts or width, so
 * positions stay valid across layouts.
 */
final class TextParagraph {
	static final byte WORD = 0;
	static final byte SPACE = 1;
	static final byte IMAGE = 2;
	static final byte LINK_START = 3;
	static final byte LINK_END = 4;
	static final byte AUDIO = 5;
	static final byte VIDEO = 6;

	final int index;
	final byte style;
	int count;
	byte[] kinds = new byte[8];
	// Word, image id, Hyperlink or MediaEntry
	Object[] objects = new Object[8];
	// the hyperlink each element belongs to, null for none
	Hyperlink[] links = new Hyperlink[8];
	int[] widths;
	int widthStamp = -1;

	TextParagraph(TextModel model, int index) {
		this.index = index;
		style = model.getStyle(index);
		char[] text = model.getText();
		Hyperlink link = null;
		for (int entry = model.getFirstEntry(index); entry < model.getEndEntry(index); entry++) {
			switch (model.getEntryType(entry)) {
				case TextModel.TEXT: {
					// Entry A is the start in text and B the length, so end is exclusive.
					int end = model.getEntryA(entry) + model.getEntryB(entry);
					int wordStart = -1;
					// Runs one step past end with a virtual space so that a word reaching the end
					// is still flushed.
					for (int i = model.getEntryA(entry); i <= end; i++) {
						char c = i < end ? text[i] : ' ';
						// U+3000 is not a space here; it falls in the CJK range and becomes a
						// one-char word. No-break space U+00A0 stays inside words.
						boolean space = c != '\u3000' && (Character.isWhitespace(c) || Character.isSpaceChar(c) && c != '\u00A0');
						boolean cjk = isCjk(c);
						// A space or CJK char first ends the pending word, then is handled itself.
						if ((space || cjk) && wordStart >= 0) {
							add(WORD, new Word(text, wordStart, i - wordStart), link);
							wordStart = -1;
						}
						if (i == end)
							break;
						if (space) {
							// A run of spaces gives one SPACE element, even across entries, but
							// not after a link mark.
							if (count == 0 || kinds[count - 1] != SPACE)
								add(SPACE, null, link);
						} else if (cjk) {
							// Each CJK char is a word of its own, so a line may break between any
							// two.
							add(WORD, new Word(text, i, 1), link);
						} else if (wordStart < 0) {
							wordStart = i;
						}
					}
					break;
				}
				case TextModel.IMAGE:
					add(IMAGE, model.getEntryObject(entry), link);
					break;
				case TextModel.HYPERLINK_START:
					// Elements up to the matching end are tagged with this link; a second start
					// replaces it, with no nesting.
					link = (Hyperlink) model.getEntryObject(entry);
					add(LINK_START, link, link);
					break;
				case TextModel.HYPERLINK_END:
					// The end mark still carries the link, which is cleared only after it.
					add(LINK_END, link, link);
					link = null;
					break;
				default:
					// Any other entry type counts as AUDIO unless it is VIDEO.
					add(model.getEntryType(entry) == TextModel.VIDEO ? VIDEO : AUDIO, model.getEntryObject(entry), link);
					break;
			}
		}
	}

	/**
	 * Unicode blocks: CJK radicals to unified ideographs, Hangul syllables, compatibility
	 * ideographs, compatibility forms, and halfwidth and fullwidth forms. Fullwidth Latin is cut
	 * per char too.
	 */
	static boolean isCjk(char c) {
		return (c >= '\u2E80' && c <= '\u9FFF') || (c >= '\uAC00' && c <= '\uD7AF')
				|| (c >= '\uF900' && c <= '\uFAFF') || (c >= '\uFE30' && c <= '\uFE4F')
				|| (c >= '\uFF00' && c <= '\uFFEF');
	}

	private void add(byte kind, Object object, Hyperlink link) {
		// The three arrays double together and stay parallel.
		if (count == kinds.length) {
			byte[] k = new byte[count * 2];
			System.arraycopy(kinds, 0, k, 0, count);
			kinds = k;
			Object[] o = new Object[count * 2];
			System.arraycopy(objects, 0, o, 0, count);
			objects = o;
			Hyperlink[] l = new Hyperlink[count * 2];
			System.arraycopy(links, 0, l, 0, count);
			links = l;
		}
		kinds[count] = kind;
		objects[count] = object;
		links[count] = link;
		++count;
	}

	/**
	 * Only for WORD elements: a SPACE gives null and a link mark is not a Word.
	 */
	Word word(int element) {
		return (Word) objects[element];
	}

	/**
	 * Characters of an element: a word's length, 1 for a space or a media marker, 0 for marks.
	 */
	int length(int element) {
		switch (kinds[element]) {
			case WORD:
				return word(element).length;
			case LINK_START:
			case LINK_END:
				return 0;
			default:
				return 1;
		}
	}
}
