/*
 * Drives the reader activity end to end under Robolectric. Each test opens a book through
 * Launcher.read, then acts as a user would: touches on the page widget, key events on the window's
 * decor view, clicks on panel buttons, runAction calls and search intents. It then checks the
 * painted pages, the active panel, started activities and toasts. The static fields set by open
 * are shared with ReadingRulesTest through static imports, so open must run before any helper that
 * reaches the view. Page is a Canvas that records what the text view paints instead of keeping
 * pixels.
 */
package com.velrizo.android.epubreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velrizo.android.epubreader.image.ImageViewActivity;
import com.velrizo.android.epubreader.library.LibraryTabActivity;
import com.velrizo.android.epubreader.preferences.PreferenceActivity;
import com.velrizo.epubreader.Launcher;
import com.velrizo.epubreader.R;
import com.velrizo.epubreader.SampleBooks;
import com.velrizo.epubreader.StandIn;
import com.velrizo.epubreader.StoragePaths;
import com.velrizo.epubreader.bookmark.Bookmark;
import com.velrizo.epubreader.gesture.ActionSet;
import com.velrizo.epubreader.gesture.BookState;
import com.velrizo.epubreader.gesture.GestureHandler;
import com.velrizo.epubreader.gesture.SelectAction;
import com.velrizo.epubreader.gesture.ZoneMap;
import com.velrizo.epubreader.library.ReadProgress;
import com.velrizo.epubreader.plugin.tts.SpeakActivity;
import com.velrizo.epubreader.toc.TocEntry;
import com.velrizo.mylibrary.core.application.AppInfo;
import com.velrizo.mylibrary.core.application.ServiceLocator;
import com.velrizo.mylibrary.core.filesystem.MediaSource;
import com.velrizo.mylibrary.core.util.Color;
import com.velrizo.mylibrary.core.view.PageIndex;
import com.velrizo.mylibrary.core.view.Painter;
import com.velrizo.mylibrary.text.view.BaseTextView;
import com.velrizo.mylibrary.text.view.TextPosition;
import com.velrizo.mylibrary.ui.android.library.MyAndroidApplication;
import com.velrizo.mylibrary.ui.android.view.MyAndroidWidget;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Reading, each part started where a user starts it: the book intent, touches on the page widget, the menu and
 * Back keys, the panels' buttons, the registered actions and the search intent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class ReadingTest {
	/**
	 * These four fields are replaced on every open, so a test that opens a second book works on
	 * that book from then on.
	 */
	static ActivityController<epubReader> controller;
	static epubReader reader;
	static BookState state;
	static MyAndroidWidget widget;

	/** The sample books, and long.txt: paragraphs of words, hyphens, soft hyphens, an overlong word and Chinese. */
	static File books() throws Exception {
		File dir = new File("target/reading-books");
		// The sample books are written on every call, so each test starts from the same files.
		SampleBooks.writeAll(dir);
		StringBuilder text = new StringBuilder();
		// Line i holds "Line i", " so" repeated i % 23 times to vary where lines wrap, a phrase
		// with hyphens and soft hyphens, and on lines where i % 7 == 3 (3, 10, …, 59) a word too
		// long for one line. It ends with GBK_LINES[i % 5] and a newline; i = 3, for example, has
		// three " so" and the long word.
		for (int i = 0; i < 60; i++) {
			text.append("Line ").append(i).append(" so".repeat(i % 23)).append(" a well-known, self-made text with extra\u00ADordinary hy\u00ADphen\u00ADation")
				.append(i % 7 == 3 ? " Pneumonoultramicroscopicsilicovolcanoconiosissupercalifragilisticexpialidocious " : " ")
				.append(SampleBooks.GBK_LINES[i % 5]).append('\n');
		}
		Files.write(new File(dir, "long.txt").toPath(), text.toString().getBytes("UTF-8"));
		return dir;
	}

	/** Starts the reader on the book as the library does. */
	static void open(File book) {
		controller = Launcher.read(book);
		reader = controller.get();
		// The reader registers its BookState as the ServiceLocator instance, which is why the cast
		// holds.
		state = (BookState) ServiceLocator.getInstance();
		widget = (MyAndroidWidget) reader.findViewById(R.id.main_view);
		// Painting once right after opening runs the pending frames before any test reads the
		// view.
		draw();
	}

	/** Draws the widget as the screen does while time passes, so that a page turn runs to its end. */
	static Bitmap draw() {
		// Twenty frames with 100 ms of looper time after each give two seconds of simulated time.
		// The bitmap keeps the last frame so tests can read its pixels.
		Bitmap bitmap = Bitmap.createBitmap(widget.getWidth(), widget.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 20; i++) {
			widget.draw(new Canvas(bitmap));
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		return bitmap;
	}

	static void touch(int action, int x, int y) {
		// Down time and event time are both now, with no meta state; each call builds a fresh
		// event.
		long now = SystemClock.uptimeMillis();
		widget.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	static void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		// Drawing after the release lets any page turn started by the tap run to its end before
		// the page is read.
		draw();
	}

	static void longPress(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		// Holding the finger down while a second of looper time passes lets the long-press timeout
		// fire; no release is sent, so callers follow with a move and an up.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** Long-presses the word, drags the selection's end to the other word and lets go. */
	static void select(String word, String to) {
		Page page = new Page(page());
		// of() gives left x, baseline and right end. The press lands 2 pixels inside the first
		// word's start and 5 above its baseline; the drag ends 2 pixels inside the other word's
		// end.
		float[] a = page.of(word), b = page.of(to);
		longPress((int) a[0] + 2, (int) a[1] - 5);
		touch(MotionEvent.ACTION_MOVE, (int) b[2] - 2, (int) b[1] - 5);
		touch(MotionEvent.ACTION_UP, (int) b[2] - 2, (int) b[1] - 5);
	}

	static void key(int code) {
		// Down and up go to the decor view as hardware keys do, and the looper is then idled so
		// work posted by the key handler runs.
		reader.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		reader.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		ShadowLooper.idleMainLooper();
	}

	static GestureHandler view() {
		return state.getTextView();
	}

	static int page() {
		return view().getPagePosition().current;
	}

	static int pageOf(int paragraph) {
		// Moves the view to the start of the paragraph and leaves it there, so callers must move
		// back afterwards.
		view().gotoPosition(new TextPosition(paragraph, 0, 0));
		return page();
	}

	static String active() {
		return state.getActivePopup() == null ? null : state.getActivePopup().getPopupName();
	}

	/** A view of the named panel (two panels have buttons of the same id). */
	static View in(String panel, int id) {
		// The lookup is confined to the named panel's own window.
		return ((ReaderPanel) state.getPopupById(panel)).popupWindow.findViewById(id);
	}

	static void click(View view) {
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Clicks the button of the button panel that runs the action. */
	static void press(String panel, String action) {
		// Every child of the panel's window is cast to PanelButton, and every child whose key
		// matches is clicked; if none matches, nothing happens.
		PopupWindow window = ((ReaderPanel) state.getPopupById(panel)).popupWindow;
		for (int i = 0; i < window.getChildCount(); i++) {
			if (((PanelButton) window.getChildAt(i)).key.equals(action))
				click(window.getChildAt(i));
		}
	}

	static void slide(View view, int progress) {
		SeekBar bar = (SeekBar) view;
		// setProgress alone reports the change with fromUser false, so the listener is also called
		// with true, as a drag by the user reports it.
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	static Intent started() {
		// Robolectric removes the intent it returns, so each call gives the next started activity,
		// or null when there is none.
		return shadowOf(reader).getNextStartedActivity();
	}

	static View row(ListView list, int position) {
		// Builds the row from the adapter with no view to reuse, so it does not depend on what the
		// list has laid out.
		return list.getAdapter().getView(position, null, list);
	}

	/** The row's context menu item, as BookmarksAdapter adds it. */
	static MenuItem menuItem(int id, final ListView list, final int position) {
		// The menu info points at the list's first child view but carries the given position as
		// both position and id.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), position, position);
			}
		};
	}

	/** The options and the app's files are shared by all tests of a run. */
	@After
	public void restoreOptions() {
		// The dictionary file is deleted and each option is set back to the values the tests
		// assume, such as size 18 and margins of 12. Saving null clears any zone map stored for
		// "right_to_left".
		new File(StoragePaths.getAppDataPath(), "dictionary.txt").delete();
		BookState.wordTappingActionOption.setValue(SelectAction.startSelecting);
		BaseTextView.fontSizeOption.setValue("18");
		BaseTextView.fontFamilyOption.setValue("sans-serif");
		BookState.colorProfileOption.setValue("defaultLight");
		BookState.leftMarginOption.setValue(12);
		BookState.rightMarginOption.setValue(12);
		MyAndroidApplication.getInstance().brightnessOption.setValue(50);
		ActionSet.get("defaultLight").backgroundColorOption.setValue(new Color(0xFFFFFF));
		new ZoneMap("right_to_left").saveZoneMap("right_to_left", null);
	}

	/** A page painted by the text view as the widget paints it, keeping what was drawn. */
	static final class Page extends Canvas {
		/**
		 * texts and at come from the char-array drawText; footer and footerAt come from the String
		 * overload; the same index in paired lists refers to the same drawn piece.
		 */
		final ArrayList<String> texts = new ArrayList<String>(), footer = new ArrayList<String>();
		/**
		 * The colour is kept as a float. A fully opaque colour lies between −2^24 and −1, which a
		 * float holds exactly, so (int) gives the colour back unchanged.
		 */
		final ArrayList<float[]> at = new ArrayList<float[]>(); // x, baseline, right end, size, colour
		final ArrayList<float[]> footerAt = new ArrayList<float[]>(); // x, right end
		final ArrayList<Typeface> faces = new ArrayList<Typeface>();
		final ArrayList<Rect> images = new ArrayList<Rect>();
		final ArrayList<Integer> fills = new ArrayList<Integer>();
		int background;

		Page(int page) {
			// The bitmap has the widget's size, so layout and margins match what the screen shows.
			super(Bitmap.createBitmap(widget.getWidth(), widget.getHeight(), Bitmap.Config.ARGB_8888));
			view().gotoPage(page);
			// Painting the current page through a Painter on this canvas sends every draw call to
			// the recording overrides below.
			view().paint(new Painter(this, getWidth(), getHeight()), PageIndex.current);
		}

		@Override
		public void drawText(char[] chars, int index, int count, float x, float y, Paint paint) {
			texts.add(new String(chars, index, count));
			faces.add(paint.getTypeface());
			at.add(new float[] { x, y, x + paint.measureText(chars, index, count), paint.getTextSize(), paint.getColor() });
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			footer.add(text);
			footerAt.add(new float[] { x, x + paint.measureText(text) });
		}

		@Override
		public void drawRect(float left, float top, float right, float bottom, Paint paint) {
			// Only the fill colour is kept; the search test looks for the highlight colour among
			// these fills.
			fills.add(paint.getColor());
		}

		@Override
		public void drawColor(int color) {
			// Holds the last colour painted over the whole page.
			background = color;
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Rect source, Rect target, Paint paint) {
			// The target rectangle gives each image's scaled size and position on the page.
			images.add(target);
		}

		float[] of(String text) {
			// Takes the first occurrence; a text not drawn gives index −1, and get then throws
			// IndexOutOfBoundsException.
			return at.get(texts.indexOf(text));
		}

		Typeface face(String text) {
			return faces.get(texts.indexOf(text));
		}
	}

	/**
	 * Checks on page 1 of sample.epub the size and face of body text, the bold and larger heading,
	 * the colours, the two images and the footer. It then checks that colour, font and margin
	 * changes show on the next paint.
	 */
	@Test
	public void pagesShowHeadingsImagesColoursFontsMarginsAndFooter() throws Exception {
		open(new File(books(), "sample.epub"));
		Page page = new Page(1);
		float[] heading = page.of("Chapter"), word = page.of("first");
		assertEquals(18, word[3], 0);
		assertEquals(Typeface.create("sans-serif", Typeface.NORMAL), page.face("first"));
		assertTrue("headings are bold and larger", page.face("Chapter").isBold() && heading[3] > word[3]);
		ActionSet colours = state.getActionSet();
		// The colour options hold RGB without alpha, so 0xFF000000 is ORed in to compare with
		// painted, opaque colours.
		assertEquals(0xFF000000 | colours.backgroundColorOption.getValue().intValue(), page.background);
		assertEquals(0xFF000000 | colours.regularTextOption.getValue().intValue(), (int) word[4]);
		assertEquals(0xFF000000 | colours.hyperlinkTextOption.getValue().intValue(), (int) page.of("target")[4]);
		assertEquals(2, page.images.size());
		assertTrue(page.footer.contains(AppInfo.getInstance().getStatusText()));
		assertTrue(page.footer.contains("Chapter One"));
		assertTrue(page.footer.contains("1/1"));
		Launcher.save(reader, "reading-page");
		// a colour changed in the settings screen shows when the reader is in front again
		controller.pause();
		colours.backgroundColorOption.setValue(new Color(0x102030));
		controller.resume();
		assertEquals(0xFF102030, draw().getPixel(2, 2));

		BaseTextView.fontFamilyOption.setValue("serif");
		BaseTextView.fontSizeOption.setValue("47");
		// Clearing the caches makes the new font size and family take effect, so the book is laid
		// out again.
		state.clearTextCaches();
		int pages = view().getPageCount();
		assertTrue("laid out anew", pages > 1);
		// Walking backwards leaves page holding page 1, whose "first" is then checked at size 47.
		for (int n = pages; n >= 1; n--) {
			page = new Page(n);
			assertEquals(n, page());
			assertTrue(page.footer.contains(n + "/" + pages));
		}
		assertEquals(47, page.of("first")[3], 0);
		assertEquals(Typeface.create("serif", Typeface.NORMAL), page.face("first"));
		assertTrue(new Page(pages).footer.contains("The Target"));

		// wide margins: images are scaled down into the narrow text area
		BaseTextView.fontSizeOption.setValue("18");
		// On the 540-pixel-wide screen, margins of 230 and 250 leave a 60-pixel text column. The
		// image is scaled to width 60 and keeps its 80:50 ratio, so its height is 37.5, allowed to
		// round to 37 or 38; its left edge is the left margin.
		state.clearTextCaches();
		BookState.leftMarginOption.setValue(230);
		BookState.rightMarginOption.setValue(250);
		Rect image = new Page(1).images.get(0);
		assertEquals(60, image.width());
		assertEquals(60 * 50 / 80, image.height(), 1);
		assertEquals(230, image.left);
	}

	/**
	 * Gives the chapter a long title and checks that the footer places it after the clock and
	 * centres it in the gap before the page count. The left and right gaps may differ by up to 8
	 * pixels.
	 */
	@Test
	public void aLongChapterTitleInTheFooterStaysBetweenTheClockAndThePageCount() throws Exception {
		open(new File(books(), "sample.epub"));
		state.getChapterEntry(PageIndex.current).setText("The Unusually Long Title of Chapter One!");
		Page page = new Page(1);
		float[] clock = page.footerAt.get(page.footer.indexOf(AppInfo.getInstance().getStatusText()));
		// The title is taken as the last footer piece drawn.
		float[] title = page.footerAt.get(page.footer.size() - 1);
		float[] count = page.footerAt.get(page.footer.indexOf("1/1"));
		assertTrue(page.footer.get(page.footer.size() - 1).startsWith("The Unusually"));
		assertTrue("starts after the clock", title[0] >= clock[1]);
		assertEquals("centred in the gap", title[0] - clock[1], count[0] - title[1], 2 * 4);
		state.getViewWidget().reset();
		Launcher.save(reader, "reading-long-title");
		// With a left margin of 450 there is no room for the title, so the footer shows "..."
		// instead.
		BookState.leftMarginOption.setValue(450); // the clock reaches the page count: no room for the title
		assertTrue(new Page(1).footer.contains("..."));
	}

	/**
	 * Uses the default "right_to_left" zones on the 540 × 960 widget: x = 30 is in the left
	 * column, which turns back, and x = 510 is in the right column, which turns forward. The
	 * column decides, whatever the row, so (30, 900) turns back as well.
	 */
	@Test
	public void turningFollowsTapZonesDragsWithTheCurlAndTheTrackballAndStopsAtBothEnds() throws Exception {
		open(new File(books(), "long.txt"));
		tap(30, 480);
		assertEquals("no page before the first", 1, page());
		tap(510, 480);
		assertEquals(2, page());
		tap(30, 900);
		assertEquals(1, page());
		// A drag from x = 500 to x = 100 in 40-pixel steps curls the page; drawing after the
		// release lets the curl finish before the page is read.
		touch(MotionEvent.ACTION_DOWN, 500, 800);
		for (int x = 460; x > 100; x -= 40)
			touch(MotionEvent.ACTION_MOVE, x, 790);
		Launcher.save(reader, "reading-curl");
		touch(MotionEvent.ACTION_UP, 100, 790);
		draw();
		assertEquals(2, page());
		TextPosition start = view().getStartPosition(PageIndex.current);
		// A trackball step of +1 moves the page start on by a line, and −1 must return exactly to
		// the saved start.
		widget.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 1, 0));
		assertTrue("a line on", view().getStartPosition(PageIndex.current).compareTo(start) > 0);
		widget.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, -1, 0));
		assertEquals(start, view().getStartPosition(PageIndex.current));
		int pages = view().getPageCount();
		view().gotoPage(pages);
		widget.reset();
		tap(510, 100);
		assertEquals("no page after the last", pages, page());
		// At the last page there is nothing to scroll to, and the centre column opens the reading
		// head.
		assertFalse(view().canScroll(PageIndex.next));
		tap(270, 480);
		assertEquals("ReadingHeadPopup", active());
	}

	@Test
	public void positionAndPercentAreSavedInTheBookRecordAndRestoredOnReopening() throws Exception {
		File book = new File(books(), "long.txt");
		open(book);
		tap(510, 480);
		tap(510, 480);
		TextPosition start = view().getStartPosition(PageIndex.current);
		// Two forward taps leave page 3, and the percent uses integer division: with 30 pages, for
		// example, 100 * 3 / 30 = 10.
		int percent = 100 * 3 / view().getPageCount();
		assertEquals(percent, state.getReadingProgress());
		// Pausing and stopping the activity writes the progress into the book's record, which is
		// then read back from the file.
		controller.pause().stop();
		assertEquals(percent, ReadProgress.fromFile(MediaSource.fromPath(book.getAbsolutePath())).getPercent());
		open(book);
		assertEquals(start, view().getStartPosition(PageIndex.current));
	}

	@Test
	public void menuKeyAndCentreTapToggleTheReadingHeadWithItsPageSliderAndButtons() throws Exception {
		// At size 47 sample.epub takes two pages, which the "1/2" text and the slider checks rely
		// on.
		BaseTextView.fontSizeOption.setValue("47");
		open(new File(books(), "sample.epub"));
		key(KeyEvent.KEYCODE_MENU);
		assertEquals("ReadingHeadPopup", active());
		assertEquals("Sample Book", text(reader.findViewById(R.id.title)));
		assertEquals("Jane Writer", text(reader.findViewById(R.id.subTitle)));
		assertEquals("1/2", text(reader.findViewById(R.id.book_position_text)));
		assertEquals("Chapter One", text(reader.findViewById(R.id.book_toc_text)));
		Launcher.save(reader, "reading-head");
		// The slider's progress is a zero-based page index, so progress 1 shows page 2.
		slide(reader.findViewById(R.id.book_position_slider), 1);
		assertEquals(2, page());
		assertEquals("2/2", text(reader.findViewById(R.id.book_position_text)));
		assertEquals("The Target", text(reader.findViewById(R.id.book_toc_text)));
		slide(reader.findViewById(R.id.book_position_slider), 0);
		assertEquals(1, page());
		key(KeyEvent.KEYCODE_MENU);
		assertNull(active());
		tap(270, 480);
		assertEquals("ReadingHeadPopup", active());
		tap(270, 480);
		assertNull(active());

		// The three arrays are parallel by index: the button, the panel it should open (or null)
		// and the activity it should start (or null). btn_daynight appears twice so that night and
		// then day are both checked.
		int[] buttons = { R.id.btn_orientation, R.id.btn_brightness, R.id.btn_comic_view, R.id.btn_add_bookmark, R.id.btn_themes,
			R.id.tts_button, R.id.btn_toc, R.id.btn_daynight, R.id.btn_daynight, R.id.btn_textsize, R.id.btn_settings };
		String[] panels = { null, "BrightnessPopup", null, null, "ThemesPopup", null, null, null, null, "TextsizePopup", null };
		Class[] screens = { null, null, ImageViewActivity.class, null, null, SpeakActivity.class, TocActivity.class, null, null, null,
			PreferenceActivity.class };
		String profiles = "";
		for (int i = 0; i < buttons.length; i++) {
			// The head is hidden and reopened before each click, so every button starts from the
			// same panel.
			state.hideActivePopup();
			key(KeyEvent.KEYCODE_MENU);
			click(reader.findViewById(buttons[i]));
			assertEquals(panels[i], active());
			Intent next = started();
			// started() also removes the intent, so the next button's check sees only its own.
			assertEquals(screens[i] == null ? null : screens[i].getName(), next == null ? null : next.getComponent().getClassName());
			profiles += buttons[i] == R.id.btn_daynight ? state.getColorProfileName() + " " : "";
		}
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.getRequestedOrientation());
		// After the loop, the orientation button has left landscape requested, and the last
		// bookmark toast names the chapter and the start of the page.
		assertEquals("Bookmark created: Chapter One The firs", ShadowToast.getTextOfLatestToast());
		assertEquals("night, then back to day", "defaultDark defaultLight ", profiles);
	}

	@Test
	public void panelsChangeTextSizeThemeBrightnessAndPage() throws Exception {
		open(new File(books(), "long.txt"));
		int pages = view().getPageCount();
		state.runAction("textSize");
		// One press of the increase button raises the size from 18 to 20, and the longer layout
		// then needs more pages.
		click(in("TextsizePopup", R.id.btn_increase));
		assertEquals("20", BaseTextView.fontSizeOption.getValue());
		assertTrue("laid out anew", view().getPageCount() > pages);
		slide(in("TextsizePopup", R.id.textsize_slider), 40);
		assertEquals("48", BaseTextView.fontSizeOption.getValue());
		Launcher.save(reader, "reading-textsize");

		state.runAction("themes");
		// The theme buttons are found by their profile names, which the views carry as tags.
		View night = reader.getWindow().getDecorView().findViewWithTag("defaultDark");
		View day = reader.getWindow().getDecorView().findViewWithTag("defaultLight");
		assertEquals("Night", text(night));
		click(night);
		assertEquals(0xFF000000, draw().getPixel(2, 2));
		Launcher.save(reader, "reading-themes");
		// The button of the active theme is disabled while the other stays enabled.
		assertTrue(day.isEnabled() && !night.isEnabled());
		click(day);
		assertEquals("defaultLight", state.getColorProfileName());

		state.runAction("brightness");
		assertEquals("BrightnessPopup", active());
		slide(in("BrightnessPopup", R.id.brightness_slider), 70);
		// The window brightness is the slider value divided by 100, so 70 gives 0.7.
		assertEquals(0.7f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
		click(in("BrightnessPopup", R.id.btn_increase));
		// Each button steps brightness by 5: 70 + 5 = 75, then 75 − 5 − 5 = 65.
		assertEquals(75, AppInfo.getInstance().getScreenBrightness());
		click(in("BrightnessPopup", R.id.btn_decrease));
		click(in("BrightnessPopup", R.id.btn_decrease));
		assertEquals(65, AppInfo.getInstance().getScreenBrightness());
		Launcher.save(reader, "reading-brightness");
		state.hideActivePopup();
		touch(MotionEvent.ACTION_DOWN, 20, 700);
		touch(MotionEvent.ACTION_MOVE, 20, 600);
		touch(MotionEvent.ACTION_UP, 20, 400);
		assertTrue("dragging up the left edge brightens", AppInfo.getInstance().getScreenBrightness() > 65);

		state.runAction("navigate");
		// The navigation slider is zero-based as well, so progress 2 shows page 3.
		slide(in("NavigationPopup", R.id.navigation_slider), 2);
		assertEquals(3, page());
		assertEquals("3/" + view().getPageCount(), text(reader.findViewById(R.id.navigation_text)));
		Launcher.save(reader, "reading-navigation");
	}

	@Test
	public void tocOpensAtTheCurrentChapterExpandsCollapsesAndJumps() throws Exception {
		// At size 47, page 2 lies in "The Target", so the table of contents opens with that
		// chapter's parent expanded: three rows, with the chapter at row 2 on a fixed highlight
		// colour.
		BaseTextView.fontSizeOption.setValue("47");
		open(new File(books(), "sample.epub"));
		view().gotoPage(2);
		key(KeyEvent.KEYCODE_MENU);
		click(reader.findViewById(R.id.btn_toc));
		TocActivity toc = Robolectric.buildActivity(TocActivity.class, started()).setup().get();
		ListView list = toc.getListView();
		assertEquals("the current chapter's parent is open", 3, list.getCount());
		assertEquals("The Target", ((TocEntry) list.getItemAtPosition(2)).getText());
		assertEquals("the current chapter is marked", 0x4082B4FF, ((ColorDrawable) list.getChildAt(2).getBackground()).getColor());
		Launcher.save(toc, "reading-toc");
		// Clicking row 1 collapses its children and clicking it again expands them, while the
		// activity stays open; clicking row 0 jumps to page 1 and finishes.
		list.performItemClick(null, 1, 1);
		assertEquals(2, list.getCount());
		list.performItemClick(null, 1, 1);
		assertEquals(3, list.getCount());
		assertFalse(toc.isFinishing());
		list.performItemClick(null, 0, 0);
		assertTrue(toc.isFinishing());
		assertEquals(1, page());
	}

	@Test
	public void bookmarksAreAddedListedOpenedAndDeleted() throws Exception {
		// Adds a mark in sample.epub, then in long.txt a mark on page 2 from the head and one from
		// a selection of "Line". The per-book list then shows the stored marks plus these two and
		// a first "New bookmark" row, hence the + 3.
		File books = books(), book = new File(books, "long.txt");
		open(new File(books, "sample.epub"));
		key(KeyEvent.KEYCODE_MENU);
		click(reader.findViewById(R.id.btn_add_bookmark));
		open(book);
		int rows = Bookmark.loadVisible(state.model.book.getId()).size() + 3;
		tap(510, 480);
		key(KeyEvent.KEYCODE_MENU);
		click(reader.findViewById(R.id.btn_add_bookmark));
		// The text after the toast's prefix is the page-2 mark's text, used later to find that
		// mark in the all-books list.
		String mark = ShadowToast.getTextOfLatestToast().substring("Bookmark created: ".length());
		view().gotoPage(1);
		select("Line", "Line");
		press("SelectionPopup", "selectionBookmark");
		assertEquals("Bookmark created: Line", ShadowToast.getTextOfLatestToast());

		state.runAction("bookmarks");
		BookmarksActivity list = Robolectric.buildActivity(BookmarksActivity.class, started()).setup().get();
		ListView mine = (ListView) list.findViewById(R.id.book_bookmarks), all = (ListView) list.findViewById(R.id.all_bookmarks);
		assertEquals(rows, mine.getCount());
		assertEquals("New bookmark", text(row(mine, 0).findViewById(R.id.bookmark_item_text)));
		// Rows in the per-book list hide the book title.
		assertEquals(View.GONE, row(mine, 1).findViewById(R.id.bookmark_item_booktitle).getVisibility());
		int other = 0;
		while (!text(row(all, other).findViewById(R.id.bookmark_item_booktitle)).equals("Sample Book"))
			other++;
		Launcher.save(list, "reading-bookmarks");
		// Context item 2 deletes the row's mark, and clicking row 0 ("New bookmark") adds one
		// back.
		list.onContextItemSelected(menuItem(2, mine, 1));
		assertEquals("deleted", rows - 1, mine.getCount());
		mine.performItemClick(null, 0, 0);
		assertEquals("added", rows, mine.getCount());

		// Opening a mark from another book first opens that book; the later context item 0 on the
		// saved mark returns to long.txt at page 2.
		all.performItemClick(null, other, other);
		assertTrue(list.isFinishing());
		assertEquals("another book is opened first", "Sample Book", state.model.book.getTitle());
		state.runAction("bookmarks");
		list = Robolectric.buildActivity(BookmarksActivity.class, started()).setup().get();
		all = (ListView) list.findViewById(R.id.all_bookmarks);
		for (int i = 0; i < all.getCount(); i++) {
			if (text(row(all, i).findViewById(R.id.bookmark_item_text)).equals(mark))
				list.onContextItemSelected(menuItem(0, all, i));
		}
		assertEquals(book.getAbsolutePath(), state.model.book.file.getPath());
		assertEquals(2, page());
	}

	@Test
	public void selectionIsCopiedSharedClearedAndTranslatedFromItsPanel() throws Exception {
		open(new File(books(), "sample.epub"));
		select("first", "here.");
		assertEquals("first chapter begins here.", view().getSelectedText());
		assertEquals("SelectionPopup", active());
		Launcher.save(reader, "reading-selection");
		press("SelectionPopup", "selectionCopyToClipboard");
		assertEquals("first chapter begins here.", ((ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals("Copied to clipboard: first chapter begins here.", ShadowToast.getTextOfLatestToast());
		// Copying also clears the selection and hides the panel.
		assertTrue(view().isSelectionEmpty());
		assertNull(active());

		select("first", "first");
		press("SelectionPopup", "selectionShare");
		// Sharing starts a chooser whose inner intent carries the book title as subject and the
		// selection as text.
		Intent chooser = started(), quote = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Quote from Sample Book", quote.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("first", quote.getStringExtra(Intent.EXTRA_TEXT));

		select("first", "first");
		press("SelectionPopup", "selectionClear");
		assertTrue(view().isSelectionEmpty());
		assertNull(active());

		// A one-line, tab-separated dictionary in the app data folder maps "first"; the toast
		// shows its entry in lower case. restoreOptions deletes the file afterwards.
		Files.write(new File(StoragePaths.getAppDataPath(), "dictionary.txt").toPath(), "first\t1\tErste\t\n".getBytes("UTF-8"));
		select("first", "first");
		state.runAction("selectionTranslate");
		assertEquals("erste", ShadowToast.getTextOfLatestToast());
		// Resetting the toasts lets the next check see that a word without an entry shows none.
		ShadowToast.reset();
		select("chapter", "chapter");
		state.runAction("selectionTranslate");
		assertNull("no entry, no message", ShadowToast.getLatestToast());
	}

	@Test
	public void searchHighlightsHitsStepsThroughThemAndRemembersThePattern() throws Exception {
		open(new File(books(), "long.txt"));
		int highlight = 0xFF000000 | state.getActionSet().highlightingOption.getValue().intValue();
		int first = pageOf(4), next = pageOf(40);
		view().gotoPage(2);
		// The search intent is handled after a delay, so the test waits until the search panel
		// shows. The first hit from the shown page on is on paragraph 40's page, and it is
		// highlighted.
		reader.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "LINE 4"));
		StandIn.waitFor(() -> "TextSearchPopup".equals(active()));
		assertEquals("the first hit from the shown page on", next, page());
		assertTrue(new Page(next).fills.contains(highlight));
		Launcher.save(reader, "reading-search");
		press("TextSearchPopup", "findPrevious");
		assertEquals(first, page());
		press("TextSearchPopup", "findNext");
		assertEquals(next, page());
		// Clearing the results hides the panel and removes the highlight fills, but the pattern
		// stays in the option.
		press("TextSearchPopup", "clearFindResults");
		assertNull(active());
		assertFalse(new Page(next).fills.contains(highlight));
		assertEquals("LINE 4", BookState.textSearchPatternOption.getValue());

		// A pattern with no hit shows a toast and no panel, and is still remembered.
		reader.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "nowhere"));
		StandIn.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Text not found.", ShadowToast.getTextOfLatestToast());
		assertNull(active());
		assertEquals("nowhere", BookState.textSearchPatternOption.getValue());
	}

	@Test
	public void backRunsTheCancelMenuWhoseChoiceComesBackAsResult2() throws Exception {
		open(new File(books(), "utf8.txt"));
		String[] rows = { "Library", "Close the reader" };
		for (int i = 0; i < 2; i++) {
			key(KeyEvent.KEYCODE_BACK);
			ShadowActivity.IntentForResult request = shadowOf(reader).getNextStartedActivityForResult();
			// startActivityForResult is also recorded as a plain started activity; removing that
			// record lets the check after the loop see only the next one.
			started();
			assertEquals(2, request.requestCode);
			CancelActivity menu = Robolectric.buildActivity(CancelActivity.class, request.intent).setup().get();
			assertEquals(2, menu.getListView().getCount());
			assertEquals(rows[i], text(row(menu.getListView(), i).findViewById(R.id.cancel_item_title)));
			menu.getListView().performItemClick(null, i, i);
			assertTrue(menu.isFinishing());
			shadowOf(reader).receiveResult(request.intent, shadowOf(menu).getResultCode(), null);
		}
		// Between the two choices, the reader has started the library and is finishing.
		assertEquals(LibraryTabActivity.class.getName(), started().getComponent().getClassName());
		assertTrue(reader.isFinishing());
	}
}
