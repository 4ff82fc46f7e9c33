package com.velrizo.android.epubreader;

import android.view.View;
import android.widget.RelativeLayout;

import com.velrizo.epubreader.gesture.BookState;
import com.velrizo.mylibrary.core.application.Popup;
import com.velrizo.mylibrary.core.application.ServiceLocator;
import com.velrizo.mylibrary.core.view.PageIndex;
import com.velrizo.mylibrary.text.view.TextPosition;

/**
 * A reader panel: a Popup with a window in the reader's layout. startPosition is the page start
 * when the panel opened, so a move made through the panel can be stored.
 */
abstract class ReaderPanel extends Popup {
	/**
	 * Shared by all panels, because it looks up the active popup on each run.
	 */
	private static final Runnable refresher = new PanelRefresher();

	protected final BookState tracker;
	protected PopupWindow popupWindow;
	protected TextPosition startPosition;

	ReaderPanel(BookState bookState) {
		super(bookState);
		tracker = bookState;
	}

	protected final BookState host() {
		return tracker;
	}

	/**
	 * Keeps the first page start recorded and needs an open book; later calls leave it unchanged.
	 */
	protected final void initPosition() {
		if (startPosition == null && tracker.model != null) {
			startPosition = tracker.getTextView().getStartPosition(PageIndex.current);
		}
	}

	/**
	 * Stores the position only when the page start has moved since the panel opened.
	 */
	protected final void storePosition() {
		if (startPosition != null && tracker.model != null
				&& !startPosition.equals(tracker.getTextView().getStartPosition(PageIndex.current))) {
			tracker.storePosition();
		}
	}

	/**
	 * attach must have run first. A panel that is already visible is left as it is.
	 */
	public void show() {
		if (popupWindow.getVisibility() == View.GONE) {
			initPosition();
			// The popup is opened by the name getPopupName returns.
			tracker.showPopup(getPopupName());
		}
	}

	public abstract void attach(epubReader activity, RelativeLayout layout, PanelAnchor anchor);

	@Override
	protected void onShow() {
		if (popupWindow != null) {
			popupWindow.show();
		}
	}

	@Override
	protected void onHide() {
		if (popupWindow != null) {
			popupWindow.hide();
		}
	}

	protected abstract void refresh();

	/**
	 * Refreshes the shown panel every second while the reader is in front.
	 */
	static void activate(ServiceLocator app) {
		app.addTimerTask(refresher, 1000);
	}

	/**
	 * The reader leaves the front: the refresh stops and the reading position is stored.
	 */
	static void deactivate(ServiceLocator app) {
		// app is cast to BookState, so it must be the reader's book state.
		app.removeTimerTask(refresher);
		((BookState) app).storePosition();
	}
}
