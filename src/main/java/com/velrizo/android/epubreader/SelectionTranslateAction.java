package com.velrizo.android.epubreader;

import com.velrizo.android.util.ToastUtil;
import com.velrizo.epubreader.ReaderFileUtils;
import com.velrizo.epubreader.gesture.BookState;

/**
 * Looks the selected text up in the dictionary and shows the answer.
 */
class SelectionTranslateAction extends ReaderAction {
	SelectionTranslateAction(epubReader reader, BookState bookState) {
		super(reader, bookState);
	}

	@Override
	public void perform() {
		final String text = bookState.getTextView().getSelectedText();
		// The text is read first; after clearSelection there is no selection left to read.
		bookState.getTextView().clearSelection();
		final String translation = ReaderFileUtils.getSearchText(text);
		// a word the dictionary does not have shows nothing
		if (translation.length() > 0) {
			ToastUtil.show(reader, translation);
		}
	}
}
