package com.velrizo.epubreader.model;

import com.velrizo.epubreader.library.ReadProgress;
import com.velrizo.epubreader.toc.TocEntry;
import com.velrizo.mylibrary.core.image.ImageMap;
import com.velrizo.mylibrary.text.model.TextModel;

import java.util.HashMap;

/**
 * The open book: its record, text, table of contents, images and link targets.
 */
public class ReaderContext {
	public final ReadProgress book;
	/**
	 * Not final; it is set after construction.
	 */
	public TextModel textModel;
	public final TocEntry tocTree = new TocEntry();
	public final ImageMap images = new ImageMap();
	// "0", "1", ... in order of appearance -> image id
	public final HashMap<String, String> imageIds = new HashMap<String, String>();
	/**
	 * Maps an id to a position; getLabel returns -1 for an id with no entry.
	 */
	public final HashMap<String, Integer> labels = new HashMap<String, Integer>();

	public ReaderContext(ReadProgress book) {
		this.book = book;
	}

	public int getLabel(String id) {
		Integer index = labels.get(id);
		return index != null ? index.intValue() : -1;
	}
}
