/*
 * Serves as both the row button's click handler and the listener of the menu it opens, so the
 * menu's item index selects the action. Hiding or showing refreshes the current level's rows, and
 * deleting asks again before handing the book and its row on.
 */
package com.velrizo.android.epubreader.library;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.velrizo.epubreader.library.BookFilter;
import com.velrizo.epubreader.library.ReadProgress;
import com.velrizo.mylibrary.core.resources.Localizer;

/**
 * The row button of a book: info, hide or show, delete.
 */
class BookOperationsListener implements View.OnClickListener, DialogInterface.OnClickListener {
    BookOperationsListener(LibraryTreeAdapter libraryTreeAdapter, ReadProgress readProgress) {
        adapter = libraryTreeAdapter;
        book = readProgress;
    }

    private String text(String key) {
        return Localizer.resource("library").getResource(key).getValue();
    }

    @Override
    public void onClick(View v) {
        // Read when the menu opens, so the middle item names the action a tap would take.
        boolean hidden = BookFilter.getInstance().isHidden(book);
        new AlertDialog.Builder(adapter.activity).setTitle(book.getTitle())
                .setItems(new String[] { text("bookInfo"), text(hidden ? "showBook" : "hideBook"), text("deleteBook") }, this)
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LibraryActivity activity = adapter.activity;
        // Indexes follow the items array: 0 is info, 1 is hide or show, 2 is delete.
        if (which == 0) {
            activity.startActivityForResult(new Intent(activity, BookInfoActivity.class).putExtra("CurrentBookPath", book.file.getPath()), 1);
        } else if (which == 1) {
            BookFilter.getInstance().setHidden(book, !BookFilter.getInstance().isHidden(book));
            adapter.setNodes(activity.getCurrentNode().getChildren());
        } else {
            int position = 0;
            // Finds the book's row by identity; e.g. with rows A, B, C and the book B it stops at
            // 1. It never passes the last row, so the position stays inside the list.
            while (position < adapter.getCount() - 1 && adapter.getNodeAt(position).getReadProgress() != book) {
                position++;
            }
            new AlertDialog.Builder(activity).setMessage(text("deleteBookQuestion"))
                    .setPositiveButton(Localizer.resource("dialog").getResource("button").getResource("yes").getValue(),
                            new RemoveBookClickListener(activity, book, position))
                    .setNegativeButton(Localizer.resource("dialog").getResource("button").getResource("no").getValue(), null)
                    .show();
        }
    }

    final LibraryTreeAdapter adapter;
    private final ReadProgress book;
}
