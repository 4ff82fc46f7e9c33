/*
 * Drives the library tab screen, its tab host, and the about and crash-recovery screens through
 * Robolectric on a 360 by 640 dp display. The tab tests press the radio bar or replay touch drags
 * through drag, and they read and then clear the stored tab choice. The slide test reads each
 * tab's animation through slide. The crash test changes the shared books directory value and puts
 * it back to null in a finally block, so later tests see the default.
 */
package com.velrizo.android.epubreader.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.velrizo.android.epubreader.crash.FixBooksDirectoryActivity;
import com.velrizo.android.epubreader.epubReader;
import com.velrizo.epubreader.Launcher;
import com.velrizo.epubreader.R;
import com.velrizo.epubreader.SampleBooks;
import com.velrizo.epubreader.StoragePaths;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class LibraryTabsTest {

	@Test
	public void radioBarSwitchesTabsAndTheTabIsRememberedOnTheNextStart() {
		// setup runs the activity through create, start and resume, so the radio bar exists and
		// can be clicked; the third button is expected to select tab index 2.
		ActivityController<LibraryTabActivity> first = Robolectric.buildActivity(LibraryTabActivity.class).setup();
		((RadioButton) first.get().findViewById(R.id.third)).performClick();
		assertEquals(2, first.get().tabHost.getCurrentTab());
		// Takes the first screen through pause and stop, as leaving it would, before a second
		// instance is built and expected to open on the same tab with the matching radio button
		// checked.
		first.pause().stop();
		LibraryTabActivity next = Robolectric.buildActivity(LibraryTabActivity.class).setup().get();
		try {
			assertEquals(2, next.tabHost.getCurrentTab());
			assertEquals(R.id.third, ((RadioGroup) next.findViewById(R.id.states)).getCheckedRadioButtonId());
		} finally {
			// Clears the stored tab so later tests do not start on tab 2.
			next.selectedTabKey.setValue("");
		}
	}

	@Test
	public void aFlipMovesToTheNextOrPreviousTabWrappingAtTheEnds() {
		LibraryTabActivity tabs = Robolectric.buildActivity(LibraryTabActivity.class).setup().get();
		// Starts on the last of the four tabs so both wraps can be checked.
		tabs.tabHost.setCurrentTab(3);
		// A quick leftward drag of 460 pixels moves to the next tab; from index 3 that wraps round
		// to 0, and the radio bar follows.
		drag(tabs, 500, 40, 60);
		assertEquals(0, tabs.tabHost.getCurrentTab());
		assertEquals(R.id.first, ((RadioGroup) tabs.findViewById(R.id.states)).getCheckedRadioButtonId());
		// The reverse quick drag moves to the previous tab, wrapping from 0 back to 3.
		drag(tabs, 40, 500, 60);
		assertEquals(3, tabs.tabHost.getCurrentTab());
		// Neither a slow drag (3000 ms, with 299 moves) nor a quick one of only 60 pixels changes
		// the tab.
		drag(tabs, 500, 40, 3000);
		drag(tabs, 300, 240, 60);
		assertEquals(3, tabs.tabHost.getCurrentTab());
	}

	/** A down, a move every 10 ms and an up, from x to toX at y 300, over the given milliseconds. */
	private static void drag(Activity activity, float x, float toX, long millis) {
		// All events share one down time, and each event time is an offset from it. With x 500,
		// toX 40 and 60 ms the moves fall at 10 to 50 ms; at 30 ms x is 500 - 460 * 30 / 60 = 270.
		long start = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, 300, 0));
		for (long t = 10; t < millis; t += 10) {
			activity.dispatchTouchEvent(MotionEvent.obtain(start, start + t, MotionEvent.ACTION_MOVE, x + (toX - x) * t / millis, 300, 0));
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(start, start + millis, MotionEvent.ACTION_UP, toX, 300, 0));
	}

	@Test
	public void tabsSlideInTheDirectionOfTravelWrappingAtTheEnds() {
		Context context = RuntimeEnvironment.getApplication();
		// A tab host built directly, without an activity, with four plain views as tab contents.
		CustomTabHost tabs = new CustomTabHost(context, null);
		View[] views = new View[4];
		for (int i = 0; i < 4; i++) {
			views[i] = new View(context);
			// The final copy lets the anonymous factory hand back this tab's own view.
			final View view = views[i];
			tabs.addTab(tabs.newTabSpec("" + i).setIndicator("" + i).setContent(new TabHost.TabContentFactory() {
				public View createTabContent(String tag) {
					return view;
				}
			}));
		}
		tabs.setCurrentTab(1);
		// Moving from tab 0 to tab 1 slides the old view out to the left by the parent width of 10
		// and brings the new one in from the right.
		assertEquals("0>-10 10>0", slide(views[0]) + " " + slide(views[1]));
		tabs.setCurrentTab(0);
		// Going back reverses both directions.
		assertEquals("0>10 -10>0", slide(views[1]) + " " + slide(views[0]));
		tabs.setCurrentTab(3);
		// Going from 0 to 3 counts as moving back, since it wraps round the start.
		assertEquals("0>10 -10>0", slide(views[0]) + " " + slide(views[3]));
		tabs.setCurrentTab(0);
		// Going from 3 to 0 counts as moving forward.
		assertEquals("0>-10 10>0", slide(views[3]) + " " + slide(views[0]));
	}

	/** The view's animation as "start x>end x" over a 10 pixel wide parent. */
	private static String slide(View view) {
		Animation animation = view.getAnimation();
		// Gives the animation a 10 by 10 size and parent, so a full-width slide is 10 pixels.
		animation.initialize(10, 10, 10, 10);
		Transformation t = new Transformation();
		float[] m = new float[9];
		// The first call also fixes the animation's start time at 0, so the sample at 1000 ms is
		// read as the end.
		animation.getTransformation(0, t);
		t.getMatrix().getValues(m);
		// Index 2 of the 3 by 3 matrix values is the x translation.
		int from = Math.round(m[2]);
		animation.getTransformation(1000, t);
		t.getMatrix().getValues(m);
		return from + ">" + Math.round(m[2]);
	}

	@Test
	public void aboutTabShowsVersionAndDescription() {
		Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("1.0", ((TextView) about.findViewById(R.id.app_name_version)).getText().toString());
		assertTrue(((TextView) about.findViewById(R.id.copy_right)).getText().toString().contains("EPUB, TXT and UMD"));
	}

	@Test
	public void libraryClosesWhenTheReaderComesToTheFront() throws Exception {
		LibraryTabActivity tabs = Robolectric.buildActivity(LibraryTabActivity.class).setup().get();
		File dir = new File(StoragePaths.getBooksDirectory().getValue());
		// Puts the sample books in the books directory so the reader has a file to open.
		SampleBooks.writeAll(dir);
		Launcher.read(new File(dir, "utf8.txt"));
		// Runs the work posted to the main thread before checking that the tab screen is
		// finishing.
		ShadowLooper.idleMainLooper();
		assertTrue(tabs.isFinishing());
	}

	@Test
	public void crashWithUnusableBooksDirectoryOffersToOpenTheReaderOrClose() throws Exception {
		LibraryTabActivity tabs = Robolectric.buildActivity(LibraryTabActivity.class).setup().get();
		// An unusable books directory, set before the crash so the handler sees it.
		StoragePaths.getBooksDirectory().setValue("/proc/no-such-books");
		try {
			// Calls the process-wide uncaught-exception handler directly, as a crash on this
			// thread would.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException());
		} finally {
			StoragePaths.getBooksDirectory().setValue(null);
		}
		assertTrue(tabs.isFinishing());
		// The handler closes the tab screen and asks for the fix screen; that intent is then used
		// to build the screen twice.
		Intent fix = shadowOf(tabs).getNextStartedActivity();
		assertEquals(FixBooksDirectoryActivity.class.getName(), fix.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(FixBooksDirectoryActivity.class, fix).setup().get();
		Launcher.save(screen, "crash");
		assertEquals("Books directory", screen.getTitle().toString());
		assertTrue(((TextView) screen.findViewById(R.id.books_directory_fix_text)).getText().toString().startsWith("The books directory"));
		Button ok = (Button) screen.findViewById(R.id.ok_button);
		assertEquals("OK", ok.getText().toString());
		// OK opens the reader and closes the fix screen.
		ok.performClick();
		assertEquals(epubReader.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());

		// A fresh fix screen from the same intent, since the first one has finished.
		screen = Robolectric.buildActivity(FixBooksDirectoryActivity.class, fix).setup().get();
		Button cancel = (Button) screen.findViewById(R.id.cancel_button);
		assertEquals("Cancel", cancel.getText().toString());
		// Cancel closes the screen without starting anything.
		cancel.performClick();
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertTrue(screen.isFinishing());
	}
}
