/*
 * Opens TocActivity, the table of contents, through ActivityAction.
 */
package com.velrizo.android.epubreader;

import com.velrizo.epubreader.gesture.BookState;

class ShowTocAction extends ActivityAction {
	ShowTocAction(epubReader reader, BookState bookState) {
		super(reader, bookState, TocActivity.class);
	}
}
