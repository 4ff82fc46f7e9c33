/*
 * Saves a bookmark made from the current text selection, clears the selection and shows a toast in
 * which the selected text replaces %s.
 */
package com.velrizo.android.epubreader;

import com.velrizo.android.util.ToastUtil;
import com.velrizo.epubreader.bookmark.Bookmark;
import com.velrizo.epubreader.gesture.BookState;
import com.velrizo.epubreader.gesture.GestureHandler;
import com.velrizo.mylibrary.core.resources.Localizer;

public class BookmarkAction extends ReaderAction {

	
	BookmarkAction(epubReader activity, BookState bookState) {
		super(activity, bookState);

	}

	@Override
	public void perform() {
		final GestureHandler gh = bookState.getTextView();
		
		String text = gh.getSelectedText();
		
		// The bookmark is anchored at the selection start in the current text model and carries
		// the selected text, which was read before the selection is cleared.
		final Bookmark bookmark = new Bookmark(
				bookState.model.book, gh.getTextModel().getId(), gh
						.getSelectionStartPosition(), text, true);
		bookmark.save();
		

		gh.clearSelection();
		
		ToastUtil.show(reader,
				Localizer.resource("selection").getResource("bookmarkCreated").getValue().replace("%s", text));
	}
}
