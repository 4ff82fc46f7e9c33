package com.velrizo.mylibrary.text.view;

/**
 * One laid-out line: the pieces of elements it shows and where they are drawn.
 */
final class TextLine {
	final TextParagraph paragraph;
	final TextPosition start;
	TextPosition end;
	boolean paragraphEnd;
	// a soft hyphen break: a '-' is drawn after the last piece
	boolean hyphen;
	int top;
	int height;
	int baseline;
	int indent;
	int count;
	/**
	 * Parallel arrays with one slot per piece; only the first count slots are used.
	 */
	int[] elements = new int[16];
	int[] from = new int[16];
	int[] to = new int[16];
	int[] xs = new int[16];
	int[] ws = new int[16];
	int[] hs = new int[16];

	TextLine(TextParagraph paragraph, TextPosition start) {
		this.paragraph = paragraph;
		this.start = start;
	}

	/**
	 * All six arrays grow together so that slot i always describes one piece; 16 slots double to
	 * 32.
	 */
	void add(int element, int charFrom, int charTo, int x, int w, int h) {
		if (count == elements.length) {
			elements = grow(elements);
			from = grow(from);
			to = grow(to);
			xs = grow(xs);
			ws = grow(ws);
			hs = grow(hs);
		}
		elements[count] = element;
		from[count] = charFrom;
		to[count] = charTo;
		xs[count] = x;
		ws[count] = w;
		hs[count] = h;
		++count;
	}

	private static int[] grow(int[] a) {
		int[] b = new int[a.length * 2];
		System.arraycopy(a, 0, b, 0, a.length);
		return b;
	}
}
