package com.velrizo.epubreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.velrizo.android.epubreader.epubReader;
import com.velrizo.android.epubreader.library.LibraryTabActivity;
import com.velrizo.android.epubreader.library.SplashActivity;
import com.velrizo.mylibrary.core.application.ServiceLocator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a start: launches SplashActivity, lets its 2 s pass, shows LibraryTabActivity and,
 * given -Dbook=path, opens that book in the reader; each screen is saved under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Launcher {

	@Test
	public void start() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		save(splash, "splash");
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		save(Robolectric.buildActivity(LibraryTabActivity.class, next).setup().get(), "library");
		String book = System.getProperty("book", "");
		if (book.length() > 0)
			save(read(new File(book)).get(), "reader");
	}

	/** Starts the reader on the book as the library does, in a new reader process (the locator an earlier test left is dropped). */
	public static ActivityController<epubReader> read(File book) {
		ReflectionHelpers.setStaticField(ServiceLocator.class, "ourInstance", null);
		new File(StoragePaths.getThumbsPath()).mkdirs(); // the app's paths are static: made under the run's first test's storage
		return Robolectric.buildActivity(epubReader.class, new Intent(Intent.ACTION_VIEW)
			.setClass(RuntimeEnvironment.getApplication(), epubReader.class).putExtra("BookPath", book.getAbsolutePath())).setup();
	}

	/** The leftmost column with dark (text) pixels between the rows top and bottom of the screen, or -1. */
	public static int firstInk(Activity activity, int top, int bottom) throws Exception {
		Bitmap page = screen(activity);
		for (int x = 0; x < page.getWidth(); x++) {
			for (int y = Math.max(top, 0); y < Math.min(bottom, page.getHeight()); y++) {
				if ((page.getPixel(x, y) & 0xff) < 100)
					return x;
			}
		}
		return -1;
	}

	private static Bitmap screen(Activity activity) {
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static File save(Activity activity, String name) throws Exception {
		Bitmap bitmap = screen(activity);
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
