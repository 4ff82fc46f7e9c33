/*
 * Wraps the application context for package and display queries, and ties the brightness option to
 * a window. Each construction becomes the instance getInstance returns, so getInstance is null
 * until one is built. setScreenBrightness clamps the value and saves it to the application's
 * option, and applies it to a window only after setActivity has supplied one.
 */
package com.velrizo.mylibrary.core.application;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.format.DateFormat;
import android.view.WindowManager;

import com.velrizo.mylibrary.ui.android.library.MyAndroidApplication;

import java.util.Date;

/**
 * The device and the installed package: version, screen, brightness and the footer's status
 * text.
 */
public final class AppInfo {
	private static AppInfo ourInstance;

	private final Context context;
	private Activity activity;

	public static AppInfo getInstance() {
		return ourInstance;
	}

	public AppInfo(Context context) {
		this.context = context;
		ourInstance = this;
	}

	/**
	 * The window the brightness acts on; the stored brightness is applied to it.
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
		// Reapplies the stored value, so the new window shows it at once.
		setScreenBrightness(getScreenBrightness());
	}

	public String getVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public int getWidth() {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public int getHeight() {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public boolean isHighResolution() {
		return context.getResources().getDisplayMetrics().density >= 1.5f;
	}

	/**
	 * Brightness in percent, 1 to 100.
	 */
	public int getScreenBrightness() {
		return MyAndroidApplication.getInstance().brightnessOption.getValue();
	}

	public void setScreenBrightness(int percent) {
		// Clamped to 1..100, so 0 becomes 1 and 150 becomes 100. It is later divided by 100: 40
		// gives 0.4 on the 0..1 window brightness scale.
		percent = Math.max(1, Math.min(100, percent));
		MyAndroidApplication.getInstance().brightnessOption.setValue(percent);
		if (activity != null) {
			final WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
			attributes.screenBrightness = percent / 100f;
			activity.getWindow().setAttributes(attributes);
		}
	}

	public String getStatusText() {
		return DateFormat.getTimeFormat(context).format(new Date());
	}
}
