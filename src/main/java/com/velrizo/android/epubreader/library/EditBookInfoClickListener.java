/*
 * Opens the book-metadata editor for the book shown on the info screen, passing the book's path as
 * the "CurrentBookPath" extra.
 */
package com.velrizo.android.epubreader.library;

import android.content.Intent;
import android.view.View;

import com.velrizo.android.epubreader.preferences.EditBookInfoActivity;

class EditBookInfoClickListener implements View.OnClickListener {
    EditBookInfoClickListener(BookInfoActivity bookInfoActivity) {
        activity = bookInfoActivity;
    }

    @Override
    public void onClick(View v)
    {
        Intent intent = new Intent(activity.getApplicationContext(), EditBookInfoActivity.class);
        intent.putExtra("CurrentBookPath", activity.book.getPath());
        // Request code 1 is what BookInfoActivity's result callback receives when the editor
        // finishes.
        activity.startActivityForResult(intent, 1);
    }

    final BookInfoActivity activity;
}
