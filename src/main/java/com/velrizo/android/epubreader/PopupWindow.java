package com.velrizo.android.epubreader;

import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * The view of a panel, placed in the reader's root layout and hidden until shown. With
 * interceptTouch, touches its children leave are kept from the page below.
 */
class PopupWindow extends LinearLayout {
	private final boolean interceptTouch;

	PopupWindow(epubReader activity, RelativeLayout root, PanelAnchor anchor, boolean interceptTouch) {
		super(activity);
		this.interceptTouch = interceptTouch;
		// Starts out GONE, which ReaderPanel.show reads as "not shown".
		setVisibility(GONE);
		// ARGB colour; the alpha 0xe0 leaves the page faintly visible behind the panel.
		setBackgroundColor(0xe0202020);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				anchor == PanelAnchor.Floating ? RelativeLayout.LayoutParams.WRAP_CONTENT : RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(anchor == PanelAnchor.Top ? RelativeLayout.ALIGN_PARENT_TOP
				: anchor == PanelAnchor.Bottom ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.CENTER_IN_PARENT);
		root.addView(this, lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true consumes touches that reach the panel itself, so they do not fall through
		// to the page.
		return interceptTouch;
	}

	void show() {
		setVisibility(VISIBLE);
	}

	void hide() {
		setVisibility(GONE);
	}
}
