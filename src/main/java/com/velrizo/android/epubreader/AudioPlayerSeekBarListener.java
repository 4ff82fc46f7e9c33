package com.velrizo.android.epubreader;

import android.widget.SeekBar;

class AudioPlayerSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final AudioPlayerPopup popup;

	AudioPlayerSeekBarListener(AudioPlayerPopup popup) {
		this.popup = popup;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user drags are forwarded to seekToPercent. Programmatic progress updates are
		// ignored.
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
