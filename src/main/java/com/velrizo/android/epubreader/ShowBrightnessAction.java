/*
 * Asks the reader activity to show its brightness popup when run.
 */
package com.velrizo.android.epubreader;

import com.velrizo.epubreader.gesture.BookState;

class ShowBrightnessAction extends ReaderAction {
	ShowBrightnessAction(epubReader reader, BookState bookState) {
		super(reader, bookState);
	}

	@Override
	public void perform() {
		reader.showBrightnessPopup();
	}
}
