package com.velrizo.onlinecatalog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Binder;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velrizo.android.epubreader.epubReader;
import com.velrizo.android.epubreader.library.MyBookInfoActivity;
import com.velrizo.android.epubreader.network.BookDownloadListener;
import com.velrizo.android.epubreader.network.BookDownloaderService;
import com.velrizo.android.epubreader.network.DownloadListenerRegistry;
import com.velrizo.epubreader.EpubReaderConstants;
import com.velrizo.epubreader.Launcher;
import com.velrizo.epubreader.R;
import com.velrizo.epubreader.ReaderFileUtils;
import com.velrizo.epubreader.SampleBooks;
import com.velrizo.epubreader.StandIn;
import com.velrizo.epubreader.model.CatalogStore;
import com.velrizo.mylibrary.core.options.PreferenceKey;
import com.velrizo.mylibrary.ui.android.library.MyAndroidApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class OnlineCatalogTest {
	private static File books;
	private static StandIn catalog;

	@BeforeClass
	public static void startCatalog() throws Exception {
		// One server serves the sample books for the whole class, with login reader/secret.
		books = Files.createTempDirectory("catalog").toFile();
		SampleBooks.writeAll(books);
		catalog = new StandIn("CatalogServer", books.getPath(), "reader", "secret");
	}

	@AfterClass
	public static void stopCatalog() {
		catalog.stop();
	}

	/** A device with a memory card and BookDownloaderService bound as there, so the screens that bind it get its binder. */
	@Before
	public void device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 5000, 5000);
		Application app = RuntimeEnvironment.getApplication();
		// Binding returns the real service's binder, so screens talk to it in-process.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BookDownloaderService.class),
			Robolectric.setupService(BookDownloaderService.class).onBind(null));
	}

	@Test
	public void catalogTabListsRootFeedAndMoreAppendsNextPage() throws Exception {
		PreferenceKey setting = MyAndroidApplication.getInstance().defaultCatalogUrl;
		String old = setting.getValue();
		// An intent without catalogUrl uses this setting. It is restored right after onCreate so
		// later tests see the old value.
		setting.setValue(catalog.url("/opds"));
		OnlineCatalogActivity tab = open(new Intent());
		setting.setValue(old);
		// The root has four entries but the first page holds three, so a "More…" row follows them
		// for the next link.
		assertEquals(Arrays.asList("Authors|1 author: Jane Writer|", "Members\u2019 shelf|Sign in to read the 1 book here|",
			"About this catalog|A web page listing the 1 book|", "More\u2026||"), rows(tab));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.searchButton).getVisibility());
		Launcher.save(tab, "catalog");
		Field store = CatalogStore.class.getDeclaredField("instance");
		store.setAccessible(true);
		// Clearing the store singleton checks that the next page still loads with no store.
		store.set(null, null);
		tap(tab, 3);
		// The book replaces the "More…" row, so the list stays at 4 rows.
		StandIn.waitFor(() -> rows(tab).size() == 4 && rows(tab).get(3).equals("Sample Book|Jane Writer|EPUB, 3 KB"));
		String thumb = catalog.url("/opds/thumb/sample.epub.png");
		// Thumbnails load in the background into bitmapCache, keyed by their URL.
		StandIn.waitFor(() -> tab.bitmapCache.get(thumb) != null);
		ImageView image = row(tab, 3).findViewById(R.id.thumbImage);
		assertEquals(tab.bitmapCache.get(thumb), ((BitmapDrawable) image.getDrawable()).getBitmap());
		Launcher.save(tab, "catalog-more");
		tab.findViewById(R.id.homeButton).performClick();
		StandIn.waitFor(() -> !tab.loadingDialog.isShowing());
		// Home reloads from page one, so the "More…" row comes back in place of the book.
		assertEquals("reloaded from page one", "More\u2026||", rows(tab).get(3));
	}

	@Test
	public void navigationEntryOpensSubCatalogAndWebEntryOpensBrowser() throws Exception {
		OnlineCatalogActivity root = open(new Intent().putExtra("catalogUrl", catalog.url("/opds")));
		tap(root, 0);
		// Robolectric records started activities for the whole app, so the sub-catalog is built
		// from the intent the tap started.
		OnlineCatalogActivity authors = open(shadowOf(root).getNextStartedActivity());
		assertEquals("Authors", ((TextView) authors.findViewById(R.id.barTitle)).getText().toString());
		assertEquals(Arrays.asList("Jane Writer|1 book|"), rows(authors));
		tap(root, 2);
		Intent page = shadowOf(root).getNextStartedActivity();
		assertEquals(WebBrowserActivity.class.getName(), page.getComponent().getClassName());
		ActivityController<WebBrowserActivity> browser = Robolectric.buildActivity(WebBrowserActivity.class, page).setup();
		assertEquals("About this catalog", ((TextView) browser.get().findViewById(R.id.bookInfoTitle)).getText().toString());
		assertEquals(catalog.url("/opds/about.html"), shadowOf((WebView) browser.get().findViewById(R.id.bookInfoContent)).getLastLoadedUrl());
		assertEquals("no Home button on the web page", View.GONE, browser.get().findViewById(R.id.homeButton).getVisibility());
		browser.destroy();
		// A download broadcast after destroy() must not open a new dialog, so the browser has to
		// stop listening when it closes.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		DownloadListenerRegistry.getInstance().onReceive(null, new Intent().putExtra("path", "u.apk"));
		assertSame("a closed browser asks nothing", shown, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void searchShowsResultsOrNothingFound() throws Exception {
		OnlineCatalogActivity root = open(new Intent().putExtra("catalogUrl", catalog.url("/opds")));
		OnlineCatalogActivity found = open(search(root, "jane"));
		assertEquals("Search results", ((TextView) found.findViewById(R.id.barTitle)).getText().toString());
		assertEquals(Arrays.asList("Sample Book|Jane Writer|EPUB, 3 KB"), rows(found));
		Launcher.save(found, "catalog-search");
		OnlineCatalogActivity none = open(search(root, "zebra"));
		// An empty result shows this dialog, and its OK button finishes the screen.
		assertEquals("Nothing found.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(none.isFinishing());
	}

	@Test
	public void loginOn401StoresCredentialsAndCookieThenReloads() throws Exception {
		Intent shelf = new Intent().putExtra("catalogTitle", "Members").putExtra("catalogUrl", catalog.url("/opds/private"));
		OnlineCatalogActivity members = open(shelf);
		signIn(ShadowAlertDialog.getLatestAlertDialog());
		StandIn.waitFor(() -> !members.loadingDialog.isShowing());
		assertEquals("Sample Book|Jane Writer|EPUB, 3 KB", rows(members).get(2));
		CatalogStore store = CatalogStore.getInstance();
		// Credentials are kept per site root, without the port, as getSiteRoot gives it.
		assertArrayEquals(new String[] { "reader", "secret" }, store.getCredentials("http://localhost"));
		// The session cookie is stored as the server set it, with a trailing ";".
		assertTrue(store.getCookie("http://localhost"), store.getCookie("http://localhost").matches("SESSION=[-0-9a-f]+; Path=/;"));
		// with a wrong password stored, the session cookie alone lets the shelf load
		store.saveCredentials("http://localhost", "reader", "wrong");
		assertEquals(rows(members), rows(open(shelf)));

		// with the session gone too, the book page asks to sign in and downloads with the login
		HashMap stale = new HashMap();
		// The value uses the same "=value; attrs;" form that getCookies stores.
		stale.put("SESSION", "=gone; Path=/;");
		store.saveCookie("http://localhost", stale);
		tap(members, 2);
		ActivityController<MyBookInfoActivity> page = Robolectric.buildActivity(MyBookInfoActivity.class,
			shadowOf(members).getNextStartedActivity()).setup();
		page.get().findViewById(R.id.downloadButton).performClick();
		signIn(ShadowAlertDialog.getLatestAlertDialog());
		Intent download = lastStartedService();
		// The download intent carries user and password joined by ";;;".
		assertEquals(catalog.url("/opds/private/get/sample.epub") + "|reader;;;secret",
			download.getDataString() + "|" + download.getStringExtra("com.velrizo.network.authinfo"));
		// Robolectric only records startService calls, so the service is built and run here by
		// hand.
		Robolectric.buildService(BookDownloaderService.class, download).create().startCommand(0, 1);
		StandIn.waitFor(() -> MyBookInfoActivity.isLocalCopy);
		page.destroy();
		// a 401 without a prompt header asks to sign in with no hint
		members.connection = (HttpURLConnection) new URL(catalog.url("/opds")).openConnection();
		members.handler.sendEmptyMessage(260);
		ShadowLooper.idleMainLooper();
		assertEquals("", ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.login_view_tv_hint)).getText().toString());
	}

	private static void signIn(AlertDialog login) {
		View form = shadowOf(login).getView();
		assertEquals("Sign in", shadowOf(login).getTitle().toString());
		// The server sends the prompt's UTF-8 bytes as Latin-1 characters. The ’ shows correctly
		// only if the app reads them back as UTF-8.
		assertTrue(((TextView) form.findViewById(R.id.login_view_tv_hint)).getText().toString().startsWith("Members\u2019 shelf of localhost:"));
		((EditText) form.findViewById(R.id.login_view_et_username)).setText("reader");
		((EditText) form.findViewById(R.id.login_view_et_password)).setText("secret");
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void bookPageShowsCoverAndDownloadTurnsIntoOpen() throws Exception {
		// the page runs in the main process and the service in :library, so binding hands the page a proxy
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BookDownloaderService.class), new Binder());
		int[] heard = { 0 };
		BookDownloadListener listener = (url, path) -> heard[0]++;
		// Counts the download broadcasts this listener hears. It is removed at 466 so later tests
		// are not counted.
		DownloadListenerRegistry.getInstance().addListener(listener);
		OnlineCatalogActivity author = open(new Intent().putExtra("catalogTitle", "Jane Writer")
			.putExtra("catalogUrl", catalog.url("/opds/author?name=Jane+Writer")));
		tap(author, 0);
		ActivityController<MyBookInfoActivity> controller = Robolectric.buildActivity(MyBookInfoActivity.class,
			shadowOf(author).getNextStartedActivity()).setup();
		MyBookInfoActivity page = controller.get();
		// The cover is written in the background to coverDir plus ".png", so the test waits until
		// that file decodes.
		StandIn.waitFor(() -> BitmapFactory.decodeFile(EpubReaderConstants.coverDir + ".png") != null);
		String html = shadowOf((WebView) page.findViewById(R.id.bookInfoContent)).getLastLoadDataWithBaseURL().data;
		for (String part : new String[] { "Sample Book", "Jane Writer", "The first chapter begins here.", "file://" + EpubReaderConstants.coverDir + ".png" })
			assertTrue(part, html.contains(part));
		Launcher.save(page, "book-page");
		assertEquals("no Back button on the book page", View.GONE, page.findViewById(R.id.returnButton).getVisibility());
		View link = ((LinearLayout) page.findViewById(R.id.linkList)).getChildAt(0);
		assertEquals("More by Jane Writer", ((TextView) link).getText().toString());
		link.performClick();
		assertEquals(catalog.url("/opds/author?name=Jane+Writer"), shadowOf(page).getNextStartedActivity().getStringExtra("catalogUrl"));

		// 100 blocks with none free makes the download refuse with a dialog. The old numbers are
		// restored before retrying.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
		page.findViewById(R.id.downloadButton).performClick();
		assertEquals("Not enough free space on the SD card.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 5000, 5000);
		page.findViewById(R.id.downloadButton).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.progressBar).getVisibility());
		Intent download = lastStartedService();
		Robolectric.buildService(BookDownloaderService.class, download).create().startCommand(0, 1);
		StandIn.waitFor(() -> MyBookInfoActivity.isLocalCopy);
		List<Intent> notices = shadowOf(app).getBroadcastIntents();
		Intent notice = notices.get(notices.size() - 1);
		// The notice is sent only to this app's own package.
		assertEquals(DownloadListenerRegistry.ACTION + " to " + app.getPackageName(), notice.getAction() + " to " + notice.getPackage());
		assertEquals("each listener hears it once", 1, heard[0]);
		DownloadListenerRegistry.getInstance().removeListener(listener);
		// A downloaded book is named by the md5 of its URL plus ".epub".
		File book = new File(EpubReaderConstants.epubDir + "/" + ReaderFileUtils.md5(catalog.url("/opds/get/sample.epub")) + ".epub");
		assertArrayEquals(Files.readAllBytes(new File(books, "sample.epub").toPath()), Files.readAllBytes(book.toPath()));
		ImageView button = page.findViewById(R.id.downloadButton);
		// After the download the button turns into Open, and the row arrow at 477 shows the book
		// as downloaded.
		assertEquals(R.drawable.ic_popup_open, shadowOf(button.getDrawable()).getCreatedFromResId());
		Launcher.save(page, "book-downloaded");
		button.performClick();
		Intent open = shadowOf(page).getNextStartedActivity();
		assertEquals(epubReader.class.getName(), open.getComponent().getClassName());
		assertEquals(book.getPath(), open.getData().getPath());
		ImageView arrow = row(author, 0).findViewById(R.id.item_arrow);
		assertEquals(R.drawable.ic_list_arrow_downloaded, shadowOf(arrow.getDrawable()).getCreatedFromResId());
		controller.destroy();
	}

	@Test
	public void connectionAndParseErrorsShowTheirDialogs() throws Exception {
		// Nothing listens on this port, so loading fails with a connection error.
		String closed = StandIn.closedUrl("/opds");
		open(new Intent().putExtra("catalogUrl", closed));
		assertEquals("Connection error: " + closed, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A PNG is not XML, so loading it gives the parse-error dialog instead.
		String image = catalog.url("/opds/cover/sample.epub.png");
		open(new Intent().putExtra("catalogUrl", image));
		assertEquals("Cannot read the catalog: " + image, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	private static Intent lastStartedService() {
		List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
		return started.get(started.size() - 1);
	}

	private static Intent search(OnlineCatalogActivity root, String query) {
		root.findViewById(R.id.searchButton).performClick();
		Robolectric.buildActivity(OnlineCatalogActivity.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)).setup();
		// The ACTION_SEARCH screen starts the results screen, and Robolectric's app-wide record
		// hands back that intent.
		return shadowOf(root).getNextStartedActivity();
	}

	/** Starts the screen and waits until its feed is listed or a dialog tells why not. */
	private static OnlineCatalogActivity open(Intent intent) throws Exception {
		OnlineCatalogActivity activity = Robolectric.buildActivity(OnlineCatalogActivity.class, intent).setup().get();
		// The loading dialog closes after success and after an error dialog, so this returns in
		// both cases.
		StandIn.waitFor(() -> !activity.loadingDialog.isShowing());
		return activity;
	}

	private static View row(OnlineCatalogActivity activity, int position) {
		ListView list = activity.findViewById(R.id.CatalogList);
		// A null convertView makes the adapter build a fresh row each time, with no recycled
		// state.
		return list.getAdapter().getView(position, null, list);
	}

	private static void tap(OnlineCatalogActivity activity, int position) {
		ListView list = activity.findViewById(R.id.CatalogList);
		list.performItemClick(row(activity, position), position, list.getAdapter().getItemId(position));
	}

	/** Each row as "title|second line|recommend line", leaving out hidden lines. */
	private static List<String> rows(OnlineCatalogActivity activity) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < ((ListView) activity.findViewById(R.id.CatalogList)).getAdapter().getCount(); i++) {
			View row = row(activity, i);
			rows.add(text(row, R.id.library_tree_item_name) + "|" + text(row, R.id.library_tree_item_childrenlist) + "|"
				+ text(row, R.id.library_tree_item_recommend));
		}
		return rows;
	}

	private static String text(View row, int id) {
		TextView view = row.findViewById(id);
		// Hidden lines count as "", so rows with fewer lines still give three fields.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}
}
