/*
 * Requests the orientation opposite to the current one: landscape turns to portrait, and any other
 * configuration value turns to landscape.
 */
package com.velrizo.android.epubreader;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import com.velrizo.epubreader.gesture.BookState;

/**
 * Switches the reader between portrait and landscape.
 */
class RotateAction extends ReaderAction {
	RotateAction(epubReader reader, BookState bookState) {
		super(reader, bookState);
	}

	@Override
	public void perform() {
		reader.setRequestedOrientation(
				reader.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
						? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
}
