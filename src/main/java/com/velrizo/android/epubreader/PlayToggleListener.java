/*
 * Toggles VideoViewActivity's player between playing and paused on each click. The button then
 * shows the icon for the next action: play after pausing, pause after starting. A null player
 * makes the click do nothing.
 */
package com.velrizo.android.epubreader;

import android.view.View;

class PlayToggleListener implements View.OnClickListener {
	final VideoViewActivity activity;

	PlayToggleListener(VideoViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View arg0) {
		if (activity.player != null) {
			if (activity.player.isPlaying()) {
				activity.player.pause();
				activity.playButton
						.setImageResource(android.R.drawable.ic_media_play);
			} else {
				activity.player.start();
				activity.playButton
						.setImageResource(android.R.drawable.ic_media_pause);
			}
		}
	}
}
