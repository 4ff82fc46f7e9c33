/*
 * A reader action that, when performed, starts the activity class given at construction, building
 * the intent from the application context.
 */
package com.velrizo.android.epubreader;

import android.content.Intent;

import com.velrizo.epubreader.gesture.BookState;

abstract class ActivityAction extends ReaderAction {
	private final Class activityClass;

	ActivityAction(epubReader reader, BookState bookState, Class c) {
		super(reader, bookState);
		activityClass = c;
	}

	@Override
	public void perform() {
		reader.startActivity(new Intent(reader.getApplicationContext(), activityClass));
	}
}
