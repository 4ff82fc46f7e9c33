/*
 * Timer tick for VideoViewActivity that posts messages to progressHandler rather than touching
 * views, since a TimerTask runs on the timer's own thread. A tick asks for a progress refresh only
 * while playing and while the slider isn't pressed, so a drag isn't overwritten.
 */
package com.velrizo.android.epubreader;

import android.os.Message;
import android.view.View;

import java.util.TimerTask;

class ProgressTimerTask extends TimerTask {
	final VideoViewActivity activity;

	ProgressTimerTask(VideoViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.player != null) {
			if (activity.player.isPlaying()
					&& !activity.positionSlider.isPressed()) {
				// 513: refresh the progress display
				Message msg = new Message();
				msg.what = 513;
				activity.progressHandler.sendMessage(msg);
			}

			if (activity.controlsLayout.getVisibility() == View.VISIBLE) {
				// Each visible tick adds updateInterval. For example, with an interval of 1000 and
				// a hideDelay of 5000, the sixth tick reaches 6000 and sends the hide message.
				activity.controlsShownTime += activity.updateInterval;
				if (activity.controlsShownTime > activity.hideDelay) {
					// 514: hide the controls after five seconds
					Message msg = new Message();
					msg.what = 514;
					activity.progressHandler.sendMessage(msg);
					activity.controlsShownTime = 0;
				}
			}
		}
	}
}
