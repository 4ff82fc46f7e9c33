/*
 * A bookmark keeps its book's id, title and path with a text position and a short text.
 * loadVisible builds bookmarks from rows of the catalog store, save writes one and takes the
 * store's id back, and delete removes the stored row and marks the object unsaved again.
 */
package com.velrizo.epubreader.bookmark;

import com.velrizo.epubreader.library.ReadProgress;
import com.velrizo.epubreader.model.CatalogStore;
import com.velrizo.mylibrary.text.view.TextPosition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A place in a book with the text it starts with, kept in the books database.
 */
public final class Bookmark {
	/**
	 * -1 while the bookmark has no stored row; save replaces it with the id the store returns.
	 */
	private long id = -1;
	private final long bookId;
	private final String bookTitle;
	private final String bookPath;
	private final String text;
	private final long creationTime;
	private final String modelId;
	private final TextPosition position;
	private final boolean visible;

	public Bookmark(ReadProgress book, String modelId, TextPosition position, String text, boolean visible) {
		// A new bookmark is unsaved and stamped with the current time.
		this(-1, book.getId(), book.getTitle(), book.file.getPath(), text, System.currentTimeMillis(), modelId, position, visible);
	}

	private Bookmark(long id, long bookId, String bookTitle, String bookPath, String text, long creationTime,
			String modelId, TextPosition position, boolean visible) {
		this.id = id;
		this.bookId = bookId;
		this.bookTitle = bookTitle;
		this.bookPath = bookPath;
		this.text = text;
		this.creationTime = creationTime;
		this.modelId = modelId;
		this.position = position;
		this.visible = visible;
	}

	/**
	 * The visible bookmarks of one book, or of all books for bookId -1, newest first.
	 */
	public static List loadVisible(long bookId) {
		final List bookmarks = new ArrayList();
		for (Iterator it = CatalogStore.getInstance().loadBookmarks(bookId).iterator(); it.hasNext();) {
			// Row layout: 0 id, 1 book id, 2 text, 3 creation time, 4 model id, 5 to 7 paragraph,
			// element and character index, 8 book title, 9 book path.
			final Object[] row = (Object[]) it.next();
			bookmarks.add(new Bookmark(((Long) row[0]).longValue(), ((Long) row[1]).longValue(), (String) row[8],
					(String) row[9], (String) row[2], ((Long) row[3]).longValue(), (String) row[4],
					new TextPosition(((Integer) row[5]).intValue(), ((Integer) row[6]).intValue(), ((Integer) row[7]).intValue()), true));
		}
		return bookmarks;
	}

	public void save() {
		id = CatalogStore.getInstance().saveBookmark(id, bookId, text, creationTime, modelId,
				position.paragraphIndex, position.elementIndex, position.charIndex, visible);
	}

	public void delete() {
		if (id != -1) {
			CatalogStore.getInstance().deleteBookmark(id);
			// Reset so a second delete does nothing and a later save passes -1 again.
			id = -1;
		}
	}

	public String getText() {
		return text;
	}

	public String getBookTitle() {
		return bookTitle;
	}

	public long getBookId() {
		return bookId;
	}

	public String getBookPath() {
		return bookPath;
	}

	public TextPosition getPosition() {
		return position;
	}
}
