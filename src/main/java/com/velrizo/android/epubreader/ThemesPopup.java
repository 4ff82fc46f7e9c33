/*
 * Panel with one button for each name in ActionSet.NAMES, each tagged with that name and labelled
 * from the colorProfile resources. A click makes the tagged name the current colour profile,
 * clears the view widget's cache and repaints. Refresh then disables only the button whose tag
 * equals the current profile name.
 */
package com.velrizo.android.epubreader;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velrizo.epubreader.R;
import com.velrizo.epubreader.gesture.ActionSet;
import com.velrizo.epubreader.gesture.BookState;
import com.velrizo.mylibrary.core.resources.Localizer;

/**
 * One button per colour profile; the current profile's button is disabled.
 */
final class ThemesPopup extends ReaderPanel implements View.OnClickListener {
	private LinearLayout list;

	ThemesPopup(BookState bookState) {
		super(bookState);
	}

	@Override
	public void attach(epubReader activity, RelativeLayout layout, PanelAnchor anchor) {
		if (popupWindow == null) {
			popupWindow = new PopupWindow(activity, layout, anchor, true);
			list = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.panel_themes, popupWindow, false);
			for (int i = 0; i < ActionSet.NAMES.length; ++i) {
				Button button = new Button(activity);
				button.setTag(ActionSet.NAMES[i]);
				button.setText(Localizer.resource("colorProfile").getResource(ActionSet.NAMES[i]).getValue());
				button.setOnClickListener(this);
				list.addView(button);
			}
			popupWindow.addView(list);
		}
	}

	@Override
	public String getPopupName() {
		return "ThemesPopup";
	}

	@Override
	protected void onShow() {
		super.onShow();
		refresh();
	}

	@Override
	protected void refresh() {
		if (popupWindow != null) {
			for (int i = 0; i < list.getChildCount(); ++i) {
				list.getChildAt(i).setEnabled(!list.getChildAt(i).getTag().equals(tracker.getColorProfileName()));
			}
		}
	}

	public void onClick(View view) {
		String name = (String) view.getTag();
		tracker.setColorProfileName(name);
		// The day/night button returns to the last light profile.
		if (!name.equals("defaultDark")) {
			BookState.dayColorProfileOption.setValue(name);
		}
		// The cache is cleared before the repaint so that pages drawn in the old colours are not
		// reused.
		tracker.getViewWidget().clearCache();
		tracker.getTextView().repaintWidget();
		// Enables the previous profile's button again and disables the one just chosen.
		refresh();
	}
}
