/*
 * Top reading panel that holds the book's titles, a page slider with page and chapter labels, and
 * buttons for rotation, themes, image view, bookmarks, text-to-speech, contents, day/night, text
 * size, brightness and settings. attach builds the views once and sends the buttons it finds to
 * this class's onClick. onClick first hides the active popup, then either runs a named action
 * through the tracker or acts directly. onShow brings the slider into line with the current page.
 * BookPositionSeekListener reads the package-visible labels and the tracking flag while the user
 * drags. attach must run before setTitles, onShow or onClick, since they use its views and the
 * stored activity.
 */
package com.velrizo.android.epubreader;

import android.content.Intent;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velrizo.android.epubreader.image.ImageViewActivity;
import com.velrizo.epubreader.R;
import com.velrizo.epubreader.bookmark.Bookmark;
import com.velrizo.epubreader.gesture.BookState;
import com.velrizo.epubreader.plugin.tts.SpeakActivity;
import com.velrizo.epubreader.toc.TocEntry;
import com.velrizo.mylibrary.core.application.ServiceLocator;
import com.velrizo.mylibrary.core.resources.Localizer;
import com.velrizo.mylibrary.core.view.PageIndex;
import com.velrizo.mylibrary.text.view.PagePosition;
import com.velrizo.mylibrary.ui.android.library.MyAndroidApplication;

class ReadingHeadPopup extends ReaderPanel implements View.OnClickListener {
	private SeekBar positionSlider;
	private epubReader reader;

	TextView bookTocText;
	TextView bookPositionText;
    private TextView subTitleText;
    private TextView titleText;

    private ImageButton ttsButton;
    private ImageButton searchButton;
    
    private ImageButton rotateButton;
    private ImageButton brightnessButton;
    private ImageButton themesButton;
    private ImageButton comicViewButton;
    private ImageButton addBookmarkButton;
    
    private ImageButton tocButton;
    private ImageButton dayNightButton;
    private ImageButton textSizeButton;
    private ImageButton settingsButton;
    
    private View panel;

	/**
	 * Raised and lowered by BookPositionSeekListener while the user drags the slider. volatile
	 * makes each write visible to every thread.
	 */
	volatile boolean tracking;
	
	String[] tocTitles = null;
	private BookState bookState;

	ReadingHeadPopup(BookState bookState) {
		super(bookState);
		this.bookState = bookState;
	}

	/**
	 * Takes the book state from the ServiceLocator rather than from the bookState field, adds and
	 * saves a bookmark, then shows a short toast in which the bookmark's text replaces %s.
	 */
	private void addBookmark(){
		BookState bs = (BookState) ServiceLocator.getInstance();

		Bookmark bm = bs.addBookmark(20, true);
		
		bm.save();
		String text = bm.getText();
		Toast toast = Toast
				.makeText(
						reader.getApplication()
								.getApplicationContext(),
						Localizer.resource("selection").getResource("bookmarkCreated").getValue().replace("%s", text),
						Toast.LENGTH_SHORT);
		toast.show();
	}
	
	/**
	 * Clears tracking and repositions the panel before reading the page position. The slider holds
	 * page numbers minus one, so page 5 of 200 gives max 199 and progress 4, with the label
	 * "5/200". The labels are rewritten only when the slider is out of step with the page.
	 */
	private void updateBookPosition() {
		tracking = false;
		
		initPosition();
		
		PagePosition pos = host().getTextView().getPagePosition();

		if (positionSlider.getMax() != pos.total - 1
				|| positionSlider.getProgress() != pos.current - 1) {
			positionSlider.setMax(pos.total - 1);
			positionSlider.setProgress(pos.current - 1);
			String label = "" + pos.current + "/" + pos.total;
			bookPositionText.setText(label);
			String title = getChapterTitle();
			bookTocText.setText(title);
		}
	}
	
	/**
	 * Same "current/total" format as updateBookPosition, read fresh from the text view on each
	 * call.
	 */
	final String getPageLabel(){
		PagePosition pos = host().getTextView().getPagePosition();
		
		return "" + pos.current + "/" + pos.total;
	}
	
	/**
	 * Text of the contents entry for the current page, or an empty string when the host returns no
	 * entry.
	 */
	final String getChapterTitle(){
		TocEntry title = host().getChapterEntry(PageIndex.current);
		if(title != null)
			return title.getText();
		else
			return "";
	}

	public void show() {
	}
	
	
	/**
	 * The first call stores the activity, which onClick and addBookmark use later; later calls
	 * change nothing.
	 */
	@Override
	public void attach(epubReader activity,
			RelativeLayout layout, PanelAnchor anchor) {
		if(popupWindow == null){
			reader = activity;
			
			popupWindow = new PopupWindow(activity, layout,
					anchor, true);
			
			LayoutInflater  layoutInflater = activity.getLayoutInflater();
			panel = layoutInflater.inflate(R.layout.reading_panel, popupWindow, false);
			popupWindow.addView(panel);

			panel.setOnClickListener(this);
			
			// when the status bar is hidden, pad the panel by the height it would take
			TextView tv = (TextView) panel.findViewById(R.id.padding_view);
			// With the status bar option on, the spacer gets zero height. Otherwise its height is
			// the window height minus the visible display frame; for example, 1920 minus 1845
			// gives 75 pixels.
			if (((MyAndroidApplication) reader.getApplication()).showStatusBarOption.getValue()) {
				tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
			} else {
				
				Rect r = new Rect();
				popupWindow.getWindowVisibleDisplayFrame(r);
				int blank =  popupWindow.getHeight() - r.height();
				tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, blank));
			}

			
			rotateButton = (ImageButton)panel.findViewById(R.id.btn_orientation);
			rotateButton.setOnClickListener(this);
			
			brightnessButton = (ImageButton)panel.findViewById(R.id.btn_brightness);
			brightnessButton.setOnClickListener(this);
			
			comicViewButton = (ImageButton)panel.findViewById(R.id.btn_comic_view);
			comicViewButton.setOnClickListener(this);
			
			addBookmarkButton = (ImageButton)panel.findViewById(R.id.btn_add_bookmark);
			addBookmarkButton.setOnClickListener(this);
			
			themesButton = (ImageButton)panel.findViewById(R.id.btn_themes);
			themesButton.setOnClickListener(this);
			
			ttsButton =(ImageButton) panel.findViewById(R.id.tts_button);
			ttsButton.setOnClickListener(this);
			
			titleText = (TextView)panel.findViewById(R.id.title);
			subTitleText = (TextView)panel.findViewById(R.id.subTitle);	

			tocButton = (ImageButton)panel.findViewById(R.id.btn_toc);
			tocButton.setOnClickListener(this);
			
			dayNightButton = (ImageButton)panel.findViewById(R.id.btn_daynight);
			dayNightButton.setOnClickListener(this);
			
			textSizeButton = (ImageButton)panel.findViewById(R.id.btn_textsize);
			textSizeButton.setOnClickListener(this);
			
			settingsButton = (ImageButton)panel.findViewById(R.id.btn_settings);
			settingsButton.setOnClickListener(this);

			positionSlider = (SeekBar)panel.findViewById(R.id.book_position_slider);
			bookPositionText = (TextView)panel.findViewById(R.id.book_position_text);
			bookTocText = (TextView)panel.findViewById(R.id.book_toc_text);
			
			// The listener writes back into bookPositionText, bookTocText and tracking, so those
			// views must be found before it can fire.
			positionSlider.setOnSeekBarChangeListener(new BookPositionSeekListener(this));
		}
	}
	
	public void setTitles(String title,String subTitle){
		titleText.setText(title);
		subTitleText.setText(subTitle);
	}
	
	@Override
	public String getPopupName() {
		return "ReadingHeadPopup";
	}
	
	@Override
	protected void onShow() {
		super.onShow();
        if (popupWindow != null) {
        	updateBookPosition();
        }
	}

	@Override
	protected void refresh() {
	}
	
	/**
	 * The active popup is hidden before any button acts. When the status bar is hidden and set to
	 * appear only with the menu, full-screen is switched back on as the menu closes.
	 */
	@Override
	public void onClick(View v) {
		tracker.hideActivePopup();
		MyAndroidApplication androidApp=(MyAndroidApplication)reader.getApplication();
		if (!androidApp.showStatusBarOption.getValue() && androidApp.showStatusBarWithMenuOption.getValue()) {
			reader.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			reader.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		
		// Buttons are told apart by identity against the fields that attach assigned.
		if (v == rotateButton) {
			tracker.runAction( "rotate");
		} else if (v == themesButton) {
			tracker.runAction("themes");
		} else if (v == comicViewButton) {
			///当前章节以图片的形式显示
			try{
				Intent intent = new Intent();
				// The action set's background colour is passed as the int extra "bgColor". Any
				// failure to start is printed, and the panel stays hidden.
				BookState bs = (BookState) ServiceLocator
						.getInstance();
				intent.setClass(reader, ImageViewActivity.class);
				intent.putExtra("bgColor", bs.getActionSet().backgroundColorOption.getValue()
						.intValue());
				
				reader.startActivity(intent);
				
			}catch(Exception e){
				e.printStackTrace();
			}
		} else if (v == addBookmarkButton) {
			addBookmark();
		} else if (v == searchButton) {
			tracker.runAction("search");
		}else if(v == ttsButton){
			//tts
			Intent intent = new Intent(reader, SpeakActivity.class);
	        // Started for a result with request code 1.
	        reader.startActivityForResult(intent, 1);
		} else if (v == tocButton) {
			tracker.runAction("toc");
		} else if (v == dayNightButton) {
			// Any profile other than "defaultDark" runs the night action. In "defaultDark", the
			// profile named by the day option is restored. Either way the view cache is cleared
			// and the page is reset and repainted, so the new colours appear.
			if (!bookState.getColorProfileName().equals("defaultDark")) {
				tracker.runAction("night");
			}else{
				bookState.setColorProfileName(bookState.dayColorProfileOption.getValue());
			}
			
			bookState.getViewWidget().clearCache();
			bookState.getViewWidget().reset();
			bookState.getViewWidget().repaint();
		} else if(v == textSizeButton){
			tracker.runAction("textSize");
		} else if(v == brightnessButton){
			tracker.runAction("brightness");
		}else if(v == settingsButton){
			tracker.runAction("preferences");
		}
	}
}
