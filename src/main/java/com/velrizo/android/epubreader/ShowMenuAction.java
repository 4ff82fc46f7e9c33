/*
 * Toggles the reader activity's reading head each time it runs.
 */
package com.velrizo.android.epubreader;

import com.velrizo.epubreader.gesture.BookState;

class ShowMenuAction extends ReaderAction {
	ShowMenuAction(epubReader reader, BookState bookState) {
		super(reader, bookState);
	}

	@Override
	public void perform() {
		reader.toggleReadingHead();
	}
}
