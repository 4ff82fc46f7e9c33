package com.velrizo.epubreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velrizo.android.epubreader.epubReader;
import com.velrizo.android.epubreader.library.LibraryTabActivity;
import com.velrizo.android.epubreader.library.SplashActivity;
import com.velrizo.epubreader.gesture.BookState;
import com.velrizo.mylibrary.core.application.ServiceLocator;
import com.velrizo.mylibrary.text.model.TextModel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartTest {

	@Test
	public void splashShowsDescriptionThenLibraryTabs() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(((TextView) splash.findViewById(R.id.copy_right)).getText().toString().contains("e-book reader"));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(LibraryTabActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		Activity tabs = Robolectric.buildActivity(LibraryTabActivity.class, next).setup().get();
		assertEquals("Library", ((RadioButton) tabs.findViewById(R.id.first)).getText().toString());
		assertEquals("About", ((RadioButton) tabs.findViewById(R.id.fourth)).getText().toString());
		assertTrue(((RadioButton) tabs.findViewById(R.id.first)).isChecked());
	}

	@Test
	public void txtBookOpensOnItsFirstPageWithFooter() throws Exception {
		File book = File.createTempFile("little", ".txt");
		FileOutputStream out = new FileOutputStream(book);
		out.write("First line of the book\n\nSecond paragraph here.".getBytes("UTF-8"));
		out.close();
		Intent view = new Intent(Intent.ACTION_VIEW).setClass(
			org.robolectric.RuntimeEnvironment.getApplication(), epubReader.class).putExtra("BookPath", book.getPath());
		Activity reader = Robolectric.buildActivity(epubReader.class, view).setup().get();
		BookState state = (BookState) ServiceLocator.getInstance();
		TextModel model = state.getTextView().getTextModel();
		assertEquals(2, model.getParagraphCount());
		assertEquals("First line of the book", new String(model.getText(), 0, model.getTextLength(0)));
		assertEquals(1, state.getTextView().getPagePosition().current);
		Bitmap page = BitmapFactory.decodeFile(Launcher.save(reader, "start-test").getPath());
		int top = inkRows(page, 0, page.getHeight() / 4), bottom = inkRows(page, page.getHeight() - 40, page.getHeight());
		assertTrue("text at the top", top > 0);
		assertTrue("footer at the bottom", bottom > 0);
		assertEquals("nothing drawn in the left margin", 0, inkColumns(page, 0, 5));
	}

	private static int inkRows(Bitmap b, int from, int to) {
		int rows = 0;
		for (int y = from; y < to; y++) {
			for (int x = 0; x < b.getWidth(); x++) {
				if ((b.getPixel(x, y) & 0xff) < 100) { rows++; break; }
			}
		}
		return rows;
	}

	private static int inkColumns(Bitmap b, int from, int to) {
		int columns = 0;
		for (int x = from; x < to; x++) {
			for (int y = 0; y < b.getHeight(); y++) {
				if ((b.getPixel(x, y) & 0xff) < 100) { columns++; break; }
			}
		}
		return columns;
	}
}
