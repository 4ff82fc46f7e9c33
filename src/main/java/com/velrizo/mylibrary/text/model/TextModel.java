/*
 * Stores a book's text as paragraphs of typed entries, kept in parallel arrays that double in size
 * when full. A builder calls createParagraph and then addText or addEntry for that paragraph. Both
 * of those do nothing until a first paragraph exists. All text goes into one growing char array,
 * and a paragraph's entries run from its start index up to the next paragraph's start.
 */
package com.velrizo.mylibrary.text.model;

import com.velrizo.mylibrary.core.image.ImageMap;

/**
 * The book text as paragraphs of entries. Text of all paragraphs is kept in one shared char
 * array; an entry is a text run, an image reference, a hyperlink start or end, or a media clip.
 */
public class TextModel {
	/**
	 * Entry type codes kept in entryTypes and read back through getEntryType.
	 */
	public static final byte TEXT = 1;
	public static final byte IMAGE = 2;
	public static final byte HYPERLINK_START = 3;
	public static final byte HYPERLINK_END = 4;
	public static final byte AUDIO = 5;
	public static final byte VIDEO = 6;

	private final String id;
	public final ImageMap images;

	/**
	 * Only the first textLength chars are filled. getText hands out this whole backing array,
	 * which is replaced when it grows, so readers must index it through entry offsets.
	 */
	private char[] text = new char[4096];
	private int textLength;

	private byte[] entryTypes = new byte[1024];
	// text entries: offset and length in text; images: vertical offset and cover flag
	private int[] entryA = new int[1024];
	/**
	 * Shares its index with entryTypes: entry i is described by entryTypes[i], entryA[i],
	 * entryB[i] and entryObjects[i].
	 */
	private int[] entryB = new int[1024];
	// image id, Hyperlink or MediaEntry
	private Object[] entryObjects = new Object[1024];
	private int entryCount;

	/**
	 * Index of each paragraph's first entry; entries are only appended, so these values never
	 * decrease.
	 */
	private int[] paragraphStarts = new int[256];
	/**
	 * Text length counted from the start of the book up to the end of each paragraph.
	 */
	private int[] paragraphTextEnds = new int[256];
	private byte[] paragraphStyles = new byte[256];
	private int paragraphCount;

	public TextModel(String id, ImageMap images) {
		this.id = id;
		this.images = images;
	}

	public String getId() {
		return id;
	}

	public int getParagraphCount() {
		return paragraphCount;
	}

	public byte getStyle(int index) {
		return paragraphStyles[index];
	}

	public int getFirstEntry(int index) {
		return paragraphStarts[index];
	}

	public int getEndEntry(int index) {
		// Exclusive end: the next paragraph's first entry, or entryCount for the last paragraph.
		return index + 1 < paragraphCount ? paragraphStarts[index + 1] : entryCount;
	}

	/**
	 * Characters of text up to the end of the given paragraph.
	 */
	public int getTextLength(int index) {
		// A negative index gives 0, and an index past the last paragraph is clamped to the last
		// one.
		return index < 0 ? 0 : paragraphTextEnds[Math.min(index, paragraphCount - 1)];
	}

	public char[] getText() {
		return text;
	}

	public byte getEntryType(int entry) {
		return entryTypes[entry];
	}

	public int getEntryA(int entry) {
		return entryA[entry];
	}

	public int getEntryB(int entry) {
		return entryB[entry];
	}

	public Object getEntryObject(int entry) {
		return entryObjects[entry];
	}

	public void createParagraph(byte style) {
		if (paragraphCount == paragraphStarts.length) {
			// Doubles from the current count, e.g. 256 paragraphs grow the arrays to 512.
			int size = paragraphCount * 2;
			paragraphStarts = copy(paragraphStarts, size);
			paragraphTextEnds = copy(paragraphTextEnds, size);
			byte[] styles = new byte[size];
			System.arraycopy(paragraphStyles, 0, styles, 0, paragraphCount);
			paragraphStyles = styles;
		}
		paragraphStarts[paragraphCount] = entryCount;
		// A new paragraph starts with no text: its end equals the text length so far, and addText
		// moves it forward.
		paragraphTextEnds[paragraphCount] = textLength;
		paragraphStyles[paragraphCount] = style;
		++paragraphCount;
	}

	public void addText(char[] data, int offset, int length) {
		// Empty runs, and text that arrives before any paragraph exists, are dropped.
		if (length <= 0 || paragraphCount == 0)
			return;
		if (textLength + length > text.length) {
			// Grows to at least double; e.g. capacity 4096 with 4000 used and 200 added gives
			// 8192.
			char[] grown = new char[Math.max(text.length * 2, textLength + length)];
			System.arraycopy(text, 0, grown, 0, textLength);
			text = grown;
		}
		System.arraycopy(data, offset, text, textLength, length);
		int last = entryCount - 1;
		// Extends the last entry instead of adding one when it is a text run of this paragraph
		// ending exactly where the new text starts. E.g. a run (100, 5) with textLength 105
		// becomes (100, 8) after 3 more chars, while an image entry in between forces a new run.
		if (last >= paragraphStarts[paragraphCount - 1] && entryTypes[last] == TEXT
				&& entryA[last] + entryB[last] == textLength) {
			entryB[last] += length;
		} else {
			addEntry(TEXT, textLength, length, null);
		}
		textLength += length;
		paragraphTextEnds[paragraphCount - 1] = textLength;
	}

	public void addEntry(byte type, int a, int b, Object object) {
		// Entries added before the first paragraph are silently ignored.
		if (paragraphCount == 0)
			return;
		if (entryCount == entryTypes.length) {
			int size = entryCount * 2;
			byte[] types = new byte[size];
			System.arraycopy(entryTypes, 0, types, 0, entryCount);
			entryTypes = types;
			entryA = copy(entryA, size);
			entryB = copy(entryB, size);
			Object[] objects = new Object[size];
			System.arraycopy(entryObjects, 0, objects, 0, entryCount);
			entryObjects = objects;
		}
		entryTypes[entryCount] = type;
		entryA[entryCount] = a;
		entryB[entryCount] = b;
		entryObjects[entryCount] = object;
		++entryCount;
	}

	private static int[] copy(int[] array, int size) {
		int[] result = new int[size];
		// Keeps the first min(old length, size) values; the rest of the new array is zero.
		System.arraycopy(array, 0, result, 0, Math.min(array.length, size));
		return result;
	}
}
