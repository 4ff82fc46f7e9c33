/*
 * Checks the update flow. The about and library screens ask for update information at
 * EpubReaderConstants.updateUrl and show the answer in a dialog. On yes, BookDownloaderService
 * fetches the package, after which a dialog offers to hand it to the system installer. The static
 * StandIn instances are made once for the class around one temporary package file, and each test
 * points updateUrl at one of them. Dialogs are waited for with dialogAfter and answered with
 * click; the download is run by hand through download, since Robolectric only records a started
 * service.
 */
package com.velrizo.android.epubreader.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.webkit.WebView;

import com.velrizo.android.epubreader.network.BookDownloaderService;
import com.velrizo.android.epubreader.network.DownloadListenerRegistry;
import com.velrizo.epubreader.EpubReaderConstants;
import com.velrizo.epubreader.R;
import com.velrizo.epubreader.StandIn;
import com.velrizo.epubreader.StoragePaths;
import com.velrizo.onlinecatalog.WebBrowserActivity;

import java.io.File;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class UpdateCheckTest {
	/**
	 * 18 bytes, the size the offer message reports and the download waits for.
	 */
	private static final byte[] PACKAGE = "the update package".getBytes();
	/**
	 * The update URL in force before the class ran, put back afterwards because the tests
	 * overwrite the static field.
	 */
	private static String setting;
	private static File update;
	/**
	 * 700 copies of a 7-character sentence, 4900 characters in all, for an answer with long notes.
	 */
	private static final String NOTES = "Notes. ".repeat(700);
	private static StandIn newer, same, wordy;

	@BeforeClass
	public static void startUpdateServers() throws Exception {
		setting = EpubReaderConstants.updateUrl;
		update = File.createTempFile("update", ".apk");
		Files.write(update.toPath(), PACKAGE);
		// All three give the same package file; they differ in version: 1.1, 1.0, and 1.1 with the
		// long notes.
		newer = new StandIn("UpdateServer", "1.1", update.getPath());
		same = new StandIn("UpdateServer", "1.0", update.getPath());
		wordy = new StandIn("UpdateServer", "1.1", update.getPath(), NOTES);
	}

	@AfterClass
	public static void stopUpdateServers() {
		EpubReaderConstants.updateUrl = setting;
		newer.stop();
		same.stop();
		wordy.stop();
	}

	@Before
	public void bindDownloader() {
		Application app = RuntimeEnvironment.getApplication();
		// Any bind to BookDownloaderService gets the binder of a service instance Robolectric has
		// set up, so the screens can reach the downloader.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BookDownloaderService.class),
			Robolectric.setupService(BookDownloaderService.class).onBind(null));
	}

	@Test
	public void aboutOffersNewerVersionAndYesDownloadsIt() throws Exception {
		EpubReaderConstants.updateUrl = newer.url("/update");
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		AlertDialog offer = dialogAfter(() -> about.findViewById(R.id.checkUpdateButton).performClick());
		// The second line is made of the version, the 18-byte size and the package file's name.
		assertEquals("Version 1.1 is available. Update now?\nVersion 1.1, 18 bytes (" + update.getName() + ")",
			shadowOf(offer).getMessage().toString());
		click(offer, AlertDialog.BUTTON_POSITIVE);
		File apk = download();
		// The saved name comes from the version: epubReader1.1.apk in the updates directory.
		assertEquals(StoragePaths.getUpdatesDirectory().getValue() + "/epubReader1.1.apk", apk.getPath());
		assertArrayEquals(PACKAGE, Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void aboutReportsLatestVersionAndErrors() throws Exception {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// Each case pairs an update URL with the expected message: the same version, a closed URL,
		// a URL whose answer is not update information, and long notes. The long notes take the
		// place of the size line, trimmed of their final space.
		String[][] cases = { { same.url("/update"), "You have the latest version." },
			{ StandIn.closedUrl("/update"), "Connection error: " },
			{ newer.url("/update/notes.txt"), "Cannot read the update information." },
			{ wordy.url("/update"), "Version 1.1 is available. Update now?\n" + NOTES.trim() } };
		for (String[] c : cases) {
			EpubReaderConstants.updateUrl = c[0];
			AlertDialog answer = dialogAfter(() -> about.findViewById(R.id.checkUpdateButton).performClick());
			// The URL is the assertion message, so a failure names the case.
			assertEquals(c[0], c[1], shadowOf(answer).getMessage().toString());
			// Yes closes each answer before the next case clicks the check button again.
			click(answer, AlertDialog.BUTTON_POSITIVE);
		}
	}

	@Test
	public void libraryStartOffersUpdateAndLibraryOffersToInstallIt() throws Exception {
		EpubReaderConstants.updateUrl = newer.url("/update");
		// The library list is started first, so it is the screen expected to offer the install
		// after the tab screen's start-up check.
		ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class).setup();
		AlertDialog offer = dialogAfter(() -> Robolectric.buildActivity(LibraryTabActivity.class).setup());
		assertEquals("Version 1.1 is available. Update now?\nVersion 1.1, 18 bytes (" + update.getName() + ")",
			shadowOf(offer).getMessage().toString());
		click(offer, AlertDialog.BUTTON_POSITIVE);
		downloadAndInstall(library.get());
		library.destroy();
	}

	@Test
	public void webPageDownloadOfAnApkOffersToInstallIt() throws Exception {
		// The extras give the browser a title and a start page at the newer StandIn.
		ActivityController<WebBrowserActivity> browser = Robolectric.buildActivity(WebBrowserActivity.class,
			new Intent().putExtra("catalogTitle", "Updates").putExtra("baseUrl", newer.url("/update/page.html"))).setup();
		String url = newer.url("/update/epubReader1.1.apk");
		// Calls the web view's download listener as a click on an apk link would, with the package
		// mime type and the 18-byte length.
		shadowOf((WebView) browser.get().findViewById(R.id.bookInfoContent)).getDownloadListener()
			.onDownloadStart(url, "", "", "application/vnd.android.package-archive", PACKAGE.length);
		downloadAndInstall(browser.get());
		browser.destroy();
		int shown = ShadowDialog.getShownDialogs().size();
		// Reports a download of the same URL as finished once more after the browser is gone; the
		// count taken just before marks which dialogs are new.
		DownloadListenerRegistry.getInstance().fireBookDownloaded(url, "/closed/browser.apk");
		ShadowLooper.idleMainLooper();
		// screens earlier tests left open may offer it; the closed browser does not
		for (Dialog offer : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size()))
			assertNotSame(browser.get(), ((ContextWrapper) offer.getContext()).getBaseContext());
	}

	/** Runs the download the screen asked for; its end offers to install the package, and yes hands it to the installer. */
	private static void downloadAndInstall(Activity activity) throws Exception {
		// An array, so the lambda can hand back the file.
		File[] apk = new File[1];
		AlertDialog install = dialogAfter(() -> apk[0] = download());
		assertEquals("The update has been downloaded. Install it now?", shadowOf(install).getMessage().toString());
		click(install, AlertDialog.BUTTON_POSITIVE);
		// The installer is expected to be started from the screen given.
		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(apk[0].getPath(), installer.getData().getPath());
	}

	/** Runs the download the last screen asked BookDownloaderService for, and gives its file. */
	private static File download() throws Exception {
		List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
		// The most recent started-service intent is the download request.
		Intent request = started.get(started.size() - 1);
		File apk = new File(StoragePaths.getUpdatesDirectory().getValue(),
			request.getStringExtra("com.velrizo.android.epubreader.network.Title") + ".apk");
		// Removes a copy from an earlier test, so the wait below only ends on this download.
		apk.delete();
		// The service is built with the request and its start command run here, because
		// Robolectric does not run started services itself.
		Robolectric.buildService(BookDownloaderService.class, request).create().startCommand(0, 1);
		// Waits until the file holds all 18 bytes.
		StandIn.waitFor(() -> apk.length() == PACKAGE.length);
		return apk;
	}

	interface Step {
		void run() throws Exception;
	}

	private static AlertDialog dialogAfter(Step action) throws Exception {
		// Compares by identity, so any new dialog ends the wait, even one with the same text.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		action.run();
		StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs the work the click posted to the main thread before the test goes on.
		ShadowLooper.idleMainLooper();
	}
}
