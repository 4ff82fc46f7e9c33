/*
 * Asks the reader activity to show its selection popup when run.
 */
package com.velrizo.android.epubreader;

import com.velrizo.epubreader.gesture.BookState;

class SelectionShowPanelAction extends ReaderAction {
	SelectionShowPanelAction(epubReader reader, BookState bookState) {
		super(reader, bookState);
	}

	@Override
	public void perform() {
		reader.showSelectionPopup();
	}
}
