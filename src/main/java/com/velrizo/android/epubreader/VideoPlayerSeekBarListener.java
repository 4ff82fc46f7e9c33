/*
 * Forwards the user's drags of the video popup's slider to seekToPercent. The slider's 0 to 100
 * range, set in attach, is used directly as a percentage.
 */
package com.velrizo.android.epubreader;

import android.widget.SeekBar;

class VideoPlayerSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final VideoPlayerPopup popup;

	VideoPlayerSeekBarListener(VideoPlayerPopup popup) {
		this.popup = popup;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Skips changes made by setProgress in updateProgress, which would otherwise seek on every
		// refresh.
		if (fromUser)
			popup.seekToPercent(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
