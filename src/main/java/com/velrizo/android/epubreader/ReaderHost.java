package com.velrizo.android.epubreader;

import android.content.Intent;

/**
 * Hands an intent of a link action to the UI thread, where StartActivityRunnable starts it.
 */
class ReaderHost implements Runnable {
	final ProcessHyperlinkAction owner;
	private final Intent intent;

	ReaderHost(ProcessHyperlinkAction owner, Intent intent) {
		this.owner = owner;
		this.intent = intent;
	}

	public void run() {
		// This only posts; the activity starts later, when the UI thread runs
		// StartActivityRunnable.
		owner.reader.runOnUiThread(new StartActivityRunnable(this, intent));
	}
}
