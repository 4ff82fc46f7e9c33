/*
 * Once the video popup's player reports a finished seek, its play button shows the play icon.
 */
package com.velrizo.android.epubreader;

import android.media.MediaPlayer;

class VideoPlayerSeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {
	final VideoPlayerPopup popup;

	VideoPlayerSeekCompleteListener(VideoPlayerPopup popup) {
		this.popup = popup;
	}

	@Override
	public void onSeekComplete(MediaPlayer arg0) {
		popup.playButton.setImageResource(android.R.drawable.ic_media_play);
	}

}
