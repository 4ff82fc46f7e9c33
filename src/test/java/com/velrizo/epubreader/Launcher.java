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

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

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
		if (book.length() > 0) {
			Intent view = new Intent(Intent.ACTION_VIEW).setClass(splash, epubReader.class)
				.putExtra("BookPath", new File(book).getAbsolutePath());
			save(Robolectric.buildActivity(epubReader.class, view).setup().get(), "reader");
		}
	}

	public static File save(Activity activity, String name) throws Exception {
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
