/*
 * Click listener that starts the main reader activity and then finishes the fix-directory screen,
 * so that screen is removed from the back stack.
 */
package com.velrizo.android.epubreader.crash;

import android.content.Intent;
import android.view.View;

import com.velrizo.android.epubreader.epubReader;

class OpenReaderListener implements View.OnClickListener {
    final FixBooksDirectoryActivity activity;

    OpenReaderListener(FixBooksDirectoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startActivity(new Intent(activity, epubReader.class));
        activity.finish();
    }
}
