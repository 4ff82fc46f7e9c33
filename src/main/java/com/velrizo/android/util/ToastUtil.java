/*
 * Holds one static helper that shows the given text as a short toast over an activity.
 */
package com.velrizo.android.util;

import android.app.Activity;
import android.widget.Toast;

public final class ToastUtil {
	private ToastUtil() {
	}

	public static void show(Activity activity, String text) {
		Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
	}
}
