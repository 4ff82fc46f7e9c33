/*
 * Once the audio popup's player reports a finished seek, its play button shows the pause icon.
 */
package com.velrizo.android.epubreader;

import android.media.MediaPlayer;

class AudioPlayerSeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {
	final AudioPlayerPopup popup;

	AudioPlayerSeekCompleteListener(AudioPlayerPopup popup) {
		this.popup = popup;
	}

	@Override
	public void onSeekComplete(MediaPlayer arg0) {
		popup.playButton.setImageResource(android.R.drawable.ic_media_pause);
	}

}
