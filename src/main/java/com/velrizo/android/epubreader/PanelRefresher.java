/*
 * Runs on the timer set by ReaderPanel.activate and refreshes the shown popup only when it is a
 * ReaderPanel; other popups are skipped.
 */
package com.velrizo.android.epubreader;

import com.velrizo.mylibrary.core.application.Popup;
import com.velrizo.mylibrary.core.application.ServiceLocator;

/**
 * Timer task that refreshes the active panel.
 */
class PanelRefresher implements Runnable {
	public void run() {
		Popup popup = ServiceLocator.getInstance().getActivePopup();
		if (popup instanceof ReaderPanel) {
			((ReaderPanel) popup).refresh();
		}
	}
}
