/*
 * Abstract base for book file formats, with a lookup that picks the format handling a given file.
 */
package com.velrizo.epubreader.formats;

import com.velrizo.epubreader.epub.EpubFormat;
import com.velrizo.epubreader.library.ReadProgress;
import com.velrizo.epubreader.model.ReaderContext;
import com.velrizo.epubreader.txt.TxtFormat;
import com.velrizo.epubreader.umd.UmdFormat;
import com.velrizo.mylibrary.core.filesystem.MediaSource;
import com.velrizo.mylibrary.core.image.Image;

/**
 * A book file format: reads book info and text, and gives the cover.
 */
public abstract class BookFormat {
	public static BookFormat forFile(MediaSource file) {
		// Tries EPUB, then plain text, then UMD, making new instances on each call; the first
		// whose matches accepts the file wins, and null means no format fits.
		for (BookFormat format : new BookFormat[] { new EpubFormat(), new TxtFormat(), new UmdFormat() }) {
			if (format.matches(file))
				return format;
		}
		return null;
	}

	public abstract boolean accepts(ReaderContext model);

	public abstract boolean fillInfo(ReadProgress item);

	public abstract boolean matches(MediaSource file);

	public abstract Image getCover(MediaSource file);

	public abstract String getCoverPath(MediaSource file);
}
