package com.velrizo.android.epubreader;

import android.widget.RelativeLayout;

import com.velrizo.epubreader.gesture.BookState;

/**
 * Shown after a successful search: previous and next match, and close, which clears the matches.
 */
final class TextSearchPopup extends ButtonPopup {
	Object results;

	TextSearchPopup(BookState bookState) {
		super(bookState);
	}

	@Override
	public void attach(epubReader activity, RelativeLayout layout, PanelAnchor anchor) {
		// The buttons are built only once; later attach calls keep the first window.
		if (popupWindow == null) {
			popupWindow = new PopupWindow(activity, layout, anchor, true);
			addButton("findPrevious", false, android.R.drawable.ic_media_previous);
			addButton("findNext", false, android.R.drawable.ic_media_next);
			// Close comes last and is the only button added with true.
			addButton("clearFindResults", true, android.R.drawable.ic_menu_close_clear_cancel);
		}
	}

	/**
	 * Shown after a search has moved to a match, so the page is drawn anew.
	 */
	@Override
	protected void onShow() {
		super.onShow();
		tracker.getTextView().repaintWidget();
	}

	@Override
	public String getPopupName() {
		return "TextSearchPopup";
	}
}
