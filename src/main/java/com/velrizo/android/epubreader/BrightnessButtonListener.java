/*
 * Handles the brightness panel's plus and minus buttons. Each click reads the current screen
 * brightness, steps it by 5 within 0 to 100, and passes the result to the owning popup. One
 * instance serves both buttons and tells them apart by identity.
 */
package com.velrizo.android.epubreader;

import android.view.View;
import android.widget.ZoomButton;

class BrightnessButtonListener implements View.OnClickListener {
	final BrightnessPopup owner;
	private final ZoomButton increaseButton;
	private final ZoomButton decreaseButton;

	BrightnessButtonListener(BrightnessPopup brightnessPopup, final ZoomButton increaseButton, final ZoomButton decreaseButton) {
		this.owner = brightnessPopup;
		this.increaseButton = increaseButton;
		this.decreaseButton = decreaseButton;
	}

	public void onClick(View view) {
		int maxBrightness = 100;
		int brightness = com.velrizo.mylibrary.core.application.AppInfo.getInstance().getScreenBrightness();
		int newBrightness;
		if (view == this.increaseButton) {
			// Example: at 97, increase gives 102, which is clamped to 100.
			newBrightness = brightness + 5;
			if (newBrightness > maxBrightness) {
				newBrightness = maxBrightness;
			}
		} else {
			// Clicks from any other view leave brightness unchanged.
			if (view != this.decreaseButton) {
				return;
			}
			newBrightness = brightness - 5;
			// Example: at 3, decrease gives -2, which is clamped to 0.
			if (newBrightness < 0) {
				newBrightness = 0;
			}
		}

		owner.setBrightness(newBrightness);
	}

}
