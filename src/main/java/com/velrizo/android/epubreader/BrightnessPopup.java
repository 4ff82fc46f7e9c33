/*
 * A reader panel with a brightness slider and two step buttons. Both controls write the screen
 * brightness through AppInfo, and the slider is set back from AppInfo whenever the panel is shown
 * or refreshed. attach builds the views only for the first popup window, and show acts only while
 * the panel is GONE. The isTracking flag is set by the seek listener during a drag, and while it
 * is set refresh leaves the slider under the finger alone.
 */
package com.velrizo.android.epubreader;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.ZoomButton;

import com.velrizo.epubreader.R;
import com.velrizo.epubreader.gesture.BookState;

final class BrightnessPopup extends ReaderPanel {
	/**
	 * Written by BrightnessSeekListener and read by refresh; volatile makes the latest value
	 * visible to any thread that reads it.
	 */
	volatile boolean isTracking;
	private BookState bookState;

	BrightnessPopup(final BookState bookState) {
		super(bookState);
		this.bookState = bookState;
	}

	void setBrightness(int brightness) {
		com.velrizo.mylibrary.core.application.AppInfo.getInstance().setScreenBrightness(brightness);
	}

	private void syncSlider(final PopupWindow panel) {
		final SeekBar slider = (SeekBar)panel.findViewById(R.id.brightness_slider);
		int brightness = com.velrizo.mylibrary.core.application.AppInfo.getInstance().getScreenBrightness();
		// The 0 to 100 range matches the clamp in BrightnessButtonListener, so slider progress
		// equals brightness with no scaling.
		slider.setMax(100);
		slider.setProgress(brightness);
	}

	public void show() {
		if (this.popupWindow.getVisibility() != View.GONE) {
			return;
		}
		// Clears a drag flag left over from an earlier showing, so refresh can sync the slider
		// again.
		this.isTracking = false;
		initPosition();
		tracker.showPopup("BrightnessPopup");
	}

	@Override
	public void attach(epubReader activity, RelativeLayout layout, PanelAnchor anchor) {
		// Creating the window only once means a repeated onStart keeps the existing views and
		// listeners.
		if (popupWindow == null) {
			this.popupWindow =
				new PopupWindow(activity, layout, anchor, true);
			View mainView = activity.getLayoutInflater().inflate(R.layout.panel_brightness, this.popupWindow, false);
			SeekBar seekBar = (SeekBar)mainView.findViewById(R.id.brightness_slider);
			seekBar.setOnSeekBarChangeListener(new BrightnessSeekListener(this));
			ZoomButton buttonUp = (ZoomButton) mainView.findViewById(R.id.btn_increase);
			ZoomButton buttonDown = (ZoomButton) mainView.findViewById(R.id.btn_decrease);
			BrightnessButtonListener buttonListener = new BrightnessButtonListener(this, buttonUp, buttonDown);
			buttonUp.setOnClickListener(buttonListener);
			buttonDown.setOnClickListener(buttonListener);
			popupWindow.addView(mainView);
		}
	}

	@Override
	public String getPopupName() {
		return "BrightnessPopup";
	}

	@Override
	protected void onShow() {
		super.onShow();
		if (popupWindow != null) {
			syncSlider(popupWindow);
		}
	}

	@Override
	protected void refresh() {
		if (!isTracking &&
			popupWindow != null) {
			syncSlider(popupWindow);
		}
	}
}
