package com.velrizo.epubreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velrizo.android.epubreader.library.LibraryTabActivity;
import com.velrizo.android.epubreader.library.SplashActivity;
import com.velrizo.epubreader.gesture.BookState;
import com.velrizo.mylibrary.core.application.ServiceLocator;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * A fixed 360x640dp hdpi screen keeps layout sizes and saved screenshots the same on every
 * machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartTest {

	@Test
	public void splashShowsDescriptionThenLibraryTabs() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(((TextView) splash.findViewById(R.id.copy_right)).getText().toString().contains("e-book reader"));
		// The splash hands off to the library only after looper time passes, so two seconds are
		// run before looking for the started intent.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(LibraryTabActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// Building from the started intent gives the tab screen the same extras the splash sent.
		Activity tabs = Robolectric.buildActivity(LibraryTabActivity.class, next).setup().get();
		assertEquals("Library", ((RadioButton) tabs.findViewById(R.id.first)).getText().toString());
		assertEquals("About", ((RadioButton) tabs.findViewById(R.id.fourth)).getText().toString());
		assertTrue(((RadioButton) tabs.findViewById(R.id.first)).isChecked());
	}

	@Test
	public void txtBookOpensOnItsFirstPageWithFooter() throws Exception {
		File dir = Files.createTempDirectory("start").toFile();
		SampleBooks.writeAll(dir);
		Activity reader = Launcher.read(new File(dir, "utf8.txt")).get();
		// Page positions count from 1, so a fresh book reports 1.
		assertEquals(1, ((BookState) ServiceLocator.getInstance()).getTextView().getPagePosition().current);
		Launcher.save(reader, "start-test");
		// The bands are taken from the decor view's height, so they follow the configured screen
		// size.
		int height = reader.getWindow().getDecorView().getHeight();
		assertTrue("text at the top", Launcher.firstInk(reader, 0, height / 4) >= 0);
		assertTrue("footer at the bottom", Launcher.firstInk(reader, height - 40, height) >= 0);
		// Over the full height, ink may start no nearer the left edge than 5, the value the check
		// allows.
		assertTrue("nothing drawn in the left margin", Launcher.firstInk(reader, 0, height) >= 5);
	}
}
