package com.velrizo.android.epubreader.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrizo.android.epubreader.epubReader;
import com.velrizo.android.epubreader.network.BookDownloaderService;
import com.velrizo.android.epubreader.preferences.EditBookInfoActivity;
import com.velrizo.epubreader.EpubReaderConstants;
import com.velrizo.epubreader.Launcher;
import com.velrizo.epubreader.R;
import com.velrizo.epubreader.ReaderFileUtils;
import com.velrizo.epubreader.SampleBooks;
import com.velrizo.epubreader.StandIn;
import com.velrizo.epubreader.StoragePaths;
import com.velrizo.epubreader.library.ReadProgress;
import com.velrizo.epubreader.model.CatalogStore;
import com.velrizo.mylibrary.core.application.ServiceLocator;
import com.velrizo.mylibrary.core.filesystem.MediaSource;
import com.velrizo.onlinecatalog.CatalogEntry;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class LibraryTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private File books;

	@Before
	public void booksDirectory() throws Exception {
		books = new File(StoragePaths.getBooksDirectory().getValue());
		// Before each test the sample books are written out; tests rely on the file names utf8.txt
		// and sample.epub, and on the books they hold.
		SampleBooks.writeAll(books);
	}

	@Test
	public void oldDatabaseIsUpgradedToVersion19KeepingItsRows() {
		// This builds the version 5 schema by hand. The version number set below is what makes the
		// helper take its upgrade path.
		SQLiteDatabase old = app.openOrCreateDatabase("books.db", 0, null);
		old.execSQL("CREATE TABLE Books(book_id INTEGER PRIMARY KEY, encoding TEXT, language TEXT, title TEXT NOT NULL, file_name TEXT UNIQUE NOT NULL)");
		old.execSQL("CREATE TABLE Authors(author_id INTEGER PRIMARY KEY, name TEXT UNIQUE NOT NULL)");
		old.execSQL("CREATE TABLE BookAuthor(author_id INTEGER NOT NULL, book_id INTEGER NOT NULL, author_index INTEGER NOT NULL, UNIQUE(author_id, book_id))");
		old.execSQL("CREATE TABLE Tags(tag_id INTEGER PRIMARY KEY, name TEXT UNIQUE NOT NULL)");
		old.execSQL("CREATE TABLE BookTag(tag_id INTEGER NOT NULL, book_id INTEGER NOT NULL, UNIQUE(tag_id, book_id))");
		old.execSQL("INSERT INTO Books VALUES (1,'UTF-8','en','One','/b/one.txt'), (2,'GBK','zh','Two','/b/two.txt')");
		old.execSQL("INSERT INTO Authors VALUES (1,'Ann'), (2,'Bob')");
		// Book 1 has Ann at author_index 0 and Bob at 1, and the loaded authors must keep that
		// order.
		old.execSQL("INSERT INTO BookAuthor VALUES (1,1,0), (2,1,1), (1,2,0)");
		old.execSQL("INSERT INTO Tags VALUES (1,'T1'), (2,'T2')");
		old.execSQL("INSERT INTO BookTag VALUES (1,1), (2,2)");
		old.setVersion(5);
		old.close();

		// Creating the helper opens the database and runs the upgrade. The store is then reached
		// through CatalogStore.getInstance().
		new LibraryDatabaseHelper(app, "TEST");
		CatalogStore store = CatalogStore.getInstance();
		assertEquals(19, store.database.getVersion());
		ReadProgress one = store.loadBookByPath("/b/one.txt");
		assertEquals("One", one.getTitle());
		assertEquals("en", one.getLanguage());
		assertEquals("[Ann, Bob]", names(one.getAuthors()));
		assertEquals("[T1]", one.getTags().toString());
		// Rows from version 5 carry no reading progress, so they load at 0 percent.
		assertEquals(0, one.getPercent());
		// Book 2 is saved as the most recent and book 1 second, so after book 1 is deleted only 2
		// remains.
		store.saveRecentBookIds(Arrays.asList(Long.valueOf(2), Long.valueOf(1)));

		// removing a book drops its authors and tags that no other book has, and its recent entry
		store.deleteBook(1);
		// Bob and T1 belong only to book 1, so they go; Ann also has book 2, so she stays.
		assertEquals("[Ann]", column("SELECT name FROM Authors"));
		assertEquals("[T2]", column("SELECT name FROM Tags"));
		assertEquals("[2]", store.loadRecentBookIds().toString());
	}

	@Test
	public void booksOpenedInTheReaderAreListedUnderRecentLastFirst() throws Exception {
		new LibraryDatabaseHelper(app, "TEST");
		Launcher.read(new File(path("utf8.txt")));
		// sample.epub is opened after utf8.txt, so it heads the recent list.
		ServiceLocator.getInstance().openBook(MediaSource.fromPath(path("sample.epub")));
		LibraryActivity library = library();
		enter(library, "Recent books");
		assertEquals("[Sample Book, utf8]", titles(library));
	}

	@Test
	public void libraryBuildsInTheBackgroundThenRootsAreEnteredAndLeftWithBack() throws Exception {
		CatalogStore store = new LibraryDatabaseHelper(app, "TEST");
		File broken = new File(books, "broken.epub"); // a download that stopped at its error page
		Files.write(broken.toPath(), "a few words of text".getBytes("UTF-8"));
		// While this thread holds a transaction, the background build cannot finish, so the
		// progress circle can be checked mid-load.
		store.database.beginTransaction();
		final LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		StandIn.waitFor(library.library::isLoading);
		ShadowLooper.idleMainLooper();
		// progress_circular is a platform id, so it is found by name rather than through the app's
		// R class.
		View progress = library.getWindow().getDecorView().findViewById(app.getResources().getIdentifier("progress_circular", "id", "android"));
		assertEquals(View.VISIBLE, progress.getVisibility());
		store.database.endTransaction();
		StandIn.waitFor(() -> library.getTreeAdapter().getCount() > 0 && !library.library.isLoading());
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals("[Recent books, Hidden books, By author, By title, By tag, File tree]", titles(library));
		Launcher.save(library, "library-roots");

		enter(library, "By author");
		assertEquals("[Jane Writer, Unknown author, \u5f20\u4e09]", titles(library));
		Launcher.save(library, "library-by-author");
		enter(library, "Jane Writer");
		assertEquals("[Sample Book]", titles(library));
		// The truncated download is skipped during the build and never gets a catalog row.
		assertNull(store.loadBookByPath(broken.getPath()));
		// Removed here, because the setup only ever writes the sample books back and would not
		// clear this file.
		broken.delete();
		back(library);
		// Back returns to the author list with the entry just left, Jane Writer at index 0, still
		// selected.
		assertEquals(3, library.getTreeAdapter().getCount());
		assertTrue(library.getTreeAdapter().isSelected(library.getTreeAdapter().getNodeAt(0)));
		back(library);
		assertEquals("By author", library.getTreeAdapter().getNodeAt(2).getTitle());
		// One more back returns to the roots, with By author (index 2) selected.
		assertTrue(library.getTreeAdapter().isSelected(library.getTreeAdapter().getNodeAt(2)));
	}

	@Test
	public void bookRowsShowTitleAuthorsPercentAndCoverOrTypeIcon() throws Exception {
		new LibraryDatabaseHelper(app, "TEST");
		ReadProgress epub = ReadProgress.fromFile(MediaSource.fromPath(path("sample.epub")));
		CatalogStore.getInstance().saveProgress(epub.getId(), 40);
		LibraryActivity library = library();
		enter(library, "By title");
		// Titles sort without regard to case: in plain code order Sample Book would come before
		// gbk.
		assertEquals("[gbk, Sample Book, utf8, \u793a\u4f8b\u4e66]", titles(library));
		View row = row(library, "Sample Book");
		assertEquals("Jane Writer", text(row, R.id.library_tree_item_childrenlist));
		assertEquals("40%", text(row, R.id.library_tree_item_reading_progress_percent));
		assertEquals(40, ((ProgressBar) row.findViewById(R.id.library_tree_item_reading_progress)).getProgress());
		// The epub's cover becomes a bitmap icon and a thumbnail file; the txt book falls back to
		// the resource icon.
		assertTrue(((ImageView) row.findViewById(R.id.library_tree_item_icon)).getDrawable() instanceof BitmapDrawable);
		assertTrue(new File(ReaderFileUtils.getThumbPath(path("sample.epub"))).exists());
		ImageView icon = (ImageView) row(library, "utf8").findViewById(R.id.library_tree_item_icon);
		assertEquals(R.drawable.ic_list_library_book, shadowOf(icon.getDrawable()).getCreatedFromResId());
		Launcher.save(library, "library-book-rows");
	}

	@Test
	public void searchListsFoundBooksOrSaysBookNotFound() throws Exception {
		new LibraryDatabaseHelper(app, "TEST");
		final LibraryActivity library = library();
		// The first query differs in case from the title. The second is an author name and finds
		// that author's book.
		for (String[] search : new String[][] { { "sample BOOK", "[Sample Book]" }, { "\u5f20\u4e09", "[\u793a\u4f8b\u4e66]" } }) {
			library.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, search[0]));
			StandIn.waitFor(() -> library.getCurrentNode() == library.library.getFoundNode());
			assertEquals(search[1], titles(library));
			// The last query is kept in the tab activity's search pattern setting.
			assertEquals(search[0], LibraryTabActivity.searchPatternKey.getValue());
			back(library);
			// Leaving a search adds a Search results entry at the top of the roots.
			assertEquals("Search results", library.getTreeAdapter().getNodeAt(0).getTitle());
		}
		library.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "no such book"));
		// A query with no match shows a toast instead of a results list.
		StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Book not found.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bookInfoReadsAndEditsTheBook() throws Exception {
		new LibraryDatabaseHelper(app, "TEST");
		final LibraryActivity library = library();
		enter(library, "By title");
		operation(library, "Sample Book", 0);
		Intent info = shadowOf(library).getNextStartedActivity();
		assertEquals(path("sample.epub"), info.getStringExtra("CurrentBookPath"));
		BookInfoActivity infoScreen = Robolectric.buildActivity(BookInfoActivity.class, info).setup().get();
		assertEquals("Sample Book", text(infoScreen.getWindow().getDecorView(), R.id.book_info_title));
		assertEquals("Jane Writer", text(infoScreen.getWindow().getDecorView(), R.id.book_info_authors));
		assertEquals("en", text(infoScreen.getWindow().getDecorView(), R.id.book_info_language));
		assertEquals("UTF-8", text(infoScreen.getWindow().getDecorView(), R.id.book_info_encoding));
		infoScreen.findViewById(R.id.book_info_button_open).performClick();
		Intent read = shadowOf(infoScreen).getNextStartedActivity();
		assertEquals(epubReader.class.getName(), read.getComponent().getClassName());
		assertEquals(path("sample.epub"), read.getStringExtra("BookPath"));

		infoScreen.findViewById(R.id.book_info_button_edit).performClick();
		ShadowActivity.IntentForResult edit = shadowOf(infoScreen).getNextStartedActivityForResult();
		// Request code 1 is the one BookInfoActivity hands out for editing.
		assertEquals(1, edit.requestCode);
		EditBookInfoActivity editScreen = Robolectric.buildActivity(EditBookInfoActivity.class, edit.intent).setup().get();
		Launcher.save(editScreen, "edit-book-info");
		Preference title = editScreen.findPreference("title");
		assertEquals("Sample Book", title.getSummary());
		// The change is saved as soon as the listener accepts it, before any result goes back.
		assertTrue(title.getOnPreferenceChangeListener().onPreferenceChange(title, "Edited Title"));
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(editScreen).getResultCode());
		assertEquals("Edited Title", CatalogStore.getInstance().loadBookByPath(path("sample.epub")).getTitle());
		// The info screen shows the new title only once it is given the edit result.
		shadowOf(infoScreen).receiveResult(edit.intent, android.app.Activity.RESULT_OK, null);
		assertEquals("Edited Title", text(infoScreen.getWindow().getDecorView(), R.id.book_info_title));
		Launcher.save(infoScreen, "book-info");
		// Handing the info screen's result to the library makes it reload the list under the new
		// title.
		shadowOf(library).receiveResult(info, shadowOf(infoScreen).getResultCode(), null);
		StandIn.waitFor(() -> titles(library).contains("Edited Title"));
	}

	@Test
	public void hiddenBookIsListedOnlyUnderHiddenBooksUntilShownAgain() throws Exception {
		new LibraryDatabaseHelper(app, "TEST");
		LibraryActivity library = library();
		enter(library, "By title");
		operation(library, "utf8", 1);
		// A hidden book stays in the adapter under By title, but its row is GONE.
		assertEquals(View.GONE, row(library, "utf8").getVisibility());
		assertEquals(View.VISIBLE, row(library, "gbk").getVisibility());
		back(library);
		enter(library, "Hidden books");
		assertEquals("[utf8]", titles(library));
		assertEquals(View.VISIBLE, row(library, "utf8").getVisibility());
		// Showing it again takes it out of Hidden books.
		operation(library, "utf8", 1);
		assertEquals("[]", titles(library));
	}

	@Test
	public void deleteAfterConfirmRemovesFileRecordRowAndLoneAuthorAndTags() throws Exception {
		new LibraryDatabaseHelper(app, "TEST");
		LibraryActivity library = library();
		enter(library, "By title");
		operation(library, "Sample Book", 2);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The deletion runs on the main looper only after the confirm click.
		ShadowLooper.idleMainLooper();
		assertFalse(new File(path("sample.epub")).exists());
		assertNull(CatalogStore.getInstance().loadBookByPath(path("sample.epub")));
		assertEquals("[gbk, utf8, \u793a\u4f8b\u4e66]", titles(library));
	}

	@Test
	public void catalogBookPageKeepsDollarsShowsARunningDownloadAsksToSignInAndSaysWhenADownloadFails() throws Exception {
		// This service reports every url as downloading, so the page must show its progress bar.
		BookDownloaderService busy = new BookDownloaderService() {
			@Override
			public boolean isDownloading(String url) {
				return true;
			}
		};
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BookDownloaderService.class), busy.new LocalBinder());
		// $ and \ are special in Java regex replacement strings; the page has to keep them as
		// written.
		CatalogEntry entry = new CatalogEntry("Save $1", "", "C:\\Books $2", "Ann \\ Bo", "", "", "");
		// a server that asks for a login with no prompt header, then is gone
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A 401 with length -1 sends no body.
		server.createContext("/", x -> { x.sendResponseHeaders(401, -1); x.close(); });
		server.start();
		// Port 0 let the system choose a free port, which is read back here.
		String site = "http://localhost:" + server.getAddress().getPort() + "/opds";
		entry.addAttribute(EpubReaderConstants.epubMimeType, "", site + "/b.epub", "");
		for (String rel : new String[] { EpubReaderConstants.stanzaCoverRel, EpubReaderConstants.coverThumbRel }) {
			entry.addAttribute("", rel, "c.png", "");
		}
		MyBookInfoActivity page = Robolectric.buildActivity(MyBookInfoActivity.class,
			new Intent().putExtra("bookInfo", entry).putExtra("baseUrl", site)).setup().get();
		ShadowLooper.idleMainLooper();
		String html = shadowOf((WebView) page.findViewById(R.id.bookInfoContent)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<h2>Save $1</h2>") && html.contains("Ann \\ Bo") && html.contains("C:\\Books $2"));
		assertEquals(View.VISIBLE, page.progressBar.getVisibility());
		// The first click meets the 401 and asks the user to sign in.
		page.downloadButton.performClick();
		assertEquals("Sign in", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		server.stop(0);
		// With the server gone, the second click fails, and the button must be usable again
		// afterwards.
		page.downloadButton.performClick();
		assertEquals("The download failed.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(page.downloadButton.isEnabled());
	}

	private String path(String name) {
		return new File(books, name).getPath();
	}

	private LibraryActivity library() throws Exception {
		final LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		StandIn.waitFor(() -> library.getTreeAdapter().getCount() > 0 && !library.library.isLoading());
		return library;
	}

	private static int position(LibraryActivity library, String title) {
		int i = 0;
		while (!library.getTreeAdapter().getNodeAt(i).getTitle().equals(title)) {
			i++;
		}
		return i;
	}

	private static View row(LibraryActivity library, String title) {
		ListView list = library.getListView();
		// A fresh view is built with no convertView, so it shows the adapter's current state.
		return list.getAdapter().getView(position(library, title), null, list);
	}

	private static void enter(LibraryActivity library, String title) {
		int i = position(library, title);
		library.getListView().performItemClick(row(library, title), i, i);
		ShadowLooper.idleMainLooper();
	}

	private static void back(LibraryActivity library) {
		library.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
	}

	/** Taps the row's operations button and the item: 0 info, 1 hide/show, 2 delete. */
	private static void operation(LibraryActivity library, String title, int item) {
		row(library, title).findViewById(R.id.btn_book_operations).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		ShadowLooper.idleMainLooper();
	}

	private static String titles(LibraryActivity library) {
		String[] titles = new String[library.getTreeAdapter().getCount()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = library.getTreeAdapter().getNodeAt(i).getTitle();
		}
		return Arrays.toString(titles);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String names(java.util.List authors) {
		String[] names = new String[authors.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((com.velrizo.epubreader.model.Author) authors.get(i)).name;
		}
		return Arrays.toString(names);
	}

	private static String column(String sql) {
		java.util.List values = new java.util.ArrayList();
		// ORDER BY name is appended, so the query passed in must not carry its own ordering.
		Cursor c = CatalogStore.getInstance().database.rawQuery(sql + " ORDER BY name", null);
		while (c.moveToNext()) {
			values.add(c.getString(0));
		}
		c.close();
		return values.toString();
	}
}
