/*
 * Identifies a place in the text by paragraph, element and character indices, ordered in that
 * priority.
 */
package com.velrizo.mylibrary.text.view;

/**
 * A place in the text: paragraph, element of the paragraph and character of the element.
 */
public class TextPosition implements Comparable<TextPosition> {
	public final int paragraphIndex;
	public final int elementIndex;
	public final int charIndex;

	public TextPosition(int paragraphIndex, int elementIndex, int charIndex) {
		this.paragraphIndex = paragraphIndex;
		this.elementIndex = elementIndex;
		this.charIndex = charIndex;
	}

	/**
	 * Paragraph decides first, then element, then character, so (2,5,9) precedes (2,6,0) whatever
	 * the character indices.
	 */
	public int compareTo(TextPosition p) {
		if (paragraphIndex != p.paragraphIndex)
			return paragraphIndex < p.paragraphIndex ? -1 : 1;
		if (elementIndex != p.elementIndex)
			return elementIndex < p.elementIndex ? -1 : 1;
		return charIndex < p.charIndex ? -1 : (charIndex == p.charIndex ? 0 : 1);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TextPosition && compareTo((TextPosition) o) == 0;
	}

	@Override
	public int hashCode() {
		// Consistent with equals, since equal positions share all three fields.
		return (paragraphIndex * 31 + elementIndex) * 31 + charIndex;
	}
}
