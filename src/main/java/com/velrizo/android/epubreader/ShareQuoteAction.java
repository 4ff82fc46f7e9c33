/*
 * Shares the selected text through the system chooser as a plain-text ACTION_SEND. The subject has
 * the book's title in place of %s, and the selection is cleared before the chooser opens.
 */
package com.velrizo.android.epubreader;

import android.content.Intent;

import com.velrizo.epubreader.gesture.BookState;
import com.velrizo.mylibrary.core.resources.Localizer;

public class ShareQuoteAction extends ReaderAction {

	ShareQuoteAction(epubReader reader, BookState bookState) {
		super(reader, bookState);

	}

	@Override
	public void perform() {
		// The text and title are read before the selection is cleared.
		String text = bookState.getTextView().getSelectedText();

		final String bookTitle = bookState.model.book.getTitle();
		
		bookState.getTextView().clearSelection();
		
		final Intent emailIntent = new Intent (android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, Localizer.resource("selection").getResource("quoteFrom").getValue().replace("%s", bookTitle));
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		reader.startActivity(Intent.createChooser(emailIntent, null));
	}
}
