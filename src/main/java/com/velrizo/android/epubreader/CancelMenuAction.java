/*
 * Builds the Back menu intent: listSize gives the row count, and title0, title1 and so on hold
 * each cancel action's localized title in getCancelActions() order, so a row index matches the
 * action's position.
 */
package com.velrizo.android.epubreader;

import android.content.Intent;

import com.velrizo.epubreader.gesture.BookState;
import com.velrizo.mylibrary.core.resources.Localizer;

/**
 * Opens the Back menu; the choice comes back as result of request 2.
 */
class CancelMenuAction extends ReaderAction {
	CancelMenuAction(epubReader reader, BookState bookState) {
		super(reader, bookState);
	}

	@Override
	public void perform() {
		final String[] actions = bookState.getCancelActions();
		final Intent intent = new Intent(reader.getApplicationContext(), CancelActivity.class);
		intent.putExtra("listSize", actions.length);
		for (int i = 0; i < actions.length; ++i) {
			intent.putExtra("title" + i, Localizer.resource("cancelMenu").getResource(actions[i]).getValue());
		}
		reader.startActivityForResult(intent, 2);
	}
}
