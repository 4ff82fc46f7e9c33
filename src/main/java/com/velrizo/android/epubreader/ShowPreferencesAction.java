package com.velrizo.android.epubreader;

import android.content.Intent;

import com.velrizo.epubreader.gesture.BookState;

/**
 * Opens the preference screen for a result, so the reader learns when it returns.
 */
class ShowPreferencesAction extends ReaderAction {
	ShowPreferencesAction(epubReader reader, BookState bookState) {
		super(reader, bookState);
	}

	@Override
	public void perform() {
		// request 1: on return the reader lays out its pages again with the changed options
		reader.startActivityForResult(new Intent(reader.getApplicationContext(),
				com.velrizo.android.epubreader.preferences.PreferenceActivity.class), 1);
	}
}
