package com.velrizo.android.epubreader;

import android.content.Intent;

import com.velrizo.android.epubreader.library.MyBookInfoActivity;
import com.velrizo.epubreader.gesture.BookState;

/**
 * Shows the open book's info; request 1 reloads the book when the screen returns.
 */
class ShowBookInfoAction extends ReaderAction {
	ShowBookInfoAction(epubReader reader, BookState bookState) {
		super(reader, bookState);
	}

	@Override
	public void perform() {
		// Uses the same request code 1 as the preferences screen, so both returns are handled
		// alike.
		reader.startActivityForResult(new Intent(reader.getApplicationContext(), MyBookInfoActivity.class), 1);
	}
}
