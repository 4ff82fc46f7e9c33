/*
 * Opens the activity's search request. The action counts as enabled only once the book state holds
 * a model.
 */
package com.velrizo.android.epubreader;

import com.velrizo.epubreader.gesture.BookState;

class SearchAction extends ReaderAction {
	SearchAction(epubReader reader, BookState bs) {
		super(reader, bs);
	}

	@Override
	public void perform() {
		reader.onSearchRequested();
	}

	@Override
	public boolean isEnabled() {
		return bookState.model != null;
	}
}
