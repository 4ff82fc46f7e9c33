/*
 * Asks the reader activity to show its navigation popup when run.
 */
package com.velrizo.android.epubreader;

import com.velrizo.epubreader.gesture.BookState;

class ShowNavigationAction extends ReaderAction {
	ShowNavigationAction(epubReader reader, BookState bookState) {
		super(reader, bookState);
	}

	@Override
	public void perform() {
		reader.showNavigationPopup();
	}
}
