/*
 * Asks the reader activity to show its text size popup when run.
 */
package com.velrizo.android.epubreader;

import com.velrizo.epubreader.gesture.BookState;

class ShowTextSizeAction extends ReaderAction {
	ShowTextSizeAction(epubReader reader, BookState bookState) {
		super(reader, bookState);
	}

	@Override
	public void perform() {
		reader.showTextsizePopup();
	}
}
