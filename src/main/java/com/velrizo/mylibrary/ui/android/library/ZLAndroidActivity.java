/*
 * Base reader activity that installs a crash handler, shows the main layout and makes sure a
 * ServiceLocator exists. The first activity creates it for the intent's book; later ones open that
 * book in the existing locator. It then hands the locator the page widget and registers itself
 * with AppInfo. New intents open their book, and Back runs the cancelMenu action.
 */
package com.velrizo.mylibrary.ui.android.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.velrizo.epubreader.R;
import com.velrizo.mylibrary.core.application.AppInfo;
import com.velrizo.mylibrary.core.application.ServiceLocator;
import com.velrizo.mylibrary.core.filesystem.MediaSource;
import com.velrizo.mylibrary.ui.android.view.MyAndroidWidget;

/**
 * The reader activity's base: it creates the locator for the book the intent names (or opens
 * that book in the running one) and joins it with the page widget of layout main.
 */
public abstract class ZLAndroidActivity extends Activity {
	protected abstract MediaSource getBookFromIntent(Intent intent);

	protected abstract ServiceLocator createApplication(MediaSource book);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the setup steps below, so exceptions they throw reach this handler.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		final MediaSource book = getBookFromIntent(getIntent());
		// The return value is ignored. The widget hand-off below needs getInstance to be non-null
		// once createApplication has run.
		if (ServiceLocator.getInstance() == null) {
			createApplication(book);
		} else if (book != null) {
			ServiceLocator.getInstance().openBook(book);
		}
		ServiceLocator.getInstance().setViewWidget((MyAndroidWidget) findViewById(R.id.main_view));
		AppInfo.getInstance().setActivity(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so later getIntent calls return the newest intent.
		setIntent(intent);
		final MediaSource book = getBookFromIntent(intent);
		if (book != null) {
			ServiceLocator.getInstance().openBook(book);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed here and never passed to the default handling, so it does not
			// finish the activity.
			ServiceLocator.getInstance().runAction("cancelMenu");
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
