/*
 * Base for panels made of icon buttons, each tied to an action id. A click runs that action
 * through the tracker and may close the panel. refresh enables each button according to whether
 * its action is currently enabled.
 */
package com.velrizo.android.epubreader;

import android.view.View;

import com.velrizo.epubreader.gesture.BookState;

import java.util.ArrayList;
import java.util.Iterator;

abstract class ButtonPopup extends ReaderPanel
	implements View.OnClickListener {
	private final ArrayList buttons = new ArrayList();

	ButtonPopup(BookState bookState) {
		super(bookState);
	}

	/**
	 * popupWindow must already exist, because the button takes its context from it and is added to
	 * it.
	 */
	protected void addButton(String actionId, boolean closesPopup, int iconId) {
		PanelButton button = new PanelButton(this,
				this.popupWindow.getContext(), actionId, closesPopup);
		button.setImageResource(iconId);
		this.popupWindow.addView(button);
		button.setOnClickListener(this);
		this.buttons.add(button);
	}

	@Override
	protected void refresh() {
		Iterator iterator = this.buttons.iterator();

		while (iterator.hasNext()) {
			PanelButton button = (PanelButton)iterator.next();
			button.setEnabled(tracker.isActionEnabled(button.key));
		}

	}

	public void onClick(View view) {
		PanelButton button = (PanelButton)view;
		tracker.runAction(button.key);
		if (button.closesPopup) {
			// The panel position is stored before the popup hides, and startPosition is cleared.
			this.storePosition();
			this.startPosition = null;
			tracker.hideActivePopup();
		}

	}
}
