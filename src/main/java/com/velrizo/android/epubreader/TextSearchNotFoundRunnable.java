/*
 * Posted to the UI thread when a search finds nothing. It shows the textNotFound error through the
 * parent search's reader and clears the popup's results.
 */
package com.velrizo.android.epubreader;

import com.velrizo.android.util.UIUtil;

class TextSearchNotFoundRunnable implements Runnable {
	final TextSearchRunnable parent;
	private final TextSearchPopup popup;

	TextSearchNotFoundRunnable(TextSearchRunnable runn,
			TextSearchPopup srchpopup) {
		super();
		parent = runn;
		popup = srchpopup;
	}

	public void run() {
		UIUtil.showErrorMessage(parent.reader, "textNotFound");
		popup.results = null;
	}
}
