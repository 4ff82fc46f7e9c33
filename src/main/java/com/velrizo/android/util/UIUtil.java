/*
 * Static helpers that show localized messages: a wait dialog around a background action, and short
 * error toasts whose text comes from the errorMessage resource under the given key.
 */
package com.velrizo.android.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.velrizo.mylibrary.core.resources.Localizer;

public final class UIUtil {
	private UIUtil() {
	}

	/**
	 * Runs the action on a new thread while a dialog shows the wait message dialog/waitMessage/key.
	 */
	public static void runWithMessage(String key, Runnable action, Activity activity) {
		final String message = Localizer.resource("dialog").getResource("waitMessage").getResource(key).getValue();
		// Indeterminate and not cancelable, so the user cannot dismiss it before WaitTask closes
		// it after the action, even when the action throws.
		final ProgressDialog dialog = ProgressDialog.show(activity, null, message, true, false);
		new Thread(new WaitTask(action, dialog)).start();
	}

	public static void showErrorMessage(Activity activity, String key) {
		Toast.makeText(activity, Localizer.resource("errorMessage").getResource(key).getValue(), Toast.LENGTH_SHORT).show();
	}
}
