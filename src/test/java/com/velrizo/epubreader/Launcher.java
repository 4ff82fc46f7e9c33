package com.velrizo.epubreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.velrizo.android.epubreader.epubReader;
import com.velrizo.android.epubreader.library.LibraryTabActivity;
import com.velrizo.android.epubreader.library.SplashActivity;
import com.velrizo.epubreader.model.Library;
import com.velrizo.mylibrary.core.application.ServiceLocator;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a start: puts the book given by -Dbook=path, or the sample books, into the books folder,
 * launches SplashActivity, lets its 2 s pass, shows LibraryTabActivity and its current tab and, given a book,
 * opens it in the reader; each screen is saved under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Launcher {

	@Test
	public void start() throws Exception {
		// the user has copied the book, or the sample books, to the device's books folder
		File books = new File(StoragePaths.getBooksDirectory().getValue());
		File book = null;
		if (System.getProperty("book", "").length() > 0) {
			File given = new File(System.getProperty("book"));
			book = new File(books, given.getName());
			books.mkdirs();
			Files.copy(given.toPath(), book.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} else {
			SampleBooks.writeAll(books);
		}
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		save(splash, "splash");
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity tabs = Robolectric.buildActivity(LibraryTabActivity.class, next).setup().get();
		save(tabs, "library");
		// Robolectric's TabHost starts no tab activity: the current tab's one is started here with the tab's own intent
		TabHost.TabSpec current = shadowOf((TabHost) tabs.findViewById(android.R.id.tabhost)).getCurrentTabSpec();
		Intent tab = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(current)).getContentAsIntent();
		Activity shown = Robolectric.buildActivity(Class.forName(tab.getComponent().getClassName()).asSubclass(Activity.class), tab).setup().get();
		ListView list = shown.findViewById(android.R.id.list);
		StandIn.waitFor(() -> list == null || list.getCount() > 0 && !Library.getInstance().isLoading());
		save(shown, "library-tab");
		if (book != null)
			save(read(book).get(), "reader");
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
