/*
 * Opens the reader for the book shown on the info screen. The book path goes in "BookPath" with
 * the VIEW action. CLEAR_TOP brings forward a reader already in the task and closes the activities
 * above it.
 */
package com.velrizo.android.epubreader.library;

import android.content.Intent;
import android.view.View;

import com.velrizo.android.epubreader.epubReader;

class OpenReaderClickListener implements View.OnClickListener {
    OpenReaderClickListener(BookInfoActivity bookInfoActivity) {
        activity = bookInfoActivity;
    }

    @Override
    public void onClick(View v)
    {
        activity.startActivity((new Intent(activity.getApplicationContext(), epubReader.class)).setAction("android.intent.action.VIEW").putExtra("BookPath", activity.book.getPath()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    final BookInfoActivity activity;
}
