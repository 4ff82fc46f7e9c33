/*
 * Applies user drags of VideoViewActivity's slider as a percentage seek, then refreshes the
 * progress display at once. Programmatic progress changes are ignored, so refreshes never cause
 * seeks.
 */
package com.velrizo.android.epubreader;

import android.widget.SeekBar;

class VideoSeekListener implements SeekBar.OnSeekBarChangeListener {
	final VideoViewActivity activity;

	VideoSeekListener(VideoViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (fromUser) {
			activity.seekToPercent(progress);
			activity.updateProgress();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

}
