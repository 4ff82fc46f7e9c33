/*
 * Application object that publishes itself as a static instance in onCreate and holds the
 * look-and-feel and catalog preference keys. At startup it builds the screen info, an Android
 * thumbnail manager and the reader directories, and it registers the download listener as a
 * broadcast receiver.
 */
package com.velrizo.mylibrary.ui.android.library;

import android.app.Application;
import android.content.IntentFilter;

import com.velrizo.android.epubreader.network.DownloadListenerRegistry;
import com.velrizo.epubreader.ReaderFileUtils;
import com.velrizo.mylibrary.core.application.AppInfo;
import com.velrizo.mylibrary.core.options.BooleanPreferenceKey;
import com.velrizo.mylibrary.core.options.IntPreferenceKey;
import com.velrizo.mylibrary.core.options.PreferenceKey;
import com.velrizo.mylibrary.ui.android.image.AndroidThumbnailManager;

public class MyAndroidApplication extends Application {
	/**
	 * Null until onCreate runs, so getInstance returns null before then.
	 */
	private static MyAndroidApplication ourInstance;

	public final BooleanPreferenceKey showStatusBarOption = new BooleanPreferenceKey("LookNFeel", "ShowStatusBar", false);
	public final BooleanPreferenceKey showStatusBarWithMenuOption = new BooleanPreferenceKey("LookNFeel", "ShowStatusBarWithMenu", true);
	public final BooleanPreferenceKey autoOrientationOption = new BooleanPreferenceKey("LookNFeel", "AutoOrientation", false);
	/**
	 * Screen brightness in percent, 1 to 100.
	 */
	public final IntPreferenceKey brightnessOption = new IntPreferenceKey("LookNFeel", "ScreenBrightness", 50);
	/**
	 * The default catalog address can be overridden by a JVM system property.
	 */
	public final PreferenceKey defaultCatalogUrl = new PreferenceKey("Options", "DefaultCatalogUrl",
			System.getProperty("epubreader.catalogUrl", "http://localhost:8322/opds"));
	public AppInfo screenInfo;

	public static MyAndroidApplication getInstance() {
		return ourInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so code run by the steps below can already reach the application.
		ourInstance = this;
		screenInfo = new AppInfo(this);
		// The instance is not stored here.
		new AndroidThumbnailManager();
		ReaderFileUtils.createDirectories();
		registerReceiver(DownloadListenerRegistry.getInstance(), new IntentFilter(DownloadListenerRegistry.ACTION));
	}
}
