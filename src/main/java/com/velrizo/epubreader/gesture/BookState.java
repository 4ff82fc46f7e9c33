/*
 * The constructor builds one GestureHandler and registers the named actions, then opens the given
 * book if any. openBook parses a file into a fresh ReaderContext and only then swaps it in, saving
 * the old book's position first, loading hyphenation, placing the view at the stored position and
 * adding the book to the recent list. storePosition, getReadingProgress and getChapterEntry do
 * nothing, return 0 or return null while no book is open; addBookmark needs an open book.
 */
package com.velrizo.epubreader.gesture;

import android.app.Activity;

import com.velrizo.epubreader.bookmark.Bookmark;
import com.velrizo.epubreader.formats.BookFormat;
import com.velrizo.epubreader.library.ReadProgress;
import com.velrizo.epubreader.model.CatalogStore;
import com.velrizo.epubreader.model.Library;
import com.velrizo.epubreader.model.ReaderContext;
import com.velrizo.epubreader.toc.TocEntry;
import com.velrizo.mylibrary.core.application.Popup;
import com.velrizo.mylibrary.core.application.ServiceLocator;
import com.velrizo.mylibrary.core.filesystem.MediaSource;
import com.velrizo.mylibrary.core.options.BooleanPreferenceKey;
import com.velrizo.mylibrary.core.options.IntPreferenceKey;
import com.velrizo.mylibrary.core.options.PreferenceKey;
import com.velrizo.mylibrary.core.view.PageIndex;
import com.velrizo.mylibrary.text.hyphenation.Hyphenator;
import com.velrizo.mylibrary.text.view.TextPosition;

import java.util.Iterator;

/**
 * The reader's state: the open book, its text view, the reader options and the registered
 * actions and panels. The options are static so that they can be read and edited without a
 * running reader.
 */
public final class BookState extends ServiceLocator {
	public static final IntPreferenceKey screenWidth = new IntPreferenceKey("Options", "ScreenWidth", 0);
	public static final IntPreferenceKey screenHeight = new IntPreferenceKey("Options", "ScreenHeight", 0);
	public static final PreferenceKey textSearchPatternOption = new PreferenceKey("TextSearch", "Pattern", "");
	/**
	 * Names passed to ActionSet.get; any name works, the default being the light profile.
	 */
	public static final PreferenceKey colorProfileOption = new PreferenceKey("Colors", "ColorProfile", "defaultLight");
	public static final PreferenceKey dayColorProfileOption = new PreferenceKey("Colors", "DayColorProfile", "defaultLight");
	public static final BooleanPreferenceKey enableDoubleTapOption = new BooleanPreferenceKey("Options", "EnableDoubleTap", false);
	public static final BooleanPreferenceKey brightnessAdjustmentOption = new BooleanPreferenceKey("Options", "AdjustBrightness", true);
	public static final BooleanPreferenceKey navigateWordsOption = new BooleanPreferenceKey("Options", "NavigateWords", false);
	public static final BooleanPreferenceKey showPageNumberOption = new BooleanPreferenceKey("Options", "ShowPageNumber", true);
	public static final IntPreferenceKey leftMarginOption = new IntPreferenceKey("Options", "LeftMargin", 12);
	public static final IntPreferenceKey rightMarginOption = new IntPreferenceKey("Options", "RightMargin", 12);
	public static final IntPreferenceKey topMarginOption = new IntPreferenceKey("Options", "TopMargin", 8);
	public static final IntPreferenceKey bottomMarginOption = new IntPreferenceKey("Options", "BottomMargin", 4);
	public static final IntPreferenceKey footerHeightOption = new IntPreferenceKey("Options", "FooterHeight", 20);
	public static final IntPreferenceKey scrollbarTypeOption = new IntPreferenceKey("Options", "ScrollbarType", 3);
	public static final PreferenceKey footerFontOption = new PreferenceKey("Options", "FooterFont", "sans-serif");
	public static final EnumOption wordTappingActionOption = new EnumOption("Options", "WordTappingAction", SelectAction.startSelecting);
	public static final EnumOption imageTappingActionOption = new EnumOption("Options", "ImageTappingAction", ImageAction.openImageView);
	public static final EnumOption audioTappingActionOption = new EnumOption("Options", "AudioTappingAction", AudioAction.openAudioView);
	public static final EnumOption videoTappingActionOption = new EnumOption("Options", "VideoTappingAction", VideoAction.openVideoView);

	/**
	 * The loaded book; null while no book is open.
	 */
	public ReaderContext model;
	public String audioTempPath = "";
	public String videoTempPath = "";
	public String tempFilePath = "";
	private boolean playing;
	/**
	 * Created once per reader and kept across books; openBook hands it each new text model.
	 */
	private final GestureHandler view;

	public BookState(String bookPath) {
		view = new GestureHandler(this);
		setCurrentView(view);
		addAction("previousPage", new PageTurnAction(this, false));
		addAction("nextPage", new PageTurnAction(this, true));
		// The night action is built with the dark profile name.
		addAction("night", new LinkOpenAction(this, "defaultDark"));
		addAction("findNext", new FindAction(this, 1));
		addAction("findPrevious", new FindAction(this, -1));
		addAction("clearFindResults", new FindAction(this, 0));
		// A null path starts the reader with no book, leaving model null.
		if (bookPath != null) {
			openBook(MediaSource.fromPath(bookPath));
		}
	}

	/**
	 * Opens the book in place of the current one, at its saved position; a file that cannot be
	 * read leaves the current book open.
	 */
	public void openBook(MediaSource file) {
		if (file == null) {
			return;
		}
		final ReadProgress book = ReadProgress.fromFile(file);
		final BookFormat format = BookFormat.forFile(file);
		if (book == null || format == null) {
			return;
		}
		final ReaderContext context = new ReaderContext(book);
		// The book is parsed into the new context here, before any state changes.
		if (!format.accepts(context)) {
			return;
		}
		// Must run before model is replaced, since it saves the position of the book still shown
		// by the view.
		storePosition();
		model = context;
		Hyphenator.getInstance().load(book.getLanguage());
		view.setModel(context.textModel);
		// Stored as paragraph, element and character index; with no stored position the view stays
		// where setModel left it.
		final int[] position = CatalogStore.getInstance().loadPosition(book.getId());
		if (position != null) {
			view.gotoPosition(new TextPosition(position[0], position[1], position[2]));
		}
		Library.getInstance().addToRecentList(book);
		view.repaintWidget();
	}

	public GestureHandler getTextView() {
		return view;
	}

	public ActionSet getActionSet() {
		return ActionSet.get(getColorProfileName());
	}

	public String getColorProfileName() {
		return colorProfileOption.getValue();
	}

	public void setColorProfileName(String name) {
		colorProfileOption.setValue(name);
	}

	/**
	 * Saves the page start and the percent read into the open book's record.
	 */
	public void storePosition() {
		if (model != null) {
			// Position of the first character on the current page.
			final TextPosition position = view.getStartPosition(PageIndex.current);
			final CatalogStore store = CatalogStore.getInstance();
			store.storePosition(model.book.getId(), position.paragraphIndex, position.elementIndex, position.charIndex);
			// Progress is saved as a whole percent from getReadingProgress.
			store.saveProgress(model.book.getId(), getReadingProgress());
		}
	}

	/**
	 * The text of the current page, a newline after each paragraph.
	 */
	public String getPageText() {
		final TextExtractor extractor = new TextExtractor(view);
		if (model != null) {
			extractor.traverse(view.getStartPosition(PageIndex.current), view.getEndPosition(PageIndex.current));
		}
		return extractor.getText();
	}

	/**
	 * An unsaved bookmark at the start of the current page, named by its first characters.
	 */
	public Bookmark addBookmark(int maxLength, boolean visible) {
		// Only newlines are replaced; for example page text "Call me\nIshmael." with maxLength 7
		// gives "Call me".
		String text = getPageText().trim().replace('\n', ' ');
		if (text.length() > maxLength) {
			text = text.substring(0, maxLength);
		}
		// Dereferences model, so it needs an open book; the caller still has to save the result.
		return new Bookmark(model.book, view.getTextModel().getId(), view.getStartPosition(PageIndex.current), text, visible);
	}

	public void gotoBookmark(Bookmark bookmark) {
		if (model == null || model.book.getId() != bookmark.getBookId()) {
			openBook(MediaSource.fromPath(bookmark.getBookPath()));
		}
		// Checked again because openBook can fail and leave another book or none open; the
		// position only moves inside the bookmark's own book.
		if (model != null && model.book.getId() == bookmark.getBookId()) {
			view.gotoPosition(bookmark.getPosition());
			view.repaintWidget();
		}
	}

	public void clearTextCaches() {
		view.clearCaches();
	}

	/**
	 * Percent of the book read, from the current page number.
	 */
	public int getReadingProgress() {
		// The zero-page check avoids dividing by zero.
		if (model == null || view.getPageCount() == 0) {
			return 0;
		}
		// Integer division rounds down: page 37 of 120 gives 3700 / 120 = 30.
		return 100 * view.getPageNumber(PageIndex.current) / view.getPageCount();
	}

	/**
	 * The last table-of-contents entry, in reading order, that starts on or before the page.
	 */
	public TocEntry getChapterEntry(PageIndex page) {
		if (model == null || model.tocTree == null) {
			return null;
		}
		return findEntry(model.tocTree, view.getStartPosition(page).paragraphIndex, null);
	}

	/**
	 * Walks the tree depth first, parents before children; each entry whose reference lies in 0 to
	 * paragraph replaces the earlier find, so the last such entry in tree order wins and entries
	 * with a negative reference are skipped. For example, with entries at paragraphs 0, 40 and 90
	 * and a page starting at 55, the entry at 40 is returned.
	 */
	private static TocEntry findEntry(TocEntry node, int paragraph, TocEntry found) {
		for (Iterator iterator = node.getChildren().iterator(); iterator.hasNext();) {
			final TocEntry entry = (TocEntry) iterator.next();
			if (entry.getReference() >= 0 && entry.getReference() <= paragraph) {
				found = entry;
			}
			found = findEntry(entry, paragraph, found);
		}
		return found;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	public void pause() {
		playing = false;
	}

	/**
	 * The Back menu: its entries are action ids, except "close", which ends the reader.
	 */
	public String[] getCancelActions() {
		return new String[] { "library", "close" };
	}

	public void runCancelAction(int index) {
		final String[] actions = getCancelActions();
		// Indexes outside the menu are ignored.
		if (index < 0 || index >= actions.length) {
			return;
		}
		// Ends the activity that owns the view widget; index 0 instead runs the library action.
		if ("close".equals(actions[index])) {
			((Activity) getViewWidget().getContext()).finish();
		} else {
			runAction(actions[index]);
		}
	}

	public boolean canTogglePanel() {
		return getPopupById("ReadingHeadPopup") != null;
	}

	public void togglePanel() {
		final Popup active = getActivePopup();
		// Hides the panel only when it is the active popup; otherwise it is shown, even if a
		// different popup is active.
		if (active != null && active.getPopupName().equals("ReadingHeadPopup")) {
			hideActivePopup();
		} else {
			showPopup("ReadingHeadPopup");
		}
	}
}
