package com.velrizo.android.epubreader;

import com.velrizo.epubreader.gesture.BookState;

class ShowPreferencesAction extends ActivityAction {
	ShowPreferencesAction(epubReader reader, BookState bookState) {
		super(reader, bookState, com.velrizo.android.epubreader.preferences.PreferenceActivity.class);
	}
}
