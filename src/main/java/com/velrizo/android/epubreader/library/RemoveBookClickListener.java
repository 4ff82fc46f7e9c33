/*
 * Confirm handler for the remove-book dialog. It keeps the book and its list position from when
 * the dialog was built, and on click passes them to LibraryActivity.removeBook.
 */
package com.velrizo.android.epubreader.library;

import android.content.DialogInterface;

import com.velrizo.epubreader.library.ReadProgress;

class RemoveBookClickListener implements DialogInterface.OnClickListener {
    RemoveBookClickListener(LibraryActivity libraryActivity, ReadProgress readProgress, int index) {
        activity = libraryActivity;
        book = readProgress;
        position = index;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        LibraryActivity.removeBook(activity, book, position);
    }

    final LibraryActivity activity;
    private final ReadProgress book;
    private final int position;
}
