/*
 * Keeps the in-memory list of book records and the latest search result, plus a fixed set of root
 * nodes for browsing them. build merges the stored records whose files still exist with books
 * scanned from the books directory. build, search and removeBook each build a new list and assign
 * it, rather than editing the current one. Each change ends with changed. The recent list is kept
 * in the catalog store as ids, not in this object.
 */
package com.velrizo.epubreader.model;

import com.velrizo.epubreader.ReaderFileUtils;
import com.velrizo.epubreader.StoragePaths;
import com.velrizo.epubreader.library.ReadProgress;
import com.velrizo.epubreader.library.RootNode;
import com.velrizo.mylibrary.core.filesystem.MediaSource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The local book collection: the stored records plus the books found in the books directory.
 */
public class Library {
	private static Library instance;

	/**
	 * Volatile so other threads see build start and end; it is true only while build runs.
	 */
	private volatile boolean loading;
	private volatile int generation;
	/**
	 * This class never edits this list in place; build and removeBook assign a fresh one, so a
	 * list a caller got from getBooks does not shift under it.
	 */
	private List books = new ArrayList();
	private List foundBooks = new ArrayList();
	private final RootNode rootNode = new RootNode(null, "");
	private final RootNode foundNode = new RootNode(rootNode, "found");
	private final List rootNodes = new ArrayList();

	/**
	 * Six fixed roots in this order; getRootNodes returns them in this order, with the found node
	 * put in front when there are search hits.
	 */
	private Library() {
		String[] keys = { "recent", "privates", "byAuthor", "byTitle", "byTag", "fileTree" };
		for (int i = 0; i < keys.length; i++) {
			rootNodes.add(new RootNode(rootNode, keys[i]));
		}
	}

	public static Library getInstance() {
		if (instance == null) {
			instance = new Library();
		}
		return instance;
	}

	public boolean isLoading() {
		return loading;
	}

	/** Changes whenever the lists change, so the tree nodes rebuild their children. */
	public int getGeneration() {
		return generation;
	}

	public void changed() {
		generation++;
	}

	public RootNode getRootNode() {
		return rootNode;
	}

	public RootNode getFoundNode() {
		return foundNode;
	}

	public List getRootNodes() {
		// A copy, so callers cannot change rootNodes. After a search with no hits it holds the six
		// roots; after a search with hits it holds seven, with the found node at index 0.
		List list = new ArrayList(rootNodes);
		if (!foundBooks.isEmpty()) {
			list.add(0, foundNode);
		}
		return list;
	}

	public List getBooks() {
		return books;
	}

	public List getFoundBooks() {
		return foundBooks;
	}

	public ReadProgress getBook(long id) {
		// Linear scan by id; null when no record has it.
		for (Iterator it = books.iterator(); it.hasNext(); ) {
			ReadProgress book = (ReadProgress) it.next();
			if (book.getId() == id) {
				return book;
			}
		}
		return null;
	}

	public void build() {
		loading = true;
		ReaderFileUtils.createDirectories();
		List list = new ArrayList();
		Set paths = new HashSet();
		for (Iterator it = CatalogStore.getInstance().loadBooks().iterator(); it.hasNext(); ) {
			ReadProgress book = (ReadProgress) it.next();
			// Records whose file is gone are left out of the list but not deleted from the store.
			// The paths of kept records go into paths, so the scan below skips them and no book is
			// listed twice.
			if (book.file.exists()) {
				list.add(book);
				paths.add(book.file.getPath());
			}
		}
		scan(new File(StoragePaths.getBooksDirectory().getValue()), paths, list);
		books = list;
		changed();
		loading = false;
	}

	/**
	 * Recurses into subdirectories. listFiles returns null for an unreadable directory, and the
	 * loop condition then visits nothing. Entries starting with "." are skipped, so hidden
	 * directories are never entered. Files for which fromFile returns null are not listed.
	 */
	private void scan(File dir, Set paths, List list) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].getName().startsWith(".")) {
				continue;
			}
			if (files[i].isDirectory()) {
				scan(files[i], paths, list);
			} else if (!paths.contains(files[i].getPath())) {
				ReadProgress book = ReadProgress.fromFile(MediaSource.fromPath(files[i].getPath()));
				if (book != null) {
					list.add(book);
				}
			}
		}
	}

	/** Case-insensitive search in titles and author names; true when something was found. */
	public boolean search(String pattern) {
		// An empty pattern matches every book, because indexOf("") is 0. The author loop stops at
		// the first author that matches.
		String p = pattern.toLowerCase();
		List found = new ArrayList();
		for (Iterator it = books.iterator(); it.hasNext(); ) {
			ReadProgress book = (ReadProgress) it.next();
			boolean match = book.getTitle().toLowerCase().indexOf(p) >= 0;
			for (Iterator a = book.getAuthors().iterator(); !match && a.hasNext(); ) {
				match = ((Author) a.next()).name.toLowerCase().indexOf(p) >= 0;
			}
			if (match) {
				found.add(book);
			}
		}
		foundBooks = found;
		changed();
		return !found.isEmpty();
	}

	public void removeBook(ReadProgress book) {
		// The file is deleted first, then the stored record, then the book is dropped from both
		// in-memory lists.
		new File(book.file.getPath()).delete();
		CatalogStore.getInstance().deleteBook(book.getId());
		books = without(books, book.getId());
		foundBooks = without(foundBooks, book.getId());
		changed();
	}

	/**
	 * Returns a new list without every entry that has the id, leaving the input unchanged.
	 */
	private static List without(List books, long id) {
		List list = new ArrayList();
		for (Iterator it = books.iterator(); it.hasNext(); ) {
			ReadProgress book = (ReadProgress) it.next();
			if (book.getId() != id) {
				list.add(book);
			}
		}
		return list;
	}

	/** Puts the book first in the recent list, which keeps ten books. */
	public void addToRecentList(ReadProgress book) {
		List ids = CatalogStore.getInstance().loadRecentBookIds();
		// Long.valueOf makes this remove(Object), so it removes the id value and not an index. For
		// example, ids [5, 3, 9] with book 3 become [3, 5, 9]; with eleven ids, the last one is
		// dropped.
		ids.remove(Long.valueOf(book.getId()));
		ids.add(0, Long.valueOf(book.getId()));
		while (ids.size() > 10) {
			ids.remove(10);
		}
		CatalogStore.getInstance().saveRecentBookIds(ids);
		changed();
	}
}
