/*
 * Drives the reading panel's page slider. A drag by the user jumps to the chosen page and rewrites
 * the popup's page and chapter labels. Touch start and touch end set and clear the popup's
 * tracking flag.
 */
package com.velrizo.android.epubreader;

import android.widget.SeekBar;

import com.velrizo.mylibrary.text.view.BaseTextView;

class BookPositionSeekListener implements SeekBar.OnSeekBarChangeListener {
	final ReadingHeadPopup popup;
	
	BookPositionSeekListener(ReadingHeadPopup popup){
		this.popup = popup;
	}
	
	private void goToPage(int position){
		BaseTextView controller = popup.host().getTextView();
		
		// Page 1 goes through gotoFirstPage; any other page goes through gotoPage. Either way the
		// view widget is reset and repainted afterwards.
		if(position == 1){
			controller.gotoFirstPage();
		}else{
			controller.gotoPage(position);
		}
		 
		popup.host().getViewWidget().reset();
		popup.host().getViewWidget().repaint();
	}
	
	
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if(fromUser){
			// Slider values are zero-based, so progress 0 means page 1, matching
			// updateBookPosition.
			goToPage(progress + 1);
			popup.bookPositionText.setText(popup.getPageLabel());
			popup.bookTocText.setText(popup.getChapterTitle());
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		popup.tracking = true;
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		popup.tracking = false;
	}
}
