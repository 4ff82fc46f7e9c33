/*
 * Checks the preference screen against the rest of the program. A changed books folder must be
 * what the library lists, a margin change must reach the open reader's layout, and backing up then
 * restoring must put settings and library records back. Preferences are found by their shown title
 * with find, which searches nested groups, and changes are made by calling their listeners
 * directly. Each test puts back the shared value it changed in a finally block.
 */
package com.velrizo.android.epubreader.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import com.velrizo.android.epubreader.epubReader;
import com.velrizo.android.epubreader.library.LibraryActivity;
import com.velrizo.android.epubreader.library.LibraryDatabaseHelper;
import com.velrizo.epubreader.Launcher;
import com.velrizo.epubreader.SampleBooks;
import com.velrizo.epubreader.StandIn;
import com.velrizo.epubreader.StoragePaths;
import com.velrizo.epubreader.gesture.BookState;
import com.velrizo.epubreader.library.BookFilter;
import com.velrizo.epubreader.library.ReadProgress;
import com.velrizo.epubreader.library.TreeNode;
import com.velrizo.epubreader.model.CatalogStore;
import com.velrizo.epubreader.model.Library;
import com.velrizo.mylibrary.core.application.ServiceLocator;
import com.velrizo.mylibrary.core.filesystem.MediaSource;
import com.velrizo.mylibrary.core.options.PreferenceKey;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class PreferencesTest {

	@Test
	public void changedBooksFolderIsTheOneTheLibraryLists() throws Exception {
		// The helper is only constructed, not kept, before any screen opens.
		new LibraryDatabaseHelper(RuntimeEnvironment.getApplication(), "TEST");
		File folder = new File(StoragePaths.getExternalStoragePath(), "other-books");
		SampleBooks.writeAll(folder);
		PreferenceActivity preferences = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		Launcher.save(preferences, "preferences");
		Preference books = find(preferences.getPreferenceScreen(), "Books folder");
		// Before the change, the summary shows the current books directory.
		assertEquals(StoragePaths.getBooksDirectory().getValue(), books.getSummary());
		try {
			// The change listener accepts the new folder, and the summary follows it.
			assertTrue(books.getOnPreferenceChangeListener().onPreferenceChange(books, folder.getPath()));
			assertEquals(folder.getPath(), books.getSummary());
			ListActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
			// Waits until the list has rows and the library has finished loading.
			StandIn.waitFor(() -> library.getListAdapter().getCount() > 0 && !Library.getInstance().isLoading());
			// Row 5 is expected to be the file tree, whose children are the four sample books in
			// the new folder.
			TreeNode fileTree = (TreeNode) library.getListAdapter().getItem(5);
			assertEquals("[gbk, Sample Book, \u793a\u4f8b\u4e66, utf8]", titles(fileTree));
		} finally {
			StoragePaths.getBooksDirectory().setValue(null);
		}
	}

	@Test
	public void readerSettingsButtonOpensPreferencesAndTheReaderLaysOutWithTheChange() throws Exception {
		File dir = new File(StoragePaths.getBooksDirectory().getValue());
		SampleBooks.writeAll(dir);
		epubReader reader = Launcher.read(new File(dir, "utf8.txt")).get();
		// With the default margin the text starts within 50 pixels of the left edge.
		assertTrue(firstInk(reader) < 50);
		// Runs the reader's preferences action, which starts the preference screen for a result.
		ServiceLocator.getInstance().runAction("preferences");
		ShadowActivity.IntentForResult settings = shadowOf(reader).getNextStartedActivityForResult();
		// The preference screen is built from the intent the reader sent.
		PreferenceActivity preferences = Robolectric.buildActivity(PreferenceActivity.class, settings.intent).setup().get();
		Preference margin = find(preferences.getPreferenceScreen(), "Left margin");
		int before = BookState.leftMarginOption.getValue();
		try {
			// A value that is not a number is refused, and the option is left unchanged.
			assertFalse(margin.getOnPreferenceChangeListener().onPreferenceChange(margin, "wide"));
			assertEquals(before, BookState.leftMarginOption.getValue());
			assertTrue(margin.getOnPreferenceChangeListener().onPreferenceChange(margin, "100"));
			// Even a cancelled result makes the reader lay out again with the new margin.
			shadowOf(reader).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
			assertTrue(firstInk(reader) >= 100);
		} finally {
			BookState.leftMarginOption.setValue(before);
		}
	}

	/** The left end of the text, below the status bar and above the footer. */
	private static int firstInk(Activity reader) throws Exception {
		// Scans from 100 pixels below the top of the window to 100 pixels above its bottom.
		return Launcher.firstInk(reader, 100, reader.getWindow().getDecorView().getHeight() - 100);
	}

	@Test
	public void restoreBringsBackTheBackedUpLibraryAndSettings() throws Exception {
		PreferenceKey.closeDatabase(); // settings of this test's data directory, not an earlier test's
		new LibraryDatabaseHelper(RuntimeEnvironment.getApplication(), "TEST");
		File book = new File(StoragePaths.getBooksDirectory().getValue(), "utf8.txt");
		SampleBooks.writeAll(book.getParentFile());
		// The record of one sample book; it is later hidden and deleted to see the restore bring
		// it back.
		ReadProgress record = ReadProgress.fromFile(MediaSource.fromPath(book.getPath()));
		// The fonts folder value that the backup should hold.
		StoragePaths.getFontsDirectory().setValue("/fonts/backed-up");
		PreferenceActivity preferences = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		Preference backup = find(preferences.getPreferenceScreen(), "Back up library and settings");
		Preference restore = find(preferences.getPreferenceScreen(), "Restore library and settings");
		try {
			// Clicks are made through the listeners, and each outcome is read from the last toast.
			backup.getOnPreferenceClickListener().onPreferenceClick(backup);
			assertEquals("Done.", ShadowToast.getTextOfLatestToast());
			assertTrue(restore.isEnabled());
			PreferenceKey.closeDatabase();
			// Removes the live settings database, so the next restore has nothing to replace.
			assertTrue(preferences.getDatabasePath("config.db").delete());
			restore.getOnPreferenceClickListener().onPreferenceClick(restore);
			assertEquals("no live settings to replace", "Failed.", ShadowToast.getTextOfLatestToast());
			assertTrue("the live library is kept", preferences.getDatabasePath("books.db").exists());
			Preference fonts = find(preferences.getPreferenceScreen(), "Fonts folder");
			// Changes made after the backup, each of which the second restore must undo: a new
			// fonts folder, and the book hidden and its record deleted.
			fonts.getOnPreferenceChangeListener().onPreferenceChange(fonts, "/fonts/changed");
			BookFilter.getInstance().setHidden(record, true);
			CatalogStore.getInstance().deleteBook(record.getId());
			assertNull(CatalogStore.getInstance().loadBookByPath(book.getPath()));

			restore.getOnPreferenceClickListener().onPreferenceClick(restore);
			assertEquals("Done.", ShadowToast.getTextOfLatestToast());
			// Both the stored value and the shown summary return to the backed-up folder.
			assertEquals("/fonts/backed-up", StoragePaths.getFontsDirectory().getValue());
			assertEquals("/fonts/backed-up", find(preferences.getPreferenceScreen(), "Fonts folder").getSummary());
			assertNotNull(CatalogStore.getInstance().loadBookByPath(book.getPath()));
			assertFalse(BookFilter.getInstance().isHidden(record));
		} finally {
			StoragePaths.getFontsDirectory().setValue(null);
		}
	}

	/**
	 * Searches depth-first in the order the group holds its preferences and returns the first
	 * whose title text equals the given one, or null. Titles go through String.valueOf, so a
	 * preference with no title is matched as the text "null".
	 */
	public static Preference find(PreferenceGroup group, String title) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			Preference found = title.equals(String.valueOf(preference.getTitle())) ? preference
					: preference instanceof PreferenceGroup ? find((PreferenceGroup) preference, title) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Writes the children's titles as "[a, b]", or "[]" when there are no children.
	 */
	private static String titles(TreeNode node) {
		StringBuilder titles = new StringBuilder();
		for (Object child : node.getChildren()) {
			titles.append(titles.length() > 0 ? ", " : "").append(((TreeNode) child).getTitle());
		}
		return "[" + titles + "]";
	}
}
