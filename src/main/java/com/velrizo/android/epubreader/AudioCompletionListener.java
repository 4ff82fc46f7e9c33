package com.velrizo.android.epubreader;

import android.media.MediaPlayer;

/**
 * Shows the play icon once the audio has played to its end.
 */
class AudioCompletionListener implements MediaPlayer.OnCompletionListener {
	final AudioPlayerPopup popup;

	AudioCompletionListener(AudioPlayerPopup popup) {
		this.popup = popup;
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		// Only the icon is reset; the player itself is not touched here.
		popup.playButton.setImageResource(android.R.drawable.ic_media_play);
	}
}
