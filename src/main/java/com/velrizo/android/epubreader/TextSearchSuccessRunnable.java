/*
 * Posted to the UI thread after a search that found a match; shows the text search popup through
 * the session, using the popup's own name.
 */
package com.velrizo.android.epubreader;

import com.velrizo.epubreader.gesture.BookState;

class TextSearchSuccessRunnable implements Runnable {

    final TextSearchRunnable parent;
    private final BookState session;
    private final TextSearchPopup popup;

    TextSearchSuccessRunnable(TextSearchRunnable runn, BookState booksession, TextSearchPopup srchpopup) {
        super();
        parent = runn;
        session = booksession;
        popup = srchpopup;
    }

    public void run() {
        session.showPopup(popup.getPopupName());
    }
}
