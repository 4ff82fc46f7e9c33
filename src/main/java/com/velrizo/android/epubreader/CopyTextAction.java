/*
 * Copies the selected text to the system clipboard and clears the selection. It then shows a toast
 * in which the clipboard's contents replace %s.
 */
package com.velrizo.android.epubreader;

import android.content.Context;
import android.text.ClipboardManager;

import com.velrizo.android.util.ToastUtil;
import com.velrizo.epubreader.gesture.BookState;
import com.velrizo.mylibrary.core.resources.Localizer;
import com.velrizo.mylibrary.ui.android.library.MyAndroidApplication;

public class CopyTextAction extends ReaderAction {

	CopyTextAction(epubReader reader, BookState bookState) {
		super(reader, bookState);

	}

	@Override
	public void perform() {
		String t = bookState.getTextView().getSelectedText();
		bookState.getTextView().clearSelection();
		

		// Uses the older android.text.ClipboardManager, obtained from the application instance
		// rather than from the activity.
		ClipboardManager clipboard = (ClipboardManager) MyAndroidApplication.getInstance()
                .getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(t);
		
		ToastUtil.show(reader,
				Localizer.resource("selection").getResource("textInBuffer").getValue()
				.replace("%s",clipboard.getText()));
	}
}
