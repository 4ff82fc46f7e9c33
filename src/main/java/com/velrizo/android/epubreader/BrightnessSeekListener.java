/*
 * Forwards the user's drags on the brightness slider to the popup, and marks the popup as tracking
 * while a touch is in progress.
 */
package com.velrizo.android.epubreader;

import android.widget.SeekBar;

class BrightnessSeekListener implements SeekBar.OnSeekBarChangeListener {
	final BrightnessPopup owner;

	BrightnessSeekListener(final BrightnessPopup brightnessPopup) {
		this.owner = brightnessPopup;
	}

	public void onProgressChanged(SeekBar seekBar,	int value, boolean fromUser) {
		// Progress set by code, such as syncSlider, is skipped, so syncing the slider never writes
		// brightness back.
		if (!fromUser) {
			return;
		}
		owner.setBrightness(value);
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		owner.isTracking = true;
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		owner.isTracking = false;
	}

}
