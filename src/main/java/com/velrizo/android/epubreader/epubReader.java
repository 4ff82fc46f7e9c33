/*
 * The main reading activity. createApplication builds a BookState from the book path in the
 * launching intent. onCreate creates each reader panel once and registers the string-keyed
 * actions. onStart attaches the panels to the root layout and asks plugins for their actions by
 * ordered broadcast. onResume and onStop activate and deactivate the panels. The show methods look
 * panels up by string id in the ServiceLocator singleton, so each id must match the one used in
 * onCreate. The menu key toggles the reading-head popup in place of an options menu.
 */
package com.velrizo.android.epubreader;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.velrizo.android.epubreader.library.KillerCallback;
import com.velrizo.android.epubreader.library.LibraryDatabaseHelper;
import com.velrizo.android.util.UIUtil;
import com.velrizo.epubreader.R;
import com.velrizo.epubreader.model.Author;
import com.velrizo.epubreader.model.CatalogStore;
import com.velrizo.epubreader.gesture.BookState;
import com.velrizo.mylibrary.core.application.ServiceLocator;
import com.velrizo.mylibrary.core.filesystem.MediaSource;
import com.velrizo.mylibrary.ui.android.library.MyAndroidApplication;
import com.velrizo.mylibrary.ui.android.library.ZLAndroidActivity;

import java.util.LinkedList;
import java.util.List;

public final class epubReader extends ZLAndroidActivity {

	/**
	 * Plugin actions for this activity. onStart removes their ids "___0", "___1" and so on, and
	 * clears the list under its lock, before asking plugins again.
	 */
	final List pluginActions = new LinkedList();
	/**
	 * The fullscreen flag value applied in onCreate; onStart compares the current option against
	 * it.
	 */
	private int fullscreenFlags;

	private final BroadcastReceiver pluginReceiver = new PluginActionsReceiver(this);

	protected BookState createBookView(MediaSource mediaSource) {
		if ( CatalogStore.getInstance() == null ) {
			new LibraryDatabaseHelper(this, "READER");
		}
		// A null mediaSource gives a BookState with a null path.
		return new BookState((mediaSource != null) ? mediaSource.getPath() : null);
	}

	@Override
	protected MediaSource getBookFromIntent(Intent intent) {
		// The path comes from the BookPath extra first, then from the path of the intent's data
		// URI; with neither, no source is returned.
		String bookPath = intent.getStringExtra("BookPath");
		if (bookPath == null) {
			final Uri data = intent.getData();
			if (data != null) {
				bookPath = data.getPath();
			}
		}
		return (bookPath != null) ? MediaSource.fromPath(bookPath) : null;
	}

	public void showSelectionPopup() {
		final BookState state = (BookState) ServiceLocator.getInstance();
		final com.velrizo.mylibrary.text.view.BaseTextView selection = state.getTextView();
		final SelectionPopup popup =
			(SelectionPopup)state.getPopupById("SelectionPopup");
		// The popup is positioned from the vertical bounds of the selection before it is shown.
		popup.positionPopup(selection.getSelectionStartY(), selection.getSelectionEndY());
		state.showPopup("SelectionPopup");
	}

	public void showVideoPlayer(com.velrizo.mylibrary.model.media.MediaEntry media) {
		final ServiceLocator state = ServiceLocator.getInstance();
		final VideoPlayerPopup popup = (VideoPlayerPopup) state.getPopupById("VideoPlayerPopup");
        popup.playVideo(media);
	}

    public void playAudio(String url) {
    	final ServiceLocator state = ServiceLocator.getInstance();
    	final AudioPlayerPopup popup =
    		(AudioPlayerPopup) state.getPopupById("AudioPlayerPopup");
    	popup.loadAudio(url);
	}

	@Override
	protected ServiceLocator createApplication(MediaSource mediaSource) {
		return createBookView(mediaSource);
	}

	public void hideSelectionPopup() {
		final BookState state = (BookState)ServiceLocator.getInstance();
		final com.velrizo.mylibrary.core.application.Popup activePopup = state.getActivePopup();
		// Hides the active popup only when it is the selection popup.
		if (activePopup != null && activePopup.getPopupName() == "SelectionPopup") {
			ServiceLocator.getInstance().hideActivePopup();
		}
	}

	public void showNavigationPopup() {
		final ServiceLocator state = ServiceLocator.getInstance();
		final NavigationPopup popup = (NavigationPopup) state.getPopupById("NavigationPopup");
		popup.show();
	}

	public void showTextsizePopup() {
		final ServiceLocator state = ServiceLocator.getInstance();
		final TextSizePopup popup = (TextSizePopup)state.getPopupById("TextsizePopup");
		popup.show();
	}

	public void showBrightnessPopup() {
		final ServiceLocator state = ServiceLocator.getInstance();
		final BrightnessPopup popup =
			(BrightnessPopup)state.getPopupById("BrightnessPopup");
		popup.show();
	}

	public void showThemesPopup() {
		final ServiceLocator state = ServiceLocator.getInstance();
		final ThemesPopup popup = (ThemesPopup)state.getPopupById("ThemesPopup");
		popup.show();
	}

	public void toggleReadingHead() {
		final BookState state = (BookState) ServiceLocator.getInstance();
		final com.velrizo.mylibrary.core.application.Popup oldPopup = state.getActivePopup();
		// When the reading head, or one of the size, navigation or brightness panels, is open, the
		// menu key closes it; otherwise the key opens the reading head.
		if (oldPopup != null &&
			(oldPopup.getPopupName() == "ReadingHeadPopup" ||
			 oldPopup.getPopupName() == "TextsizePopup" ||
			 oldPopup.getPopupName() == "NavigationPopup" ||
			 oldPopup.getPopupName() == "BrightnessPopup")) {

			final MyAndroidApplication androidApp = (MyAndroidApplication)getApplication();
			// The status bar is forced visible only while the reading head is up, and only when
			// the status bar is hidden but set to appear with the menu.
			if (!androidApp.showStatusBarOption.getValue() &&
					androidApp.showStatusBarWithMenuOption.getValue()) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				}

			ServiceLocator.getInstance().hideActivePopup();
		} else {

			final MyAndroidApplication androidApp = (MyAndroidApplication)getApplication();
			if (!androidApp.showStatusBarOption.getValue() &&
					androidApp.showStatusBarWithMenuOption.getValue()) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			}

			// Any exception while refreshing the titles is dropped, so the popup still opens.
			try {
				updateReadingHead();
			} catch (Exception e) {
			}
			final ReadingHeadPopup popup = (ReadingHeadPopup)
							ServiceLocator.getInstance().getPopupById("ReadingHeadPopup");
			popup.show();
			state.showPopup("ReadingHeadPopup");
		}
	}

	public void updateReadingHead() {
	    final BookState state = (BookState) ServiceLocator.getInstance();
	    // A book with no authors shows an empty author line.
	    if (state != null && state.model != null && state.model.book != null) {
	        final ReadingHeadPopup headPopup =
	            (ReadingHeadPopup)state.getPopupById("ReadingHeadPopup");
	        headPopup.setTitles(
	            state.model.book.getTitle(),
	            state.model.book.getAuthors().isEmpty() ? "" : ((Author) state.model.book.getAuthors().get(0)).name
	        );
	    }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		final BookState bookState = (BookState) ServiceLocator.getInstance();
		switch (requestCode) {
			// Request 1 reloads the book's info and the hyphenation rules for its language, then
			// clears the text caches and resets and repaints the view.
			case 1:
				// reload the book info and redraw the view
				if (bookState.model != null && bookState.model.book != null) {
					bookState.model.book.reloadInfo();
					com.velrizo.mylibrary.text.hyphenation.Hyphenator.getInstance().load(bookState.model.book.getLanguage());
				}
				bookState.clearTextCaches();
				bookState.getViewWidget().reset();
				bookState.getViewWidget().repaint();
				break;
			case 2:
				// CancelAdapter returns the row index plus one, so subtracting one gives back the
				// chosen index.
				bookState.runCancelAction(resultCode - 1);
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final MyAndroidApplication androidApp = (MyAndroidApplication) getApplication();
		// 0 when the status bar is to be shown, otherwise FLAG_FULLSCREEN. Passing FLAG_FULLSCREEN
		// as the mask changes only that bit.
		fullscreenFlags = (androidApp.showStatusBarOption.getValue() ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, fullscreenFlags);
		final BookState bs = (BookState)ServiceLocator.getInstance();
		// panels initialization
		if (bs.getPopupById("TextSearchPopup") == null) {
			// Each panel is created only if its id is not yet registered, so a recreated activity
			// reuses the panels held by BookState. Note the id "TextsizePopup"; lookups are by
			// exact string.
			new TextSearchPopup(bs);
		}
		if (bs.getPopupById("NavigationPopup") == null) {
			new NavigationPopup(bs);
		}
		if (bs.getPopupById("AudioPlayerPopup") == null) {
			new AudioPlayerPopup(bs);
		}
		if (bs.getPopupById("VideoPlayerPopup") == null) {
			new VideoPlayerPopup(bs);
		}
		if (bs.getPopupById("TextsizePopup") == null) {
			new TextSizePopup(bs);
		}
		if (bs.getPopupById("ThemesPopup") == null) {
			new ThemesPopup(bs);
		}
		if (bs.getPopupById("SelectionPopup") == null) {
			new SelectionPopup(bs);
		}
		if (bs.getPopupById("ReadingHeadPopup") == null) {
			new ReadingHeadPopup(bs);
		}
		if (bs.getPopupById("BrightnessPopup") == null) {
			new BrightnessPopup(bs);
		}
		// actions registration
		bs.addAction("library", new ShowLibraryAction(this, bs));
		// These keys are the ids that tracker.runAction and PanelButton keys refer to.
		bs.addAction("preferences", new ShowPreferencesAction(this, bs));
		bs.addAction("bookInfo", new ShowBookInfoAction(this, bs));
		bs.addAction("toc", new ShowTocAction(this, bs));
		bs.addAction("bookmarks", new ShowBookmarksAction(this, bs));
		bs.addAction("menu", new ShowMenuAction(this, bs));
		bs.addAction("navigate", new ShowNavigationAction(this, bs));
		bs.addAction("textSize", new ShowTextSizeAction(this, bs));
		bs.addAction("brightness", new ShowBrightnessAction(this, bs));
		bs.addAction("themes", new ShowThemesAction(this, bs));
		bs.addAction("search", new SearchAction(this, bs));
		bs.addAction("selectionShowPanel", new SelectionShowPanelAction(this, bs));
		bs.addAction("selectionHidePanel", new DelegateAction(this, bs));
		bs.addAction("selectionCopyToClipboard", new CopyTextAction(this, bs));
		bs.addAction("selectionShare", new ShareQuoteAction(this, bs));
		bs.addAction("selectionTranslate", new SelectionTranslateAction(this, bs));
		bs.addAction("selectionBookmark", new BookmarkAction(this, bs));
		bs.addAction("processHyperlink", new ProcessHyperlinkAction(this, bs));
		bs.addAction("cancelMenu", new CancelMenuAction(this, bs));
		bs.addAction("selectionClear", new SelectionClearAction(this, bs));
		bs.addAction("rotate", new RotateAction(this, bs));

		// store the display size
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();
        // The display size at creation is stored in BookState.
        bs.screenWidth.setValue(width);
        bs.screenHeight.setValue(height);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
        // Returning true lets the menu be shown.
        return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Killing the process after destroy ensures no static state, such as the ServiceLocator
		// instance, survives into the next launch.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Intents relaunched from recent history are checked first, so an old search intent is
		// passed on rather than run again.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
			super.onNewIntent(intent);
		} else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			final String pattern = intent.getStringExtra(SearchManager.QUERY);
			final Runnable runnable = new TextSearchRunnable(this, pattern);
			// The search runs inside UIUtil.runWithMessage under the "search" key.
			UIUtil.runWithMessage("search", runnable, this);
		} else {
			super.onNewIntent(intent);
		}
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The menu key toggles the reading head rather than opening a menu.
    	toggleReadingHead();
        super.onPrepareOptionsMenu(menu);
        // false leaves the empty menu unprepared, so the next press of the key comes here again
        return false;
    }

	@Override
	public void onResume() {
		super.onResume();
		// Any failure while updating the titles or sending the broadcast is dropped, so resume
		// continues.
		try {
		    updateReadingHead();
			sendBroadcast(new Intent(getApplicationContext(), KillerCallback.class));
		} catch (Throwable e) {
		}
		// Panels stay active from here until onStop deactivates them.
		ReaderPanel.activate(ServiceLocator.getInstance());
		// the settings screen may have changed colours, margins or the footer
		ServiceLocator.getInstance().getViewWidget().reset();
	}

	@Override
	public boolean onSearchRequested() {
		final BookState bookState = (BookState)ServiceLocator.getInstance();
		final com.velrizo.mylibrary.core.application.Popup oldPopup = bookState.getActivePopup();
		// The popup that was open before the search is hidden and handed to the cancel listener
		// together with the manager.
		bookState.hideActivePopup();

		final SearchManager manager = (SearchManager)getSystemService(SEARCH_SERVICE);
		manager.setOnCancelListener(
			new SearchCancelListener(this, oldPopup, bookState, manager)
		);
		// Prefills the last search pattern with its text selected, as an in-app search rather than
		// a global one.
		startSearch(bookState.textSearchPatternOption.getValue(), true, null, false);
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		final MyAndroidApplication androidApp = (MyAndroidApplication) getApplication();
		// restart the activity when the fullscreen setting has changed
		final int now = androidApp.showStatusBarOption.getValue() ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
		if (now != fullscreenFlags) {
			// The new instance applies the flag in its onCreate, while this instance still runs
			// the rest of onStart.
			finish();
			startActivity(new Intent(this, getClass()));
		}
		final BookState bs = (BookState)ServiceLocator.getInstance();
		final RelativeLayout layout = (RelativeLayout)findViewById(R.id.root_view);
		((ReaderPanel)bs.getPopupById("TextSearchPopup")).attach(this, layout, PanelAnchor.Bottom);
		((ReaderPanel)bs.getPopupById("NavigationPopup")).attach(this, layout, PanelAnchor.Bottom);
		((ReaderPanel)bs.getPopupById("AudioPlayerPopup")).attach(this, layout, PanelAnchor.Bottom);
		((ReaderPanel)bs.getPopupById("VideoPlayerPopup")).attach(this, layout, PanelAnchor.Floating);
		((ReaderPanel)bs.getPopupById("TextsizePopup")).attach(this, layout, PanelAnchor.Bottom);
		((ReaderPanel)bs.getPopupById("SelectionPopup")).attach(this, layout, PanelAnchor.Floating);
		((ReaderPanel)bs.getPopupById("ReadingHeadPopup")).attach(this, layout, PanelAnchor.Top);
		((ReaderPanel)bs.getPopupById("BrightnessPopup")).attach(this, layout, PanelAnchor.Bottom);
		((ReaderPanel)bs.getPopupById("ThemesPopup")).attach(this, layout, PanelAnchor.Bottom);

		synchronized (pluginActions) {
			for (int i = 0; i < pluginActions.size(); ++i) {
				// Removing the ids by their old indexes before clearing leaves no stale plugin
				// action registered.
				bs.removeAction("___" + i);
			}
			pluginActions.clear();
		}

        final Intent intent = new Intent("android.epubreader.action.plugin.REGISTER");
        // Ordered broadcast with pluginReceiver as the final receiver and an initial result of
        // RESULT_OK.
        sendOrderedBroadcast(intent, null, pluginReceiver, null, RESULT_OK, null, null);
	}

	@Override
	public void onStop() {
		// Panels are deactivated before the base class stops the activity.
		ReaderPanel.deactivate(ServiceLocator.getInstance());
		super.onStop();
	}

}
