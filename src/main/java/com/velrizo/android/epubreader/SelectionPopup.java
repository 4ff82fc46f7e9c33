/*
 * Button popup for a text selection, with copy, share, bookmark and clear buttons added once in
 * attach. positionPopup centres it horizontally and chooses a vertical place based on where the
 * selection sits.
 */
package com.velrizo.android.epubreader;

import android.view.View;
import android.widget.RelativeLayout;

import com.velrizo.epubreader.R;
import com.velrizo.epubreader.gesture.BookState;

class SelectionPopup extends ButtonPopup {	
	SelectionPopup(BookState bookState){
		super(bookState);
	}
	
	/**
	 * top and bottom are the selection's edges, measured against the parent's height. With a
	 * 1000-pixel parent, a 200-pixel popup and a selection from 100 to 300, there are 700 pixels
	 * below versus 100 above. Since 700 is more than 220, the popup goes to the bottom. If only
	 * 150 were below, it would be centred vertically.
	 */
	public void positionPopup(int top,int bottom) {
		if (popupWindow != null) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			
			int distanceToBottom = ((View) popupWindow.getParent()).getHeight() - bottom;

			// place the popup on the side of the selection with more room
			if (distanceToBottom > top) {
				lp.addRule(distanceToBottom > popupWindow.getHeight() + 20
						? RelativeLayout.ALIGN_PARENT_BOTTOM
								: RelativeLayout.CENTER_VERTICAL);
			} else {
				lp.addRule(top > popupWindow.getHeight() + 20
						? RelativeLayout.ALIGN_PARENT_TOP
								: RelativeLayout.CENTER_VERTICAL);
			}
			popupWindow.setLayoutParams(lp);
		}
	}
	
	@Override
	public void attach(epubReader activity, RelativeLayout layout, PanelAnchor anchor) {
		if(popupWindow == null){
			popupWindow = new PopupWindow(activity, layout, anchor, false);

			addButton("selectionCopyToClipboard", true, R.drawable.selection_copy);
			addButton("selectionShare", true, R.drawable.selection_share);
			addButton("selectionBookmark", true, R.drawable.selection_bookmark);
			addButton("selectionClear", true, R.drawable.selection_close);
		}
	}
	
	
	@Override
	public String getPopupName() {
		 return "SelectionPopup";
	}
}
