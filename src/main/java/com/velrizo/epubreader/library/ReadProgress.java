/*
 * Holds one book's library record: its file, its database id, metadata filled in by the file's
 * format, and reading state such as percent and image index. fromFile finds the stored row by
 * path, or builds a new record, fills it through BookFormat.fillInfo and saves it. save writes
 * through CatalogStore and keeps the id that call returns. Most setters change only memory until
 * save runs, while setImageIndex and the hyperlink methods write to the database at once.
 */
package com.velrizo.epubreader.library;

import com.velrizo.epubreader.ReaderFileUtils;
import com.velrizo.epubreader.formats.BookFormat;
import com.velrizo.epubreader.model.Author;
import com.velrizo.epubreader.model.CatalogStore;
import com.velrizo.mylibrary.core.filesystem.MediaSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's record of one book file, stored in the books database.
 */
public class ReadProgress {
	public final MediaSource file;
	/**
	 * The id is -1 until the first save. CatalogStore.saveBook inserts a new row for -1 and
	 * updates the existing row otherwise.
	 */
	private long id;
	private String title = "";
	private String encoding;
	private String language;
	private final List authors = new ArrayList();
	private final List tags = new ArrayList();
	private int percent;
	private int imageIndex;

	public ReadProgress(long id, MediaSource file, int percent, int imageIndex) {
		this.id = id;
		this.file = file;
		this.percent = percent;
		this.imageIndex = imageIndex;
	}

	/** The stored record, or a new one filled in by the file's format; null if no format reads it. */
	public static ReadProgress fromFile(MediaSource f) {
		ReadProgress book = CatalogStore.getInstance().loadBookByPath(f.getPath());
		if (book != null) {
			return book;
		}
		BookFormat format = BookFormat.forFile(f);
		// Checked before any work, so an unrecognised or missing file gives null and nothing is
		// stored.
		if (format == null || !f.exists()) {
			return null;
		}
		// Id -1 makes save insert a new row. Percent and image index start at 0.
		book = new ReadProgress(-1, f, 0, 0);
		// When the format cannot fill in the info, the record is dropped unsaved.
		if (!format.fillInfo(book)) {
			return null;
		}
		book.save();
		return book;
	}

	public long getId() {
		return id;
	}

	public void save() {
		id = CatalogStore.getInstance().saveBook(this);
	}

	public void reloadInfo() {
		CatalogStore.getInstance().reloadBook(this);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List getAuthors() {
		return authors;
	}

	public void setAuthor(String name) {
		// Replaces all authors with a single one. addAuthor appends, and that order becomes
		// author_index in saveBook.
		authors.clear();
		addAuthor(name);
	}

	public void addAuthor(String name) {
		authors.add(new Author(name));
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public List getTags() {
		return tags;
	}

	public void addTag(String tag) {
		tags.add(tag);
	}

	/** The book's introduction, saved when it was downloaded from a catalog, else its first tag (an EPUB's first subject), or "". */
	public String getCategory() {
		String path = ReaderFileUtils.getExistingCachePath(file.getPath(), 2);
		// An empty cache path sends the lookup to the first tag instead.
		if (path.equals("")) {
			return tags.isEmpty() ? "" : (String) tags.get(0);
		}
		return ReaderFileUtils.readFileText(path);
	}

	public int getPercent() {
		return percent;
	}

	public int getImageIndex() {
		return imageIndex;
	}

	public void setImageIndex(int index) {
		imageIndex = index;
		// Written to the database at once, unlike setTitle and the other setters, which wait for
		// save.
		CatalogStore.getInstance().saveImageIndex(id, index);
	}

	public boolean isHyperlinkVisited(String linkId) {
		return CatalogStore.getInstance().isHyperlinkVisited(id, linkId);
	}

	public void markHyperlinkAsVisited(String linkId) {
		CatalogStore.getInstance().markHyperlinkVisited(id, linkId);
	}
}
