package com.velrizo.epubreader.library;

import com.velrizo.epubreader.model.CatalogStore;
import com.velrizo.epubreader.model.Library;

import java.util.Set;

/**
 * The books marked private; they are listed only under the "privates" root.
 */
public class BookFilter {
	private static BookFilter instance;
	private final CatalogStore store = CatalogStore.getInstance();
	/**
	 * Read once per instance; setHidden then keeps this set and the database in step.
	 */
	private final Set hiddenIds = store.loadHiddenBookIds();

	public static BookFilter getInstance() {
		// loaded again when the books database was opened anew (a restore)
		if (instance == null || instance.store != CatalogStore.getInstance()) {
			instance = new BookFilter();
		}
		return instance;
	}

	public boolean isHidden(ReadProgress book) {
		// Boxed as Long, the type loadHiddenBookIds puts in the set, so contains can match.
		return hiddenIds.contains(Long.valueOf(book.getId()));
	}

	public void setHidden(ReadProgress book, boolean hidden) {
		if (hidden) {
			hiddenIds.add(Long.valueOf(book.getId()));
		} else {
			hiddenIds.remove(Long.valueOf(book.getId()));
		}
		CatalogStore.getInstance().setHidden(book.getId(), hidden);
		// Announced only after both the set and the database are updated.
		Library.getInstance().changed();
	}
}
