package com.velrizo.android.epubreader;

import com.velrizo.epubreader.gesture.BookState;
import com.velrizo.epubreader.gesture.TouchAction;

/**
 * An action of the reader activity; running it performs it.
 */
abstract class ReaderAction extends TouchAction {
	final epubReader reader;
	final BookState bookState;

	ReaderAction(epubReader reader, BookState bookState) {
		super(bookState);
		this.reader = reader;
		this.bookState = bookState;
	}

	protected abstract void perform();

	/**
	 * Final, so every action runs only through perform.
	 */
	@Override
	public final void run() {
		perform();
	}
}
