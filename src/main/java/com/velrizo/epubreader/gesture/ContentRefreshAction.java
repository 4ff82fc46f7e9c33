package com.velrizo.epubreader.gesture;

/**
 * Action that refreshes the reader's content view.
 */
public class ContentRefreshAction extends TouchAction {
	ContentRefreshAction(BookState bookState) {
		super(bookState);
	}

	@Override
	protected void run() {
		reader.getContentView().refresh();
	}
}
