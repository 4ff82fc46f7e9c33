/*
 * Panel with a slider and two zoom buttons that set the shared base font size option. The slider's
 * progress is the size minus MIN_SIZE, so its range 0 to 40 maps to sizes 8 to 48, and the buttons
 * step by 2. Every change goes through setSize, which clamps the size and, only when it differs
 * from the stored size, saves it, clears the text caches and repaints. Refresh puts the thumb back
 * on the stored size unless a drag is in progress.
 */
package com.velrizo.android.epubreader;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.ZoomButton;

import com.velrizo.epubreader.R;
import com.velrizo.epubreader.gesture.BookState;
import com.velrizo.mylibrary.text.view.BaseTextView;

/**
 * Changes the base font size of the book text, from MIN_SIZE to MIN_SIZE + 40.
 */
final class TextSizePopup extends ReaderPanel implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
	private static final int MIN_SIZE = 8;
	private SeekBar slider;
	private ZoomButton increaseButton;
	private volatile boolean tracking;

	TextSizePopup(BookState bookState) {
		super(bookState);
	}

	@Override
	public void attach(epubReader activity, RelativeLayout layout, PanelAnchor anchor) {
		if (popupWindow == null) {
			popupWindow = new PopupWindow(activity, layout, anchor, true);
			View view = activity.getLayoutInflater().inflate(R.layout.panel_textsize, popupWindow, false);
			slider = (SeekBar) view.findViewById(R.id.textsize_slider);
			slider.setMax(40);
			slider.setOnSeekBarChangeListener(this);
			increaseButton = (ZoomButton) view.findViewById(R.id.btn_increase);
			increaseButton.setOnClickListener(this);
			view.findViewById(R.id.btn_decrease).setOnClickListener(this);
			popupWindow.addView(view);
		}
	}

	private int getSize() {
		return Integer.parseInt(BaseTextView.fontSizeOption.getValue());
	}

	private void setSize(int size) {
		// Example: 50 clamps to 48 and 6 clamps to 8.
		size = Math.max(MIN_SIZE, Math.min(MIN_SIZE + 40, size));
		// An unchanged size skips the cache clear and the repaint, so repeated clicks at a limit
		// do no work.
		if (size != getSize()) {
			BaseTextView.fontSizeOption.setValue(String.valueOf(size));
			tracker.clearTextCaches();
			tracker.getTextView().repaintWidget();
		}
	}

	@Override
	public String getPopupName() {
		return "TextsizePopup";
	}

	@Override
	protected void onShow() {
		super.onShow();
		refresh();
	}

	@Override
	protected void refresh() {
		if (!tracking && popupWindow != null) {
			slider.setProgress(getSize() - MIN_SIZE);
		}
	}

	public void onClick(View view) {
		setSize(getSize() + (view == increaseButton ? 2 : -2));
		// Reads the size again after clamping so the thumb shows the stored value; at 48, an
		// increase leaves progress at 40.
		slider.setProgress(getSize() - MIN_SIZE);
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			// Calls to setProgress from code pass fromUser false and do not write the option
			// again.
			setSize(progress + MIN_SIZE);
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		tracking = true;
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		tracking = false;
	}
}
