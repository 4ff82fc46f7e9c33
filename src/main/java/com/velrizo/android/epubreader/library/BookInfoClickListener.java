/*
 * Handles the taps of the book-info screen. The home button asks for the catalog root and ends the
 * screen; any other view opens the local copy if there is one, or otherwise starts its download.
 */
package com.velrizo.android.epubreader.library;

import android.view.View;

import com.velrizo.epubreader.R;
import com.velrizo.epubreader.ReaderFileUtils;

import java.io.File;

class BookInfoClickListener implements View.OnClickListener {
    BookInfoClickListener(MyBookInfoActivity a) {
        activity = a;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.homeButton) {
            LibraryTabActivity.returnToCatalogRoot = true;
            activity.finish();
        } else if (MyBookInfoActivity.isLocalCopy) {
            ReaderFileUtils.openBookFile(activity, new File(activity.bookFileName));
        } else {
            activity.downloadButton.setEnabled(false);
            activity.startDownload();
        }
    }

    final MyBookInfoActivity activity;
}
