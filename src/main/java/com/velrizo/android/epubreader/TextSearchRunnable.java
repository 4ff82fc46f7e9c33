/*
 * Runs a text search for one string and hands the outcome back to the UI thread. It positions the
 * search popup and stores the pattern in the session option before searching. It then posts either
 * the success or the not-found runnable through reader.runOnUiThread.
 */
package com.velrizo.android.epubreader;

import com.velrizo.epubreader.gesture.BookState;
import com.velrizo.mylibrary.core.application.ServiceLocator;

class TextSearchRunnable implements Runnable {

    final epubReader reader;
    private final String text;

    TextSearchRunnable(epubReader reader, String s) {
        super();
        this.reader = reader;
        text = s;
    }

    public void run() {
        BookState session = (BookState) ServiceLocator.getInstance();
        TextSearchPopup popup = (TextSearchPopup) session.getPopupById("TextSearchPopup");
        popup.initPosition();
        session.textSearchPatternOption.setValue(text);
        // A nonzero result counts as a match; only zero takes the not-found path.
        if (session.getTextView().search(text, true, false, false, false) != 0) {
            reader.runOnUiThread(new TextSearchSuccessRunnable(this, session, popup));
            return;
        } else {
            reader.runOnUiThread(new TextSearchNotFoundRunnable(this, popup));
            return;
        }
    }
}
