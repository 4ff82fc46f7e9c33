/*
 * Touch action that only repaints the reader's view widget when run.
 */
package com.velrizo.epubreader.gesture;

public class ContentRefreshAction extends TouchAction {
	ContentRefreshAction(BookState bookState) {
		super(bookState);
	}

	@Override
	public void run() {
		reader.getViewWidget().repaint();
	}
}
