/*
 * Opens the library's LibraryTabActivity from the reader through ActivityAction.
 */
package com.velrizo.android.epubreader;

import com.velrizo.epubreader.gesture.BookState;

class ShowLibraryAction extends ActivityAction {
	ShowLibraryAction(epubReader reader, BookState bookState) {
		super(reader, bookState, com.velrizo.android.epubreader.library.LibraryTabActivity.class);
	}
}
