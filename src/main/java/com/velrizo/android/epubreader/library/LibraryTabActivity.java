/*
 * Hosts the library's main screen: a TabHost with four tabs, tagged "0" to "3", each running its
 * own activity, plus a radio group that stands in for the tab bar. onTabChanged keeps the checked
 * radio button in step with the current tab. Horizontal flings, caught in dispatchTouchEvent
 * before any child view sees them, move to the next or previous tab. The current tab's tag is
 * saved on stop and restored on the next create, and destroying the screen ends the whole process.
 */
package com.velrizo.android.epubreader.library;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.velrizo.android.epubreader.preferences.PreferenceActivity;
import com.velrizo.epubreader.R;
import com.velrizo.mylibrary.core.options.PreferenceKey;
import com.velrizo.mylibrary.core.resources.Localizer;
import com.velrizo.mylibrary.ui.android.library.CrashHandler;
import com.velrizo.onlinecatalog.OnlineCatalogActivity;

public class LibraryTabActivity extends TabActivity implements GestureDetector.OnGestureListener, 
TabHost.OnTabChangeListener {
	
	CustomTabHost tabHost;
	private TabWidget tabWidget;
	private RadioGroup radioGroup;
	private int tabIndex = 0;
	
	String[] infoLines;
	
	/**
	 * Holds the tag of the last shown tab; the empty default means none has been saved yet, so the
	 * first tab stays current.
	 */
	final PreferenceKey selectedTabKey = new PreferenceKey("TabActivity", "SelectedTab", "");
	
	/**
	 * Set in onCreate and cleared again in onStop and onDestroy, so it is null whenever this
	 * screen is stopped.
	 */
	static LibraryTabActivity instance;
	public static boolean finishedByBack = false;
	public static boolean exiting = false;
	public static boolean returnToCatalogRoot = false;

	
	/**
	 * A fling switches tabs only when its horizontal travel exceeds swipeDistance and its
	 * horizontal speed exceeds swipeVelocity, in the pixels and pixels per second that MotionEvent
	 * reports.
	 */
	private static int swipeVelocity = 250;
	private static int swipeDistance = 80;
	
	GestureDetector gestureDetector;  
		
	private final Localizer localizer = Localizer.resource("mainView");

	static final PreferenceKey searchPatternKey = new PreferenceKey("BookSearch", "Pattern", "");
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Replaces the default uncaught-exception handler for every thread of the process, not
        // only this one.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this)); 
        
		instance = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Typing keys that this screen does not handle opens the application's own search.
		setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);

		setContentView(R.layout.main_library);

		
		// for custom tabhost
		tabHost = (CustomTabHost)findViewById(android.R.id.tabhost);	
		tabWidget = (TabWidget)this.findViewById(android.R.id.tabs);
		// radioGroup must be set before tabs are added, because adding the first tab makes it
		// current, which calls onTabChanged and checks a button.
		radioGroup = (RadioGroup)findViewById(R.id.states);
		
		tabHost.setOnTabChangedListener(this);
		
		tabHost.addTab(tabHost.newTabSpec("0")
				.setIndicator("library")
				.setContent(new Intent(this, LibraryActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("1")
				.setIndicator("onlinecatalog")
				.setContent(new Intent(this, OnlineCatalogActivity.class)));		
		tabHost.addTab(tabHost.newTabSpec("2")
				.setIndicator("preferences")
				.setContent(new Intent(this, PreferenceActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("3")
				.setIndicator("about")
				.setContent(new Intent(this, AboutActivity.class)));					
		
        setupRadioButtons();
		// the tab shown when the screen was last left
		if (!selectedTabKey.getValue().equals("")) {
			// Runs after setupRadioButtons, so the resulting onTabChanged call moves the check off
			// the first button when another tab is restored.
			tabHost.setCurrentTabByTag(selectedTabKey.getValue());
		}
			
		new Thread(new TabLoaderTask(this)).start();
		
		//used to detect left-right flip action
		gestureDetector = new GestureDetector(this);
		
		new TabTouchListener(this);
		
		tabContentView = tabHost.getTabContentView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
			
		instance = null;
		// Ends the whole process, so every other activity and thread in it stops too.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true consumes Back so the default handling does not also run; the static
			// flag records that Back caused this finish.
			finish();
			finishedByBack = true;
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		// Saves the tag that onCreate reads back.
		selectedTabKey.setValue(tabHost.getCurrentTabTag());
		instance = null;
		super.onStop();
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// a right-to-left flip shows the next tab, a left-to-right one the previous, wrapping at the ends
		if (e1 == null || Math.abs(e2.getX() - e1.getX()) <= swipeDistance || Math.abs(velocityX) <= swipeVelocity) {
			return false;
		}
		// one radio button per tab
		final int count = radioGroup.getChildCount();
		// Going forward adds 1 and going back adds count - 1, which the modulo turns into a step
		// back without going negative: with four tabs, a right-to-left fling on tab 3 gives (3 +
		// 1) % 4 = 0, and a left-to-right one on tab 0 gives (0 + 3) % 4 = 3.
		tabIndex = (tabHost.getCurrentTab() + (e2.getX() < e1.getX() ? 1 : count - 1)) % count;
		tabHost.setCurrentTab(tabIndex);
		return true;
	}

	public void onLongPress(MotionEvent e) {
		
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
		
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // The detector sees each touch before any child view, so a fling is caught even over a
        // tab's content.
        if (gestureDetector.onTouchEvent(e)) {
            // a recognized gesture cancels the touch for the child views
            e.setAction(MotionEvent.ACTION_CANCEL);
        }
        // The event is still passed on, so children receive the cancel and drop any touch they had
        // begun.
        return super.dispatchTouchEvent(e);
    }
    
	private void setupRadioButtons(){
        RadioButton radioButton1 = (RadioButton) findViewById(R.id.first);      
        RadioButton radioButton2 = (RadioButton) findViewById(R.id.second);       
        RadioButton radioButton3 = (RadioButton) findViewById(R.id.third);     
        RadioButton radioButton4 = (RadioButton) findViewById(R.id.fourth);     
        radioButton1.setButtonDrawable(R.drawable.empty);
        radioButton1.setText(localizer.getResource("myLibrary").getValue());
        // Checks the first button to match the first tab, which is already current once the tabs
        // are added.
        radioButton1.setChecked(true);
        radioButton2.setButtonDrawable(R.drawable.empty);
        radioButton2.setText(localizer.getResource("onlineCatalog").getValue());
        radioButton3.setButtonDrawable(R.drawable.empty);
        radioButton3.setText(localizer.getResource("settings").getValue());
        radioButton4.setButtonDrawable(R.drawable.empty);
        radioButton4.setText(localizer.getResource("about").getValue());
        radioGroup.setOnCheckedChangeListener(new RadioCheckListener(this));
	}
	
	private FrameLayout tabContentView;
	
    Handler handler = new LibraryTabHandler(this);
	
	@Override
	public boolean onSearchRequested() {
		// Opens the search box filled with the last stored pattern and selected, so typing
		// replaces it; the final false asks for this application's search rather than global
		// search.
		final String pattern = searchPatternKey.getValue();
		startSearch(pattern, true, null, false);
		return true;
	}

	public void onTabChanged(String tabId) {
	
		// Tags are the numbers given in onCreate; a non-numeric tag would make valueOf throw
		// NumberFormatException, and any other number checks no button.
		switch (Integer.valueOf(tabId)) {
			case 0:
				radioGroup.check(R.id.first);
			break;
			case 1:
				radioGroup.check(R.id.second);
				break;
			case 2:
				radioGroup.check(R.id.third);
				break;
			case 3:
				radioGroup.check(R.id.fourth);
				break;
		}	
	}
}
