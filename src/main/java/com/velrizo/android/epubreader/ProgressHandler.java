/*
 * Turns timer messages into VideoViewActivity calls on the thread whose Looper it was created on.
 * Message 513 refreshes progress, 514 hides the controls, and any other code is ignored.
 */
package com.velrizo.android.epubreader;

import android.os.Handler;
import android.os.Message;

class ProgressHandler extends Handler {
	final VideoViewActivity activity;

	ProgressHandler(VideoViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 513:
			activity.updateProgress();
			break;
		case 514:
			activity.hideControls();
			break;
		}
	}
}
