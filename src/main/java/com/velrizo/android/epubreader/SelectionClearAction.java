/*
 * Removes the current selection from the book's text view when run.
 */
package com.velrizo.android.epubreader;

import com.velrizo.epubreader.gesture.BookState;

class SelectionClearAction extends ReaderAction {
	SelectionClearAction(epubReader reader, BookState bookState) {
		super(reader, bookState);
	}

	@Override
	public void perform() {
		bookState.getTextView().clearSelection();
	}
}
