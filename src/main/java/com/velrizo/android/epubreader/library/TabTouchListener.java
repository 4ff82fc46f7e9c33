/*
 * Sends every touch on the tab view to the activity's gestureDetector; its return value decides
 * whether the event is consumed.
 */
package com.velrizo.android.epubreader.library;

import android.view.MotionEvent;
import android.view.View;

class TabTouchListener implements View.OnTouchListener {
    TabTouchListener(LibraryTabActivity libraryTabActivity) {
        activity = libraryTabActivity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        return activity.gestureDetector.onTouchEvent(event);
    }

    final LibraryTabActivity activity;
}
