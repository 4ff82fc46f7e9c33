/*
 * Robolectric tests that drive the reader on the sample EPUB and check what its links, audio and
 * video panels, image and comic viewers, dictionary lookup, speech, plugin actions, tap zones and
 * book info screen do. The reader activity, its controller, the text-view state and the page
 * widget come from ReadingTest as static fields. Taps are aimed by scanning the drawn page for a
 * region whose content is of a given class, so the tests do not depend on fixed coordinates. Media
 * players advance only with the main looper's clock, so each test moves time forward explicitly
 * with ShadowLooper. openSample runs before every test and restoreOptions after it.
 */
package com.velrizo.android.epubreader;

import static com.velrizo.android.epubreader.ReadingTest.controller;
import static com.velrizo.android.epubreader.ReadingTest.draw;
import static com.velrizo.android.epubreader.ReadingTest.open;
import static com.velrizo.android.epubreader.ReadingTest.reader;
import static com.velrizo.android.epubreader.ReadingTest.state;
import static com.velrizo.android.epubreader.ReadingTest.touch;
import static com.velrizo.android.epubreader.ReadingTest.widget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.Preference;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velrizo.android.epubreader.api.PluginApi;
import com.velrizo.android.epubreader.image.ImageViewActivity;
import com.velrizo.android.epubreader.image.myImageView;
import com.velrizo.android.epubreader.library.MyBookInfoActivity;
import com.velrizo.android.epubreader.preferences.PreferenceActivity;
import com.velrizo.android.epubreader.preferences.PreferencesTest;
import com.velrizo.epubreader.Launcher;
import com.velrizo.epubreader.R;
import com.velrizo.epubreader.ReaderFileUtils;
import com.velrizo.epubreader.SampleBooks;
import com.velrizo.epubreader.StandIn;
import com.velrizo.epubreader.StoragePaths;
import com.velrizo.android.epubreader.ReadingTest.Page;
import com.velrizo.epubreader.gesture.ActionSet;
import com.velrizo.epubreader.gesture.BookState;
import com.velrizo.epubreader.gesture.SelectAction;
import com.velrizo.epubreader.library.ReadProgress;
import com.velrizo.epubreader.plugin.tts.SpeakActivity;
import com.velrizo.mylibrary.core.filesystem.MediaSource;
import com.velrizo.mylibrary.core.view.PageIndex;
import com.velrizo.mylibrary.text.hyphenation.Hyphenator;
import com.velrizo.mylibrary.text.view.AudioContent;
import com.velrizo.mylibrary.text.view.BaseTextView;
import com.velrizo.mylibrary.text.view.HyperlinkContent;
import com.velrizo.mylibrary.text.view.ImageContent;
import com.velrizo.mylibrary.text.view.RegionContent;
import com.velrizo.mylibrary.text.view.TextRegion;
import com.velrizo.mylibrary.text.view.VideoContent;
import com.velrizo.mylibrary.text.view.WordContent;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The qualifiers fix a 360 by 640 dp screen at hdpi, which sets the widget size and page layout
 * that the region scans and page counts depend on; one test overrides them with a smaller screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class MediaTest {
	/**
	 * Each test gets a fresh directory for the sample books and clip files, and JUnit removes it
	 * afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * The written sample.epub; its path is used to build the expected image URIs and video extras,
	 * and to reopen the book.
	 */
	private File book;

	/** A new reader process on the sample EPUB; the device's players know every file as one minute long. */
	@Before
	public void openSample() throws Exception {
		// SampleBooks writes all sample files here, and the test then picks sample.epub from among
		// them.
		File dir = folder.newFolder();
		SampleBooks.writeAll(dir);
		book = new File(dir, "sample.epub");
		// Every data source reports a duration of 60000 ms and no preparation delay, so the
		// time-left labels can be worked out from looper time alone.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Each new player's shadow gets a 320 by 240 video size through reflection; the video test
		// checks that the surface takes this 320 width.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			ReflectionHelpers.setField(shadow, "videoWidth", 320);
			ReflectionHelpers.setField(shadow, "videoHeight", 240);
		});
		// The media hooks are installed before the book opens, so any player the reader creates
		// afterwards already has them.
		open(book);
	}

	@After
	public void restoreOptions() {
		// Delegates to ReadingTest's after-test step, so options set here, such as the font size,
		// go through the same restoring.
		new ReadingTest().restoreOptions();
	}

	/** The top left point of the n-th region of that kind on the shown page. */
	private static int[] place(Class<? extends RegionContent> kind, int n) {
		// Distinct contents are kept in the order they are first hit, so one region covering many
		// sample points counts only once.
		ArrayList<RegionContent> seen = new ArrayList<RegionContent>();
		// Rows are scanned top to bottom and columns left to right in 2 px steps, so the order of
		// regions is the order of the first row and column where each is hit.
		for (int y = 0; y < widget.getHeight(); y += 2) {
			for (int x = 0; x < widget.getWidth(); x += 2) {
				// A radius of 0 with ANY_FILTER returns only a region that lies under this exact
				// point, of any kind.
				TextRegion region = state.getTextView().findRegion(x, y, 0, TextRegion.ANY_FILTER);
				if (region != null && kind.isInstance(region.getContent()) && !seen.contains(region.getContent())) {
					seen.add(region.getContent());
					// The index n is zero-based: with n = 1, the point returned belongs to the
					// second distinct content found. The point is moved 2 px right and down so
					// that it falls inside the region rather than on the first sampled edge.
					if (seen.size() > n)
						return new int[] { x + 2, y + 2 };
				}
			}
		}
		// Reached when the page holds fewer than n + 1 regions of that kind.
		throw new AssertionError("no " + kind.getSimpleName() + " " + n);
	}

	/** A tap that lets no time pass (the players run on the looper's clock). */
	private static void tap(int[] at) {
		// Down and up are sent at once, so the gesture is a tap and not a long press.
		touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
		touch(MotionEvent.ACTION_UP, at[0], at[1]);
		// Idling without a duration runs the posted tasks but leaves the clock where it is.
		ShadowLooper.idleMainLooper();
	}

	private static void longPress(int[] at) {
		touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
		// The clock moves 10 ms past the long-press timeout while the finger is still down, so the
		// long-press callback fires before the up event.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 10, TimeUnit.MILLISECONDS);
		touch(MotionEvent.ACTION_UP, at[0], at[1]);
		ShadowLooper.idleMainLooper();
	}

	private static int icon(ImageView button) {
		// Buttons are compared by the resource id their drawable was made from, such as the
		// framework play and pause icons.
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void internalLinkJumpsToItsLabelsPageAndIsDrawnVisited() throws Exception {
		// A 60-point font with cleared caches pushes the link's target paragraph past the first
		// page, which is why the jump is asserted to land beyond page 1.
		BaseTextView.fontSizeOption.setValue("60");
		state.clearTextCaches();
		ActionSet colours = state.getActionSet();
		// The option holds the colour without alpha, so it is made opaque with 0xFF000000 before
		// being compared with index 4 of the drawn word's data.
		assertEquals(0xFF000000 | colours.hyperlinkTextOption.getValue().intValue(), (int) new Page(1).of("target")[4]);
		tap(place(HyperlinkContent.class, 0));
		// The label gives the paragraph index of the anchor, and the shown page's start and end
		// paragraphs must bracket it.
		int target = state.model.getLabel("OEBPS/chap2.xhtml#target");
		assertTrue(state.getTextView().getPagePosition().current > 1);
		assertTrue(state.getTextView().getStartPosition(PageIndex.current).paragraphIndex <= target);
		assertTrue(state.getTextView().getEndPosition(PageIndex.current).paragraphIndex >= target);
		// Once it has been followed, the same link is drawn in the visited colour.
		assertEquals(0xFF000000 | colours.visitedHyperlinkTextOption.getValue().intValue(), (int) new Page(1).of("target")[4]);
	}

	@Test
	public void externalLinkStartsViewIntent() {
		// The second hyperlink on the first page is the external one; tapping it starts a view
		// intent rather than moving within the book.
		tap(place(HyperlinkContent.class, 1));
		Intent started = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://example.com/", started.getDataString());
	}

	@Test
	public void audioPanelPlaysPausesSeeksAndShowsTimeLeft() throws Exception {
		tap(place(AudioContent.class, 0));
		AudioPlayerPopup popup = (AudioPlayerPopup) state.getPopupById("AudioPlayerPopup");
		assertEquals(View.VISIBLE, popup.popupWindow.getVisibility());
		// The audio entry is copied to a temporary file, and its bytes must match the sample
		// content.
		assertEquals("ID3 sample audio", new String(Files.readAllBytes(new File(state.audioTempPath).toPath()), "US-ASCII"));
		assertTrue(popup.player.isPlaying());
		assertEquals(android.R.drawable.ic_media_pause, icon(popup.playButton));
		// After 10 s of a 60 s clip, 50 s remain, which gives "-00:50".
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		TextView timeLeft = (TextView) popup.popupWindow.findViewById(R.id.time_left);
		assertEquals("-00:50", timeLeft.getText().toString());
		Launcher.save(reader, "audio-panel");
		// Each click toggles between playing and paused, and the icon shows the action the button
		// will do next.
		popup.playButton.performClick();
		assertFalse(popup.player.isPlaying());
		assertEquals(android.R.drawable.ic_media_play, icon(popup.playButton));
		popup.playButton.performClick();
		assertTrue(popup.player.isPlaying());
		SeekBar slider = (SeekBar) popup.popupWindow.findViewById(R.id.position_slider);
		// The slider is in percent of the duration: 90 seeks to 54000 ms, and one more second
		// makes it 55000 ms, so 5 s are left ("-00:05").
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 90, true);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("-00:05", timeLeft.getText().toString());
		// Six more seconds pass the 60 s end, so playback stops and the icon returns to play.
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertFalse(popup.player.isPlaying());
		assertEquals(android.R.drawable.ic_media_play, icon(popup.playButton));
	}

	@Test
	public void imageOpensViewerOnThatImageInTheProfilesBackground() throws Exception {
		// A long press on the second image opens the viewer.
		longPress(place(ImageContent.class, 1));
		Intent started = shadowOf(reader).getNextStartedActivity();
		assertEquals(ImageViewActivity.class.getName(), started.getComponent().getClassName());
		// The URI joins the book path and the image's entry path with a colon.
		assertEquals("imagefile://" + book.getPath() + ":OEBPS/images/pic2.png", started.getDataString());
		ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, started).setup().get();
		// The middle of the view shows the image's colour, while 5% down the view shows a white
		// margin around the fitted image; the mask drops alpha.
		assertEquals(0x28a03c, pixel(viewer, 0.5f) & 0xffffff);
		assertEquals(0xffffff, pixel(viewer, 0.05f) & 0xffffff);
		Launcher.save(viewer, "image-viewer-fit");
		viewer.findViewById(R.id.btn_zoom_in).performClick();
		Launcher.save(viewer, "image-viewer-zoomed");
	}

	/** The colour of the image view's point at the given height, in the middle. */
	private static int pixel(ImageViewActivity viewer, float height) {
		// Idling first lets layout finish, so the view has its final size before it is drawn.
		ShadowLooper.idleMainLooper();
		View image = viewer.findViewById(R.id.myImageView);
		Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
		image.draw(new Canvas(bitmap));
		// For example, a height of 0.5 reads the middle pixel of the middle row.
		return bitmap.getPixel(image.getWidth() / 2, (int) (image.getHeight() * height));
	}

	@Test
	public void wordWithTheDictionaryOptionShowsItsDictionaryTextAndNothingForAnUnknownWord() throws Exception {
		// With this option a long press on a word looks it up and shows the result in a toast.
		BookState.wordTappingActionOption.setValue(SelectAction.openDictionary);
		new File(StoragePaths.getAppDataPath()).mkdirs();
		// The dictionary line is tab-separated with the word first, and the test expects the third
		// field, lower-cased, as the toast text.
		Files.write(new File(StoragePaths.getAppDataPath(), "dictionary.txt").toPath(),
			"chapter\t1\tA main DIVISION of a book\t\n".getBytes("UTF-8"));
		longPress(place(WordContent.class, 0));
		assertEquals("a main division of a book", ShadowToast.getTextOfLatestToast());
		longPress(place(WordContent.class, 1));
		// The second word is not in the file, so the count stays at the one toast from the first
		// word.
		assertEquals("no toast for a word the dictionary lacks", 1, ShadowToast.shownToastCount());
	}

	@Test
	public void videoPanelPlaysOnItsSurfaceSeeksAndGoesFullScreen() throws Exception {
		tap(place(VideoContent.class, 0));
		VideoPlayerPopup popup = (VideoPlayerPopup) state.getPopupById("VideoPlayerPopup");
		assertEquals(View.VISIBLE, popup.popupWindow.getVisibility());
		// The video entry is copied to a temporary file before it plays.
		assertEquals("ftyp sample video", new String(Files.readAllBytes(new File(state.tempFilePath).toPath()), "US-ASCII"));
		assertTrue(popup.mediaPlayer.isPlaying());
		SurfaceView surface = (SurfaceView) popup.popupWindow.findViewById(R.id.video_surface);
		MediaPlayer first = popup.mediaPlayer;
		// Once the surface exists, the first player is released (END) and a new one plays on that
		// surface.
		surface(surface, true);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertTrue(popup.mediaPlayer.isPlaying());
		assertEquals(320, surface.getLayoutParams().width);
		SeekBar slider = (SeekBar) popup.popupWindow.findViewById(R.id.position_slider);
		// 50 percent of 60 s is 30000 ms, and one more second leaves 29 s, shown as "-00:29".
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 50, true);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("-00:29", ((TextView) popup.popupWindow.findViewById(R.id.time_left)).getText().toString());
		Launcher.save(reader, "video-panel");
		popup.popupWindow.findViewById(R.id.btn_fullscreen).performClick();
		Intent started = shadowOf(reader).getNextStartedActivity();
		assertEquals(VideoViewActivity.class.getName(), started.getComponent().getClassName());
		// The full-screen screen receives the entry as the book path, a colon and the clip's path
		// inside the book.
		assertEquals(book.getPath() + ":OEBPS/media/clip.mp4", started.getStringExtra("internalVideoFile"));
		ActivityController<VideoViewActivity> full = Robolectric.buildActivity(VideoViewActivity.class, started).setup();
		SurfaceView fullSurface = (SurfaceView) full.get().findViewById(R.id.video_surface);
		surface(fullSurface, true);
		MediaPlayer shown = full.get().player;
		// to the background and back
		surface(fullSurface, false);
		surface(fullSurface, true);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(shown).getState());
		assertTrue(full.get().player.isPlaying());
		Launcher.save(full.get(), "video-full");
		final View controls = full.get().findViewById(R.id.video_controler);
		// The controls hide by themselves after a while, and a tap on the surface shows them
		// again.
		StandIn.waitFor(() -> controls.getVisibility() == View.GONE);
		fullSurface.performClick();
		assertEquals(View.VISIBLE, controls.getVisibility());
		// Destroying the activity lets it release its player before the next test.
		full.destroy();
	}

	/** Tells the view's surface callbacks that its surface was made, or else destroyed. */
	private static void surface(SurfaceView view, boolean made) {
		// Every callback registered on the fake holder is told, just as a real surface would tell
		// them.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			if (made)
				callback.surfaceCreated(view.getHolder());
			else
				callback.surfaceDestroyed(view.getHolder());
		}
		// Idling runs the work those callbacks posted, such as starting a player.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void videoScreenPlaysAFilePathAndLetsGoOfAPlayerThatCannotOpenItsFile() throws Exception {
		// Both files are empty, and the exception makes setting the bad file as a data source
		// throw IOException.
		String clip = folder.newFile("clip.mp4").getPath(), bad = folder.newFile("bad.mp4").getPath();
		ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("unplayable"));
		for (String path : new String[] { clip, bad }) {
			ActivityController<VideoViewActivity> full = Robolectric.buildActivity(VideoViewActivity.class,
				new Intent().setData(Uri.parse(path))).setup();
			surface((SurfaceView) full.get().findViewById(R.id.video_surface), true);
			// the bad file's play button starts nothing, so its icon stays
			if (path == bad)
				full.get().playButton.performClick();
			else
				assertEquals(DataSource.toDataSource(clip), shadowOf(full.get().player).getDataSource());
			// The playable clip shows pause because it is playing, while the bad file keeps the
			// play icon.
			assertEquals(path == clip ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, icon(full.get().playButton));
			full.destroy();
		}
	}

	@Test
	public void comicViewPagesZoomsAndKeepsItsImageIndex() throws Exception {
		tap(new int[] { widget.getWidth() / 2, widget.getHeight() * 3 / 4 });
		reader.findViewById(R.id.btn_comic_view).performClick();
		Intent comic = shadowOf(reader).getNextStartedActivity();
		// The comic intent has no data, so the viewer pages through the book's images instead of
		// showing a single URI.
		assertEquals(null, comic.getData());
		ActivityController<ImageViewActivity> comicView = Robolectric.buildActivity(ImageViewActivity.class, comic).setup();
		ImageViewActivity viewer = comicView.get();
		TextView rate = (TextView) viewer.findViewById(R.id.tv_zoomrate);
		int red = 0xc83c28, green = 0x28a03c;
		// The first image is red in the middle and the second is green; page down and page up move
		// between them.
		assertEquals(red, pixel(viewer, 0.5f) & 0xffffff);
		viewer.findViewById(R.id.btn_pagedown).performClick();
		assertEquals(green, pixel(viewer, 0.5f) & 0xffffff);
		viewer.findViewById(R.id.btn_pageup).performClick();
		assertEquals(red, pixel(viewer, 0.5f) & 0xffffff);
		View image = viewer.findViewById(R.id.myImageView);
		// A tap on the right quarter of the image goes to the next image, and a tap on the left
		// quarter goes to the previous one.
		tapImage(image, image.getWidth() * 3 / 4);
		assertEquals(green, pixel(viewer, 0.5f) & 0xffffff);
		tapImage(image, image.getWidth() / 4);
		assertEquals(red, pixel(viewer, 0.5f) & 0xffffff);
		// This leaves the viewer on the second image (index 1), which is checked after the book is
		// reopened.
		tapImage(image, image.getWidth() * 3 / 4);
		viewer.findViewById(R.id.btn_ori_size).performClick();
		assertEquals("100%", rate.getText().toString());
		viewer.findViewById(R.id.btn_zoom_in).performClick();
		// Zoom moves in steps of 10 points: 100 becomes 110, and two steps out give 90.
		assertEquals("110%", rate.getText().toString());
		viewer.findViewById(R.id.btn_zoom_out).performClick();
		viewer.findViewById(R.id.btn_zoom_out).performClick();
		assertEquals("90%", rate.getText().toString());
		viewer.findViewById(R.id.btn_best_fit).performClick();
		// Best fit scales the image to the view width, with the image taken as 60 px wide, so the
		// rate is 100 times the view width divided by 60.
		assertEquals(100 * image.getWidth() / 60 + "%", rate.getText().toString());
		// The full pause, stop and destroy sequence has to run so that the viewer writes the image
		// index into the book's record.
		comicView.pause().stop().destroy();

		// the index is in the book's record: the book opened again starts its comic view there
		state.openBook(MediaSource.fromPath(book.getPath()));
		assertEquals(1, state.model.book.getImageIndex());
		viewer = Robolectric.buildActivity(ImageViewActivity.class, comic).setup().get();
		assertEquals(green, pixel(viewer, 0.5f) & 0xffffff);
	}

	private static void tapImage(View image, int x) {
		// Down and up at the same time at y = 100 make a quick tap at the given x.
		long now = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 100, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 100, 0));
	}

	@Test
	public void speakButtonReadsThePageAndItsResultRelaysTheText() throws Exception {
		tap(new int[] { widget.getWidth() / 2, widget.getHeight() * 3 / 4 });
		reader.findViewById(R.id.tts_button).performClick();
		ShadowActivity.IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
		// The speech screen is started for a result with request code 1.
		assertEquals(1, started.requestCode);
		SpeakActivity speak = Robolectric.buildActivity(SpeakActivity.class, started.intent).setup().get();
		TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// A successful init makes the activity speak; the spoken text starts with the chapter
		// title and its first line, and it includes the target paragraph.
		shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		String spoken = shadowOf(engine).getLastSpokenText();
		assertTrue(spoken, spoken.startsWith("Chapter One\nThe first chapter begins here.\n"));
		assertTrue(spoken, spoken.contains("This is the target paragraph."));
		ShadowLooper.idleMainLooper();
		// After speaking, the speech activity finishes itself.
		assertTrue(speak.isFinishing());

		// The font is changed before the result arrives, so the two-page count shows that the
		// reader laid the book out again on receiving the result.
		BaseTextView.fontSizeOption.setValue("60");
		shadowOf(reader).receiveResult(started.intent, Activity.RESULT_OK, null);
		draw();
		assertEquals(2, state.getTextView().getPageCount());
	}

	/** A plugin that answers the reader's REGISTER broadcast with one action per Uri. */
	private static BroadcastReceiver plugin(final String... uris) {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The plugin answers through the ordered broadcast's result extras, under the key
				// "actions", with one ActionInfo per URI.
				Bundle extras = getResultExtras(true);
				ArrayList<PluginApi.ActionInfo> actions = new ArrayList<PluginApi.ActionInfo>();
				for (String uri : uris)
					actions.add(new PluginApi.ActionInfo(Uri.parse(uri)));
				extras.putParcelableArrayList("actions", actions);
			}
		};
		// The receiver is returned so that a test can unregister it and register a different
		// plugin.
		RuntimeEnvironment.getApplication().registerReceiver(receiver, new IntentFilter("android.epubreader.action.plugin.REGISTER"));
		return receiver;
	}

	@Test
	public void pluginActionsStartTheirRunIntentAndReRegistrationReplacesThem() {
		BroadcastReceiver two = plugin("plugin://one", "plugin://two");
		// Pausing, stopping, restarting and resuming makes the reader send REGISTER again, and
		// idling delivers the broadcast and its answer.
		controller.pause().stop().restart().resume();
		ShadowLooper.idleMainLooper();
		// Plugin actions are named "___" followed by their zero-based index, so "___1" is the
		// second URI.
		state.runAction("___1");
		Intent run = shadowOf(reader).getNextStartedActivity();
		assertEquals("android.epubreader.action.plugin.RUN", run.getAction());
		assertEquals("plugin://two", run.getDataString());
		RuntimeEnvironment.getApplication().unregisterReceiver(two);
		plugin("plugin://three");
		controller.pause().stop().restart().resume();
		ShadowLooper.idleMainLooper();
		// After re-registration only the new plugin's single action exists, so index 1 is disabled
		// and index 0 runs the new URI.
		assertFalse(state.isActionEnabled("___1"));
		state.runAction("___0");
		assertEquals("plugin://three", shadowOf(reader).getNextStartedActivity().getDataString());
	}

	@Test
	public void actionsSetAsTapZonesOnTheSettingsScreenRunFromATap() {
		plugin("plugin://zone");
		controller.pause().stop().restart().resume();
		ShadowLooper.idleMainLooper();
		PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		// The preference is found by its visible title.
		Preference zones = PreferencesTest.find(settings.getPreferenceScreen(), "Tap zones, horizontal turning (nine actions, column by column)");
		// Column by column, the left column is previousPage, previousPage and bookInfo, the middle
		// column is menu three times, and the right column is nextPage, nextPage and ___0. This
		// puts bookInfo at bottom left and the plugin at bottom right.
		assertTrue(zones.getOnPreferenceChangeListener().onPreferenceChange(zones,
				"previousPage,previousPage,bookInfo,menu,menu,menu,nextPage,nextPage,___0"));
		// A tap 10 px from the bottom-left corner runs bookInfo, and the one at bottom right runs
		// the plugin.
		tap(new int[] { 10, widget.getHeight() - 10 });
		assertEquals(MyBookInfoActivity.class.getName(), shadowOf(reader).getNextStartedActivityForResult().intent.getComponent().getClassName());
		tap(new int[] { widget.getWidth() - 10, widget.getHeight() - 10 });
		Intent run = shadowOf(reader).getNextStartedActivity();
		assertEquals("android.epubreader.action.plugin.RUN", run.getAction());
		assertEquals("plugin://zone", run.getDataString());
	}

	@Test
	public void bookInfoShowsTheOpenBookAndItsReturnReloadsTheRecord() throws Exception {
		// the cover a catalog download leaves in the book's cache
		File cover = new File(ReaderFileUtils.getCacheFilePath(book.getPath(), 1));
		// A 60 by 90 blue PNG is placed at cache index 1 for the book, where the info page is
		// expected to find the cover.
		cover.getParentFile().mkdirs();
		Files.write(cover.toPath(), SampleBooks.png(60, 90, Color.BLUE));
		state.model.book.addAuthor("Idris Vane");
		state.runAction("bookInfo");
		ShadowActivity.IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		Activity info = Robolectric.buildActivity(MyBookInfoActivity.class, started.intent).setup().get();
		// The info screen builds its page as HTML loaded into a WebView, and the test reads the
		// last HTML it loaded.
		String page = shadowOf((WebView) info.findViewById(R.id.bookInfoContent)).getLastLoadDataWithBaseURL().data;
		// The page must show the title, the authors joined by a comma, the genre, and the cover as
		// a file URI.
		assertTrue(page, page.contains("<h2>Sample Book</h2>") && page.contains("<h3>Jane Writer, Idris Vane</h3>") && page.contains("Fiction")
			&& page.contains("src=\"file://" + cover.getPath() + "\""));
		Launcher.save(info, "book-info");

		// The saved record is edited on disk, as the info screen might do, before the result comes
		// back.
		ReadProgress record = ReadProgress.fromFile(MediaSource.fromPath(book.getPath()));
		record.setTitle("Edited Title");
		record.setLanguage("de");
		record.save();
		BaseTextView.fontSizeOption.setValue("60");
		// A RESULT_OK reply reloads the record: the new title reaches the model, the language
		// reaches the hyphenator, and the 60-point font gives two pages once drawn.
		shadowOf(reader).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertEquals("Edited Title", state.model.book.getTitle());
		assertEquals("de", ReflectionHelpers.getField(Hyphenator.getInstance(), "language"));
		draw();
		assertEquals(2, state.getTextView().getPageCount());
	}

	@Test
	public void imagefileUriOfAnUnknownImageGivesTheFirstAndOneWithoutItsPartClosesTheViewer() throws Exception {
		Intent intent = new Intent(reader, ImageViewActivity.class);
		intent.setData(Uri.parse("imagefile://" + book.getPath() + ":OEBPS/images/none.png"));
		// An entry the book does not contain falls back to the first image, which is red in the
		// middle.
		assertEquals(0xc83c28, pixel(Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get(), 0.5f) & 0xffffff);
		intent.setData(Uri.parse("imagefile://" + book.getPath()));
		// A URI with only the book path and no entry closes the viewer at once.
		assertTrue(Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get().isFinishing());
	}

	@Test
	@Config(qualifiers = "w120dp-h200dp-mdpi")
	public void zoomStaysWithinItsBoundsFitFillsTheWidthAndPanStopsAtTheEdge() throws Exception {
		// The intent carries only a background colour and no data.
		ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class,
			new Intent(reader, ImageViewActivity.class).putExtra("bgColor", 0x0000ff)).setup().get();
		TextView rate = (TextView) viewer.findViewById(R.id.tv_zoomrate);
		View image = viewer.findViewById(R.id.myImageView);
		// The starting zoom is the fit rate: 100 times the view width divided by 80.
		assertEquals(100 * image.getWidth() / 80 + "%", rate.getText().toString());
		// Thirty clicks are more than enough to reach each bound, so the rate stops at 50% going
		// out and at 300% going in.
		for (int i = 0; i < 30; i++)
			viewer.findViewById(R.id.btn_zoom_out).performClick();
		assertEquals("50%", rate.getText().toString());
		for (int i = 0; i < 30; i++)
			viewer.findViewById(R.id.btn_zoom_in).performClick();
		assertEquals("300%", rate.getText().toString());
		int red = 0xc83c28;
		assertEquals(red, pixelAt(image, 1) & 0xffffff);
		drag(image, 100);
		assertEquals(0xffffff, pixelAt(image, 1) & 0xffffff);
		// A second drag to the right changes nothing, because panning stops at the edge.
		drag(image, 100);
		assertEquals(0xffffff, pixelAt(image, 1) & 0xffffff);
		drag(image, -10);
		// No extra distance builds up past the edge, so a 10 px drag back moves the image right
		// away.
		assertEquals("a drag back from the edge moves it at once", red, pixelAt(image, 1) & 0xffffff);
		drag(image, -300);
		assertEquals(red, pixelAt(image, 1) & 0xffffff);
		assertEquals(0xffffff, pixelAt(image, image.getWidth() - 2) & 0xffffff);
		// an image that fits the width is shrunk again to the view height
		image.layout(0, 0, 480, 800);
		Bitmap fit = ((myImageView) image).fitBitmap(Bitmap.createBitmap(400, 700, Bitmap.Config.ARGB_8888));
		assertEquals("457x800", fit.getWidth() + "x" + fit.getHeight());
	}

	private static int pixelAt(View image, int x) {
		Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
		image.draw(new Canvas(bitmap));
		// Reads column x of the middle row.
		return bitmap.getPixel(x, image.getHeight() / 2);
	}

	private static void drag(View image, int dx) {
		long now = SystemClock.uptimeMillis();
		// A drag from x = 60 to 60 + dx at y = 100 with one timestamp, so it counts as a pan and
		// not as a fling or long press.
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 60, 100, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60 + dx, 100, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 60 + dx, 100, 0));
	}

	@Test
	public void durationsAreMinutesAndSecondsWithHoursOnlyWhenThereAreAny() {
		// 65000 ms is 1 min 5 s, and 3725000 ms is 1 h 2 min 5 s. 90061000 ms is 25 h 1 min 1 s,
		// yet "01:01:01" is expected, so the hour field is shown modulo 24.
		long[] durations = { 0, 65000, 3725000, 90061000 };
		String[] texts = { "00:00", "01:05", "01:02:05", "01:01:01" };
		for (int i = 0; i < durations.length; i++) {
			assertEquals(texts[i], AudioPlayerPopup.formatDuration(durations[i]));
			// Both formatters have to give the same text for every duration.
			assertEquals(texts[i], ReaderFileUtils.formatDuration(durations[i]));
		}
	}
}
