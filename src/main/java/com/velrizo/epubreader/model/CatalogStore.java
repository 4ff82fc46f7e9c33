/*
 * Gives access to the books SQLite database: book rows with their authors and tags, hidden flags,
 * the recent list, reading positions, bookmarks, visited links, and catalog credentials and
 * cookies. The last constructed instance becomes the shared one returned by getInstance, and
 * BookFilter compares against it to notice a newly opened database. Queries bind their values as
 * strings through args, and writes go through execSQL with bound values. saveBook wraps its
 * several writes in one transaction. Subclasses supply the database and the saving of the recent
 * list.
 */
package com.velrizo.epubreader.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velrizo.epubreader.library.ReadProgress;
import com.velrizo.mylibrary.core.filesystem.MediaSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The books database: book records, recent list, reading positions, bookmarks and catalog logins.
 */
public abstract class CatalogStore {
	/**
	 * Set by every constructor call; null until a subclass is created.
	 */
	private static CatalogStore instance;

	public final SQLiteDatabase database;

	protected CatalogStore(SQLiteDatabase database) {
		this.database = database;
		// Replaces any earlier instance, so getInstance returns this one from now on.
		instance = this;
	}

	public static CatalogStore getInstance() {
		return instance;
	}

	/**
	 * rawQuery takes String arguments, so each value passes through String.valueOf; for example,
	 * 42L becomes "42" and null becomes "null".
	 */
	private static String[] args(Object... values) {
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = String.valueOf(values[i]);
		}
		return result;
	}

	private void exec(String sql, Object... values) {
		database.execSQL(sql, values);
	}

	private long queryLong(String sql, Object... values) {
		Cursor c = database.rawQuery(sql, args(values));
		try {
			// Returns the first column of the first row, or -1 when no row matches.
			return c.moveToNext() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	public String[] getCredentials(String siteRoot) {
		Cursor c = database.rawQuery("SELECT username,password FROM CatalogCredentials WHERE site=?", args(siteRoot));
		try {
			// Returns {username, password}, or null when the site has no entry.
			return c.moveToNext() ? new String[] { c.getString(0), c.getString(1) } : null;
		} finally {
			c.close();
		}
	}

	public void saveCredentials(String siteRoot, String user, String pass) {
		// INSERT OR REPLACE overwrites a conflicting row instead of failing.
		exec("INSERT OR REPLACE INTO CatalogCredentials (site,username,password) VALUES (?,?,?)", siteRoot, user, pass);
	}

	/** The Cookie header: each stored value already holds "=value; attributes;". */
	public String getCookie(String siteRoot) {
		StringBuilder cookie = new StringBuilder();
		Cursor c = database.rawQuery("SELECT name,value FROM CatalogCookies WHERE site=?", args(siteRoot));
		// Each name and value are joined with no separator; for example, name "sid" and value
		// "=1;" give "sid=1;".
		while (c.moveToNext()) {
			cookie.append(c.getString(0)).append(c.getString(1));
		}
		c.close();
		return cookie.toString();
	}

	public void saveCookie(String siteRoot, HashMap cookies) {
		for (Iterator it = cookies.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry e = (Map.Entry) it.next();
			// Keys and values are written as the map holds them, one row per cookie.
			exec("INSERT OR REPLACE INTO CatalogCookies (site,name,value) VALUES (?,?,?)", siteRoot, e.getKey(), e.getValue());
		}
	}

	/**
	 * readBook reads these columns by position: id, path, progress, image index.
	 */
	private static final String BOOK_QUERY = "SELECT book_id,file_name,progress,image_index FROM Books";

	private ReadProgress readBook(Cursor c) {
		ReadProgress book = new ReadProgress(c.getLong(0), MediaSource.fromPath(c.getString(1)), c.getInt(2), c.getInt(3));
		// Each loaded book runs three more queries, for its metadata, authors and tags.
		reloadBook(book);
		return book;
	}

	public ReadProgress loadBookByPath(String path) {
		Cursor c = database.rawQuery(BOOK_QUERY + " WHERE file_name=?", args(path));
		try {
			// Only the first matching row is used.
			return c.moveToNext() ? readBook(c) : null;
		} finally {
			c.close();
		}
	}

	public List loadBooks() {
		List books = new ArrayList();
		Cursor c = database.rawQuery(BOOK_QUERY, null);
		while (c.moveToNext()) {
			books.add(readBook(c));
		}
		c.close();
		return books;
	}

	/** Re-reads title, encoding, language, authors and tags. */
	public void reloadBook(ReadProgress book) {
		Cursor c = database.rawQuery("SELECT title,encoding,language FROM Books WHERE book_id=?", args(book.getId()));
		// If the row is missing, title, encoding and language keep their values, but authors and
		// tags are still cleared and read again.
		if (c.moveToNext()) {
			book.setTitle(c.getString(0));
			book.setEncoding(c.getString(1));
			book.setLanguage(c.getString(2));
		}
		c.close();
		book.getAuthors().clear();
		// author_index holds the order that saveBook wrote, so the first author stays first.
		c = database.rawQuery("SELECT name FROM Authors JOIN BookAuthor USING (author_id) WHERE book_id=? ORDER BY author_index", args(book.getId()));
		while (c.moveToNext()) {
			book.addAuthor(c.getString(0));
		}
		c.close();
		book.getTags().clear();
		c = database.rawQuery("SELECT name FROM Tags JOIN BookTag USING (tag_id) WHERE book_id=?", args(book.getId()));
		while (c.moveToNext()) {
			book.addTag(c.getString(0));
		}
		c.close();
	}

	/** Inserts or updates the book with its authors and tags; returns its id. */
	public long saveBook(ReadProgress book) {
		ContentValues values = new ContentValues();
		values.put("title", book.getTitle());
		values.put("encoding", book.getEncoding());
		values.put("language", book.getLanguage());
		values.put("file_name", book.file.getPath());
		long id = book.getId();
		database.beginTransaction();
		try {
			// An id of -1 marks a book not yet stored. insertOrThrow returns the new row id, and
			// if it throws, setTransactionSuccessful is skipped and the transaction rolls back.
			if (id == -1) {
				id = database.insertOrThrow("Books", null, values);
			} else {
				database.update("Books", values, "book_id=?", args(id));
			}
			// The author links are deleted and rebuilt on every save, so an author removed from
			// the record is also removed from the database.
			exec("DELETE FROM BookAuthor WHERE book_id=?", id);
			List authors = book.getAuthors();
			for (int i = 0; i < authors.size(); i++) {
				String name = ((Author) authors.get(i)).name;
				exec("INSERT OR IGNORE INTO Authors (name) VALUES (?)", name);
				// Takes author_id from the Authors row ensured just above, and stores i as
				// author_index to keep the order.
				exec("INSERT OR IGNORE INTO BookAuthor (author_id,book_id,author_index) SELECT author_id,?,? FROM Authors WHERE name=?", id, i, name);
			}
			// The tag links are rebuilt the same way, so removed tags disappear.
			exec("DELETE FROM BookTag WHERE book_id=?", id);
			for (Iterator it = book.getTags().iterator(); it.hasNext(); ) {
				String tag = (String) it.next();
				exec("INSERT OR IGNORE INTO Tags (name) VALUES (?)", tag);
				exec("INSERT OR IGNORE INTO BookTag (tag_id,book_id) SELECT tag_id,? FROM Tags WHERE name=?", id, tag);
			}
			// Without this call, endTransaction rolls back every write above.
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		// Returns the new row id after an insert, or otherwise the id passed in.
		return id;
	}

	public void deleteBook(long id) {
		exec("DELETE FROM Books WHERE book_id=?", id);
	}

	public List loadRecentBookIds() {
		List ids = new ArrayList();
		// The order by book_index is the order RootNode lists recent books in.
		Cursor c = database.rawQuery("SELECT book_id FROM RecentBooks ORDER BY book_index", null);
		while (c.moveToNext()) {
			ids.add(Long.valueOf(c.getLong(0)));
		}
		c.close();
		return ids;
	}

	/**
	 * Abstract: each subclass decides how the recent list is written.
	 */
	public abstract void saveRecentBookIds(List ids);

	public Set loadHiddenBookIds() {
		Set ids = new HashSet();
		// hidden=1 is the value setHidden writes for true.
		Cursor c = database.rawQuery("SELECT book_id FROM Books WHERE hidden=1", null);
		while (c.moveToNext()) {
			ids.add(Long.valueOf(c.getLong(0)));
		}
		c.close();
		return ids;
	}

	public void setHidden(long id, boolean hidden) {
		exec("UPDATE Books SET hidden=? WHERE book_id=?", hidden ? 1 : 0, id);
	}

	public void saveImageIndex(long id, int index) {
		exec("UPDATE Books SET image_index=? WHERE book_id=?", index, id);
	}

	public void saveProgress(long id, int percent) {
		exec("UPDATE Books SET progress=? WHERE book_id=?", percent, id);
	}

	public boolean isHyperlinkVisited(long id, String hyperlinkId) {
		// Any matching row yields 1, so -1 from queryLong means the link was not visited.
		return queryLong("SELECT 1 FROM VisitedHyperlinks WHERE book_id=? AND hyperlink_id=?", id, hyperlinkId) != -1;
	}

	public void markHyperlinkVisited(long id, String hyperlinkId) {
		exec("INSERT OR IGNORE INTO VisitedHyperlinks (book_id,hyperlink_id) VALUES (?,?)", id, hyperlinkId);
	}

	public void storePosition(long id, int paragraph, int word, int ch) {
		// Replaces a conflicting stored row instead of failing.
		exec("INSERT OR REPLACE INTO BookState (book_id,paragraph,word,char) VALUES (?,?,?,?)", id, paragraph, word, ch);
	}

	/** {paragraph, word, char}, or null when none was stored. */
	public int[] loadPosition(long id) {
		Cursor c = database.rawQuery("SELECT paragraph,word,char FROM BookState WHERE book_id=?", args(id));
		try {
			return c.moveToNext() ? new int[] { c.getInt(0), c.getInt(1), c.getInt(2) } : null;
		} finally {
			c.close();
		}
	}

	/** Inserts (id -1) or replaces a bookmark; returns its id. */
	public long saveBookmark(long id, long bookId, String text, long created, String modelId, int paragraph, int word, int ch, boolean visible) {
		// Binding null for bookmark_id when id is -1 lets SQLite assign the id, which
		// last_insert_rowid reads back.
		exec("INSERT OR REPLACE INTO Bookmarks (bookmark_id,book_id,bookmark_text,creation_time,model_id,paragraph,word,char,visible) VALUES (?,?,?,?,?,?,?,?,?)",
				id == -1 ? null : Long.valueOf(id), bookId, text, created, modelId, paragraph, word, ch, visible ? 1 : 0);
		// last_insert_rowid reports the most recent insert on this connection, which is the row
		// just written.
		return id == -1 ? queryLong("SELECT last_insert_rowid()") : id;
	}

	/**
	 * Visible bookmarks of one book, or of all books when bookId is -1, newest first. Each row is
	 * {Long id, Long bookId, String text, Long created, String modelId, Integer paragraph,
	 * Integer word, Integer char, String bookTitle, String bookPath}.
	 */
	public List loadBookmarks(long bookId) {
		List rows = new ArrayList();
		// The book_id condition and its bound argument are added together, so for -1 no argument
		// is passed.
		Cursor c = database.rawQuery("SELECT bookmark_id,book_id,bookmark_text,creation_time,model_id,paragraph,word,char,title,file_name"
				+ " FROM Bookmarks JOIN Books USING (book_id) WHERE visible=1" + (bookId == -1 ? "" : " AND book_id=?")
				+ " ORDER BY creation_time DESC", bookId == -1 ? null : args(bookId));
		while (c.moveToNext()) {
			// Position i in the array holds column i of the SELECT, boxed.
			rows.add(new Object[] { Long.valueOf(c.getLong(0)), Long.valueOf(c.getLong(1)), c.getString(2), Long.valueOf(c.getLong(3)),
					c.getString(4), Integer.valueOf(c.getInt(5)), Integer.valueOf(c.getInt(6)), Integer.valueOf(c.getInt(7)),
					c.getString(8), c.getString(9) });
		}
		c.close();
		return rows;
	}

	public void deleteBookmark(long id) {
		exec("DELETE FROM Bookmarks WHERE bookmark_id=?", id);
	}
}
