/*
 * A tap on the video surface toggles VideoViewActivity's controls and zeroes controlsShownTime,
 * restarting the auto-hide count that ProgressTimerTask keeps.
 */
package com.velrizo.android.epubreader;

import android.view.View;

class SurfaceClickListener implements View.OnClickListener {
	final VideoViewActivity activity;

	SurfaceClickListener(VideoViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View arg0) {
		activity.toggleControls();
		activity.controlsShownTime = 0;
	}

}
