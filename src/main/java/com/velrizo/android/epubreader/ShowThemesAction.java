/*
 * Asks the reader activity to show its themes popup when run.
 */
package com.velrizo.android.epubreader;

import com.velrizo.epubreader.gesture.BookState;

class ShowThemesAction extends ReaderAction {
	ShowThemesAction(epubReader reader, BookState bookState) {
		super(reader, bookState);
	}

	@Override
	public void perform() {
		reader.showThemesPopup();
	}
}
