package com.velrizo.epubreader.plugin.tts;

import android.speech.tts.UtteranceProgressListener;

/**
 * Closes the speaking screen when the page has been read or reading failed.
 */
class SpeakDoneListener extends UtteranceProgressListener {
	private final SpeakActivity activity;

	SpeakDoneListener(SpeakActivity activity) {
		this.activity = activity;
	}

	/**
	 * Nothing to do when speaking starts.
	 */
	public void onStart(String utteranceId) {
	}

	/**
	 * Closes the activity after success and after failure alike, so it never stays open.
	 */
	public void onDone(String utteranceId) {
		activity.finish();
	}

	public void onError(String utteranceId) {
		activity.finish();
	}
}
