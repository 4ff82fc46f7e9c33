/*
 * Once VideoViewActivity's player reports a finished seek, its play button shows the pause icon.
 */
package com.velrizo.android.epubreader;

import android.media.MediaPlayer;

class VideoSeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {
	final VideoViewActivity activity;

	VideoSeekCompleteListener(VideoViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSeekComplete(MediaPlayer arg0) {
		activity.playButton.setImageResource(android.R.drawable.ic_media_pause);
	}
}
