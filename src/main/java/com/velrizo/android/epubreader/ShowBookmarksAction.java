/*
 * Opens BookmarksActivity through the shared ActivityAction launch path.
 */
package com.velrizo.android.epubreader;

import com.velrizo.epubreader.gesture.BookState;

class ShowBookmarksAction extends ActivityAction {
	ShowBookmarksAction(epubReader reader, BookState bookState) {
		super(reader, bookState, BookmarksActivity.class);
	}
}
