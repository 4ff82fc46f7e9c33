package com.velrizo.android.epubreader;

import android.app.ListActivity;
import android.os.Bundle;

import com.velrizo.epubreader.gesture.BookState;
import com.velrizo.epubreader.toc.TocEntry;
import com.velrizo.mylibrary.core.application.ServiceLocator;
import com.velrizo.mylibrary.core.view.PageIndex;
import com.velrizo.mylibrary.text.view.TextPosition;

/**
 * The open book's table of contents, opened at the current chapter; a chapter without
 * subchapters is opened by a click.
 */
public class TocActivity extends ListActivity {
	private BookState bookState;
	// the chapter of the shown page, marked in the list
	TocEntry current;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bookState = (BookState) ServiceLocator.getInstance();
		// Without an open book there is no table of contents, so the screen closes at once.
		if (bookState.model == null) {
			finish();
			return;
		}
		current = bookState.getChapterEntry(PageIndex.current);
		// The adapter attaches itself to the list, and selectNode opens the list at the current
		// chapter.
		new TocAdapter(this, bookState.model.tocTree).selectNode(current);
	}

	void openEntry(TocEntry entry) {
		// A negative reference has no place in the text; the screen closes without moving.
		if (entry.getReference() >= 0) {
			bookState.getTextView().gotoPosition(new TextPosition(entry.getReference(), 0, 0));
			bookState.getTextView().repaintWidget();
		}
		finish();
	}
}
