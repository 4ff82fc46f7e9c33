/*
 * A reader action whose only effect is to ask the reader to hide the selection popup.
 */
package com.velrizo.android.epubreader;

import com.velrizo.epubreader.gesture.BookState;

class DelegateAction extends ReaderAction {
	DelegateAction(epubReader reader, BookState bs) {
		super(reader, bs);
	}

	@Override
	protected void perform() {
		reader.hideSelectionPopup();
	}
}
