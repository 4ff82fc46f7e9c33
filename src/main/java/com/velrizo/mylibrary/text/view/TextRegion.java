package com.velrizo.mylibrary.text.view;

import java.util.ArrayList;

/**
 * An area of the shown page that can be tapped: a word, a hyperlink (all its words), an image
 * or a media marker.
 */
public class TextRegion {
	public interface Filter {
		boolean accepts(TextRegion region);
	}

	public static final Filter ANY_FILTER = new Filter() {
		public boolean accepts(TextRegion region) {
			return true;
		}
	};

	public static final Filter NON_WORD_FILTER = new Filter() {
		public boolean accepts(TextRegion region) {
			return !(region.content instanceof WordContent);
		}
	};

	private final RegionContent content;
	final TextPosition start;
	TextPosition end;
	// x0, y0, x1, y1 of each area
	final ArrayList<int[]> areas = new ArrayList<int[]>();

	TextRegion(RegionContent content, TextPosition start, TextPosition end) {
		this.content = content;
		this.start = start;
		this.end = end;
	}

	public RegionContent getContent() {
		return content;
	}

	void addArea(int x0, int y0, int x1, int y1) {
		areas.add(new int[] { x0, y0, x1, y1 });
	}

	/**
	 * Chebyshev distance to the nearest area, 0 inside one. Point 15,3 to area 0,0,10,10 gives 5.
	 * With no areas the result is MAX_VALUE.
	 */
	int distanceTo(int x, int y) {
		int distance = Integer.MAX_VALUE;
		for (int[] a : areas) {
			int dx = Math.max(0, Math.max(a[0] - x, x - a[2]));
			int dy = Math.max(0, Math.max(a[1] - y, y - a[3]));
			distance = Math.min(distance, Math.max(dx, dy));
		}
		return distance;
	}

	/**
	 * Compares only the content class and start; end and areas are ignored.
	 */
	boolean sameAs(TextRegion region) {
		return region != null && region.content.getClass() == content.getClass() && region.start.equals(start);
	}
}
