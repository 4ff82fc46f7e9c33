/*
 * A zoom button that carries its action key and whether a click should close its popup;
 * ButtonPopup reads both in its click handler.
 */
package com.velrizo.android.epubreader;

import android.content.Context;
import android.widget.ZoomButton;

class PanelButton extends ZoomButton {
	final ButtonPopup owner;
	final boolean closesPopup;
	final String key;

	PanelButton(final ButtonPopup buttonPopup,
				final Context context,
				final String keyName,
				final boolean closePopup) {
		super(context);
		this.owner = buttonPopup;
		this.key = keyName;
		this.closesPopup = closePopup;
	}
}
