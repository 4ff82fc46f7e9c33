/*
 * Moves the current video to VideoViewActivity. When videoPath is non-empty, it releases the
 * inline player, pauses the session and starts the activity with the entry's url as
 * "internalVideoFile". Errors starting the activity are printed.
 */
package com.velrizo.android.epubreader;

import android.content.Intent;
import android.view.View;

class VideoPlayerFullscreenListener implements View.OnClickListener {
	final VideoPlayerPopup popup;

	VideoPlayerFullscreenListener(VideoPlayerPopup popup) {
		this.popup = popup;
	}

	@Override
	public void onClick(View v) {
		if (popup.videoPath == null || popup.videoPath.equals(""))
			return;
		popup.releasePlayer();
		popup.session.pause();
		try {
			Intent intent = new Intent();
			intent.setClass(popup.reader, VideoViewActivity.class);
			intent.putExtra("internalVideoFile", popup.media.url);
			popup.reader.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
