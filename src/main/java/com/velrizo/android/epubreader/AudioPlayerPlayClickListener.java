/*
 * Toggles the audio popup's player between playing and paused on each click. The button then shows
 * the icon for the next action: play while paused, pause while playing. With no player, the click
 * does nothing.
 */
package com.velrizo.android.epubreader;

import android.view.View;

class AudioPlayerPlayClickListener implements View.OnClickListener {
	final AudioPlayerPopup popup;

	AudioPlayerPlayClickListener(AudioPlayerPopup popup) {
		this.popup = popup;
	}

	@Override
	public void onClick(View v) {
		if (popup.player != null) {
			if (popup.player.isPlaying()) {
				popup.player.pause();
				popup.playButton.setImageResource(android.R.drawable.ic_media_play);
			} else {
				popup.player.start();
				popup.playButton.setImageResource(android.R.drawable.ic_media_pause);
			}
		}
	}
}
