/*
 * Turns a LibraryEvent into a UI update on the LibraryActivity. StatusChanged toggles the
 * title-bar spinner according to whether the library is loading. Found calls onBookFound, and
 * NotFound shows the "bookNotFound" error.
 */
package com.velrizo.android.epubreader.library;

import com.velrizo.android.util.UIUtil;
import com.velrizo.epubreader.library.LibraryEvent;

class LibraryStatusUpdater implements Runnable {
    LibraryStatusUpdater(LibraryActivity libraryActivity, LibraryEvent libraryEvent) {
        activity = libraryActivity;
        status = libraryEvent;
    }

    @Override
    public void run()
    {
        if(status == LibraryEvent.StatusChanged) {
            activity.setProgressBarIndeterminateVisibility(activity.library.isLoading());
        } else if(status == LibraryEvent.Found) {
            activity.onBookFound();
        } else if(status == LibraryEvent.NotFound) {
            UIUtil.showErrorMessage(activity, "bookNotFound");
        } else {
            // Any other event refreshes the list from the current node's children.
            activity.getTreeAdapter().setNodes(activity.getCurrentNode().getChildren());
        }
    }

    final LibraryActivity activity;
    private final LibraryEvent status;
}
