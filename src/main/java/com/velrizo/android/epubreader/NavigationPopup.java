/*
 * Panel with a page slider and a "page/total" label that moves the text view while the slider is
 * dragged. Slider progress is zero-based while PagePosition counts pages from one, so each
 * crossing adds or subtracts one. The tracking flag is set while a finger is on the slider and
 * keeps the periodic refresh from pulling the thumb back during a drag.
 */
package com.velrizo.android.epubreader;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velrizo.epubreader.R;
import com.velrizo.epubreader.gesture.BookState;
import com.velrizo.mylibrary.text.view.PagePosition;

/**
 * Page slider: progress is the 0-based page, the label shows "page/total".
 */
final class NavigationPopup extends ReaderPanel implements SeekBar.OnSeekBarChangeListener {
	private SeekBar slider;
	private TextView label;
	private volatile boolean tracking;

	NavigationPopup(BookState bookState) {
		super(bookState);
	}

	@Override
	public void attach(epubReader activity, RelativeLayout layout, PanelAnchor anchor) {
		// Builds the views only once; later attach calls keep the existing window.
		if (popupWindow == null) {
			popupWindow = new PopupWindow(activity, layout, anchor, true);
			View view = activity.getLayoutInflater().inflate(R.layout.panel_navigation, popupWindow, false);
			slider = (SeekBar) view.findViewById(R.id.navigation_slider);
			label = (TextView) view.findViewById(R.id.navigation_text);
			slider.setOnSeekBarChangeListener(this);
			popupWindow.addView(view);
		}
	}

	private void syncSlider() {
		PagePosition pos = tracker.getTextView().getPagePosition();
		// Example: on page 5 of 120, max is 119, progress is 4 and the label reads 5/120.
		slider.setMax(pos.total - 1);
		slider.setProgress(pos.current - 1);
		label.setText(pos.current + "/" + pos.total);
	}

	@Override
	public String getPopupName() {
		return "NavigationPopup";
	}

	@Override
	protected void onShow() {
		super.onShow();
		if (popupWindow != null) {
			syncSlider();
		}
	}

	@Override
	protected void refresh() {
		if (!tracking && popupWindow != null) {
			syncSlider();
		}
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			// Only user moves jump; setProgress in syncSlider also reaches this callback, but with
			// fromUser false, so it causes no jump.
			tracker.getTextView().gotoPage(progress + 1);
			tracker.getTextView().repaintWidget();
			// The max is total minus one, so max plus one gives the page total again.
			label.setText((progress + 1) + "/" + (seekBar.getMax() + 1));
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		tracking = true;
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		tracking = false;
	}
}
