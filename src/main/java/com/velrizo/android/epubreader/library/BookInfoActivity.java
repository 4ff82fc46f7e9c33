/*
 * Shows a stored book's title, authors, language, encoding, read percentage and cover, with
 * buttons to open it in the reader or edit its info. The book comes from the CurrentBookPath extra
 * together with its ReadProgress record. When no CatalogStore exists, onCreate first sets up the
 * library database, then builds the buttons and fills in the fields. When request 1 comes back OK,
 * the record reloads, the fields are filled again, and OK is passed on to this screen's caller.
 */
package com.velrizo.android.epubreader.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrizo.epubreader.R;
import com.velrizo.epubreader.ReaderFileUtils;
import com.velrizo.epubreader.library.ReadProgress;
import com.velrizo.epubreader.model.Author;
import com.velrizo.epubreader.model.CatalogStore;
import com.velrizo.mylibrary.core.filesystem.MediaSource;
import com.velrizo.mylibrary.core.resources.Localizer;

import java.util.Iterator;

/**
 * The library's info screen for a stored book, given by the extra "CurrentBookPath".
 */
public class BookInfoActivity extends Activity {

    MediaSource book;
    private ReadProgress record;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CatalogStore.getInstance() == null) {
            // Done before the book record is read below.
            new LibraryDatabaseHelper(this, "LIBRARY");
        }
        setContentView(R.layout.book_info);
        book = MediaSource.fromPath(getIntent().getStringExtra("CurrentBookPath"));
        record = ReadProgress.fromFile(book);
        Localizer strings = Localizer.resource("bookInfoView");
        Button open = (Button) findViewById(R.id.book_info_button_open);
        open.setText(strings.getResource("openBook").getValue());
        open.setOnClickListener(new OpenReaderClickListener(this));
        Button edit = (Button) findViewById(R.id.book_info_button_edit);
        edit.setText(strings.getResource("editInfo").getValue());
        edit.setOnClickListener(new EditBookInfoClickListener(this));
        showInfo();
    }

    private void showInfo() {
        // With no record, the buttons are still set up but the fields keep their layout defaults.
        if (record == null) {
            return;
        }
        StringBuilder authors = new StringBuilder();
        for (Iterator it = record.getAuthors().iterator(); it.hasNext(); ) {
            // Joins the names with a comma and a space: authors A and B give "A, B".
            authors.append(authors.length() > 0 ? ", " : "").append(((Author) it.next()).name);
        }
        setTitle(record.getTitle());
        ((TextView) findViewById(R.id.book_info_title)).setText(record.getTitle());
        ((TextView) findViewById(R.id.book_info_authors)).setText(authors);
        ((TextView) findViewById(R.id.book_info_language)).setText(record.getLanguage());
        ((TextView) findViewById(R.id.book_info_encoding)).setText(record.getEncoding());
        ((TextView) findViewById(R.id.book_info_percent)).setText(record.getPercent() + "%");
        // An empty string means no cached cover exists, so the library thumbnail path is used
        // instead.
        String cover = ReaderFileUtils.getExistingCachePath(book.getPath(), 1);
        // a downloaded book's cover, else the library's thumbnail
        ((ImageView) findViewById(R.id.book_info_cover)).setImageBitmap(ReaderFileUtils.loadBitmapFromFile(
                cover.equals("") ? ReaderFileUtils.getThumbPath(book.getPath()) : cover));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Needs a loaded record; results of other requests, and cancelled results, are ignored.
        if (requestCode == 1 && resultCode == RESULT_OK && record != null) {
            record.reloadInfo();
            showInfo();
            // Tells the screen that opened this one that the book info has changed.
            setResult(RESULT_OK);
        }
    }
}
