package com.velrizo.android.epubreader.library;

/**
 * Callback given to a pending thumbnail request. When it runs, the list rows are redrawn, so
 * getView retries loading the thumbnail.
 */
class InvalidateTreeRunnable implements Runnable {
    InvalidateTreeRunnable(LibraryTreeAdapter libraryTreeAdapter) {
        owner = libraryTreeAdapter;
    }

    @Override
    public void run()
    {
        owner.getTreeState().listView.invalidateViews();
    }

    final LibraryTreeAdapter owner;
}
