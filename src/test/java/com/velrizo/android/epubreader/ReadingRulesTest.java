/*
 * Checks the rules beneath the reader's screens, using the static state and helpers of
 * ReadingTest. Each test first opens a book through ReadingTest.open, which fills the shared
 * static fields. It then checks layout, tap zones, selection, search or bookmarks directly on the
 * text view and model rather than through panels. The After hook resets the options, which
 * otherwise carry over from one test to the next.
 */
package com.velrizo.android.epubreader;

import static com.velrizo.android.epubreader.ReadingTest.active;
import static com.velrizo.android.epubreader.ReadingTest.books;
import static com.velrizo.android.epubreader.ReadingTest.open;
import static com.velrizo.android.epubreader.ReadingTest.page;
import static com.velrizo.android.epubreader.ReadingTest.select;
import static com.velrizo.android.epubreader.ReadingTest.state;
import static com.velrizo.android.epubreader.ReadingTest.touch;
import static com.velrizo.android.epubreader.ReadingTest.widget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.velrizo.android.epubreader.ReadingTest.Page;
import com.velrizo.epubreader.SampleBooks;
import com.velrizo.epubreader.bookmark.Bookmark;
import com.velrizo.epubreader.gesture.GestureHandler;
import com.velrizo.epubreader.gesture.TapType;
import com.velrizo.epubreader.gesture.ZoneMap;
import com.velrizo.epubreader.library.ReadProgress;
import com.velrizo.mylibrary.text.view.TextPosition;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules that reading rests on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class ReadingRulesTest {
	/**
	 * Delegates to ReadingTest's reset so both classes restore the same options after each test; a
	 * throwaway instance is made only to call that instance method.
	 */
	@After
	public void restoreOptions() {
		new ReadingTest().restoreOptions();
	}

	/**
	 * True for Han ideographs and for characters in two Unicode blocks: CJK symbols and
	 * punctuation (0x3000 to 0x303F) and halfwidth and fullwidth forms (0xFF00 to 0xFFEF); because
	 * && binds tighter than ||, each range is tested as its own pair.
	 */
	private static boolean cjk(char c) {
		return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN || c >= 0x3000 && c < 0x3040 || c >= 0xFF00 && c < 0xFFF0;
	}

	/**
	 * Replays every page of long.txt through the recording Page canvas and walks a cursor through
	 * the source text, so each drawn piece must be the next run of characters. Every line break
	 * must be one of five allowed kinds, and each kind must occur at least once.
	 */
	@Test
	public void paginationDrawsEveryCharacterOnceAndBreaksLinesOnlyWhereAllowed() throws Exception {
		File book = new File(books(), "long.txt");
		open(book);
		String source = new String(Files.readAllBytes(book.toPath()), "UTF-8");
		// cursor is the index in source of the next character expected to be drawn; onLine counts
		// pieces on the current line, so a line of just one piece marks an overlong word that had
		// to be split.
		int pages = state.getTextView().getPageCount(), cursor = 0, onLine = 0;
		int[] breaks = new int[5]; // at a space, after '-', at a soft hyphen, beside Chinese, inside an overlong word
		String last = null;
		boolean hyphenShown = false;
		// More than three pages, so breaks at page ends are covered as well.
		assertTrue(pages > 3);
		for (int n = 1; n <= pages; n++) {
			Page page = new Page(n);
			assertEquals(n, page());
			// -1 makes the first piece of every page start a new line; last is kept across pages,
			// so the break from one page to the next is classified too.
			float lineY = -1;
			for (int i = 0; i < page.texts.size(); i++) {
				String piece = page.texts.get(i);
				float[] at = page.at.get(i);
				// Left edge at least 12 (the left margin restoreOptions sets) and right end within
				// width − 11, except that a piece starting with a CJK character may overhang the
				// right edge; the baseline must stay 24 pixels above the bottom.
				assertTrue("inside the margins: " + piece, at[0] >= 12 && (at[2] <= widget.getWidth() - 11 || cjk(piece.charAt(0)))
					&& at[1] <= widget.getHeight() - 24);
				// A "-" on the same baseline right after a piece ending in a soft hyphen is the
				// hyphen added by the layout; it is absent from the source, so it is skipped
				// without moving the cursor, and the flag marks the coming break as a soft-hyphen
				// break.
				if (at[1] == lineY && piece.equals("-") && last.endsWith("\u00AD")) {
					hyphenShown = true;
					continue;
				}
				// Whitespace is never drawn, so it is skipped in the source; whether anything was
				// skipped tells a break at a space from one inside a run of text.
				int from = cursor;
				while (Character.isWhitespace(source.charAt(cursor)))
					cursor++;
				// A new baseline counts as a break only within a paragraph: the next newline must
				// lie at or after cursor; if one was skipped, the line began a new paragraph and
				// is not checked.
				if (at[1] != lineY && last != null && source.indexOf('\n', from) >= cursor) {
					char end = last.charAt(last.length() - 1);
					assertTrue("no line starts with closing punctuation", "\uff0c\u3002".indexOf(piece.charAt(0)) < 0);
					if (cursor > from)
						breaks[0]++;
					else if (end == '-')
						breaks[1]++;
					else if (end == '\u00AD' && hyphenShown)
						breaks[2]++;
					else if (cjk(end) || cjk(piece.charAt(0)))
						breaks[3]++;
					else if (onLine == 1)
						breaks[4]++;
					else
						throw new AssertionError("line broken inside a word: " + last + " | " + piece);
				}
				// An exact match at the cursor means nothing is skipped, repeated or reordered.
				assertTrue("drawn in order, once: " + piece, source.startsWith(piece, cursor));
				cursor += piece.length();
				onLine = at[1] == lineY ? onLine + 1 : 1;
				lineY = at[1];
				last = piece;
				// Cleared on every counted piece; the added hyphen reaches continue before this
				// line, so the flag survives only up to the piece that follows it.
				hyphenShown = false;
			}
		}
		// The source starts with "Line" and ends with '\n', so its trimmed length equals the index
		// just after the last drawn character.
		assertEquals("every character drawn", source.trim().length(), cursor);
		for (int kind : breaks)
			assertTrue(java.util.Arrays.toString(breaks), kind > 0);
	}

	/**
	 * Queries a 3 × 3 grid on a 540 × 960 area. The "right_to_left" map chooses the action by
	 * column and the "up" map by row, with the same three actions in the same order; a double tap
	 * gives no action.
	 */
	@Test
	public void zoneMapCellsGiveTheirActions() {
		ZoneMap horizontal = new ZoneMap("right_to_left"), vertical = new ZoneMap("up");
		String[] columns = { "previousPage", "menu", "nextPage" };
		for (int column = 0; column < 3; column++) {
			for (int row = 0; row < 3; row++) {
				// x is the last pixel of each 180-wide column and y is one pixel into each
				// 320-high row; column 1, for example, gives x = 359.
				int x = column * 180 + 179, y = row * 320 + 1;
				assertEquals(columns[column], horizontal.actionFor(x, y, 540, 960, TapType.singleTap));
				assertEquals(columns[row], vertical.actionFor(x, y, 540, 960, TapType.singleNotDoubleTap));
				assertNull(horizontal.actionFor(x, y, 540, 960, TapType.doubleTap));
			}
		}
		assertNull("no size yet", horizontal.actionFor(10, 10, 0, 0, TapType.singleTap));
		// A map with only two cells is saved under "up", so a fresh "up" map must ignore it and
		// keep its default top-left action.
		horizontal.saveZoneMap("up", "menu,menu");
		assertEquals("a saved map without nine cells is not used", "previousPage", new ZoneMap("up").actionFor(0, 0, 540, 960, TapType.singleTap));
		assertNull("other directions have no zones", new ZoneMap("down").actionFor(0, 0, 540, 960, TapType.singleTap));
	}

	/**
	 * Selects from "first" to "Read" across a paragraph break. It then drags the start handle past
	 * the end, after which the selection is expected to cover the word after "Read" with the two
	 * ends swapped.
	 */
	@Test
	public void selectionTextAndLengthCoverWholeWordsAcrossParagraphsAndTheCursorsSwapWhenTheyCross() throws Exception {
		open(new File(books(), "sample.epub"));
		select("first", "Read");
		GestureHandler view = state.getTextView();
		// The selection spans the blank line between paragraphs, which appears as "\n\n" in the
		// text.
		assertEquals("first chapter begins here.\n\nRead", view.getSelectedText());
		assertEquals(view.getSelectedText().length(), view.getSelectionLength());
		float[] first = new Page(1).of("first"), read = new Page(1).of("Read");
		// Grabs just below the start of "first", where the selection's start handle is caught.
		touch(MotionEvent.ACTION_DOWN, (int) first[0], (int) first[1] + 9);
		touch(MotionEvent.ACTION_MOVE, (int) read[2] + 20, (int) read[1] - 5);
		assertNull("the panel hides while a cursor moves", active());
		touch(MotionEvent.ACTION_UP, (int) read[2] + 20, (int) read[1] - 5);
		assertEquals("Read the", view.getSelectedText());
		assertEquals("SelectionPopup", active());
		view.clearSelection();
		assertEquals("", view.getSelectedText());
		assertEquals(0, view.getSelectionLength());
	}

	@Test
	public void searchCountsEveryHitIgnoringCaseAndSoftHyphens() throws Exception {
		open(new File(books(), "long.txt"));
		GestureHandler view = state.getTextView();
		assertEquals(11, view.search("line 1", true, false, false, false));
		assertEquals(60, view.search("hyphenation", true, false, false, false));
		assertEquals(12, view.search(SampleBooks.GBK_LINES[0].substring(0, 2), true, false, false, false));
		assertEquals(0, view.search("nowhere", true, false, false, false));
		assertEquals(0, view.search("", true, false, false, false));
	}

	/**
	 * Saving the same mark twice adds one visible entry, and a mark saved with false is kept out
	 * of the visible list. The new mark is expected first in the list, with its text, position and
	 * the book's title, and deleting it restores the count.
	 */
	@Test
	public void bookmarksAreSavedOnceListedWhenVisibleAndDeleted() throws Exception {
		open(new File(books(), "gbk.txt"));
		ReadProgress book = state.model.book;
		int before = Bookmark.loadVisible(book.getId()).size();
		Bookmark mark = new Bookmark(book, null, new TextPosition(2, 3, 1), "kept", true);
		mark.save();
		mark.save();
		new Bookmark(book, null, new TextPosition(0, 0, 0), "hidden", false).save();
		List marks = Bookmark.loadVisible(book.getId());
		assertEquals(before + 1, marks.size());
		Bookmark loaded = (Bookmark) marks.get(0);
		assertEquals("kept", loaded.getText());
		assertEquals(new TextPosition(2, 3, 1), loaded.getPosition());
		assertEquals(book.getTitle(), loaded.getBookTitle());
		loaded.delete();
		assertEquals(before, Bookmark.loadVisible(book.getId()).size());
	}
}
