/*
 * When the system search UI is cancelled, reopens the popup that was open before, if one was
 * given. It then clears itself from the SearchManager, so it reacts to one cancel only.
 */
package com.velrizo.android.epubreader;

import android.app.SearchManager;

import com.velrizo.epubreader.gesture.BookState;
import com.velrizo.mylibrary.core.application.Popup;

class SearchCancelListener implements SearchManager.OnCancelListener {

    final epubReader reader;
    /**
     * May be null when no popup was open; onCancel then only unregisters.
     */
    private final Popup item;
    private final BookState session;
    private final SearchManager searchManager;

    SearchCancelListener(epubReader reader, Popup searchItem, BookState booksession, SearchManager searchManager) {
        super();
        this.reader = reader;
        item = searchItem;
        session = booksession;
        this.searchManager = searchManager;
    }

    public void onCancel() {
        if (item != null) {
            session.showPopup(item.getPopupName());
        }
        searchManager.setOnCancelListener(null);
    }
}
