package com.velrizo.android.util;

import android.app.Dialog;

/**
 * Runs the action, then closes the wait dialog.
 */
class WaitTask implements Runnable {
	private final Runnable action;
	private final Dialog dialog;

	WaitTask(Runnable action, Dialog dialog) {
		this.action = action;
		this.dialog = dialog;
	}

	public void run() {
		try {
			action.run();
		} finally {
			dialog.dismiss();
		}
	}
}
