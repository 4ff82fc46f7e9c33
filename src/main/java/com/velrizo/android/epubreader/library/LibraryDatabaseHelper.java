/*
 * Opens the private books.db database, runs the upgrade task from the stored version when that
 * version is below 19, and then compiles an insert for the recent-books list. The upgradeStep
 * methods, numbered 0 to 18, each run the SQL for one schema change. They create tables for books,
 * authors, tags, recent books, bookmarks, reading state, visited links and catalog logins, and
 * they add columns, indexes and delete triggers. saveRecentBookIds runs its updater inside one
 * transaction.
 */
package com.velrizo.android.epubreader.library;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;

import com.velrizo.epubreader.model.CatalogStore;

import java.util.List;

/**
 * Opens books.db, bringing its schema up to version 19 step by step.
 */
public class LibraryDatabaseHelper extends CatalogStore {

    /**
     * Reusable insert of one book_id into RecentBooks, prepared once per helper.
     */
    final SQLiteStatement insertStatement;

    public LibraryDatabaseHelper(Context context, String instanceTag) {
        super(context.openOrCreateDatabase("books.db", Context.MODE_PRIVATE, null));
        if (database.getVersion() < 19) {
            new DatabaseUpgradeTask(this, database.getVersion()).run();
        }
        // Compiled only after the upgrade, since preparing it needs the RecentBooks table to
        // exist.
        insertStatement = database.compileStatement("INSERT INTO RecentBooks (book_id) VALUES (?)");
    }

    @Override
    public void saveRecentBookIds(List ids) {
        // If the updater throws, setTransactionSuccessful is never reached and endTransaction
        // rolls back, so the stored list stays as it was.
        database.beginTransaction();
        try {
            new RecentBooksUpdater(this, ids).run();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    void upgradeStep0() {
        database.execSQL("CREATE TABLE Books(book_id INTEGER PRIMARY KEY, encoding TEXT, language TEXT, title TEXT NOT NULL, file_name TEXT UNIQUE NOT NULL)");
    }

    void upgradeStep1() {
        database.execSQL("CREATE TABLE Authors(author_id INTEGER PRIMARY KEY, name TEXT UNIQUE NOT NULL)");
    }

    void upgradeStep2() {
        database.execSQL("CREATE TABLE BookAuthor(author_id INTEGER NOT NULL REFERENCES Authors, book_id INTEGER NOT NULL REFERENCES Books, author_index INTEGER NOT NULL, UNIQUE(author_id, book_id))");
    }

    void upgradeStep3() {
        database.execSQL("CREATE TABLE Tags(tag_id INTEGER PRIMARY KEY, name TEXT UNIQUE NOT NULL)");
    }

    void upgradeStep4() {
        database.execSQL("CREATE TABLE BookTag(tag_id INTEGER NOT NULL REFERENCES Tags, book_id INTEGER NOT NULL REFERENCES Books, UNIQUE(tag_id, book_id))");
    }

    void upgradeStep5() {
        database.execSQL("CREATE TABLE RecentBooks(book_index INTEGER PRIMARY KEY, book_id INTEGER REFERENCES Books)");
    }

    void upgradeStep6() {
        database.execSQL("CREATE TABLE Bookmarks(bookmark_id INTEGER PRIMARY KEY, book_id INTEGER NOT NULL REFERENCES Books, bookmark_text TEXT NOT NULL, creation_time INTEGER NOT NULL, model_id TEXT, paragraph INTEGER NOT NULL, word INTEGER NOT NULL, char INTEGER NOT NULL, visible INTEGER NOT NULL DEFAULT 1)");
    }

    void upgradeStep7() {
        database.execSQL("CREATE TABLE BookState(book_id INTEGER PRIMARY KEY REFERENCES Books, paragraph INTEGER NOT NULL, word INTEGER NOT NULL, char INTEGER NOT NULL)");
    }

    void upgradeStep8() {
        // The default fills the new column with 0 for rows already in Books; the same holds for
        // hidden and image_index below.
        database.execSQL("ALTER TABLE Books ADD COLUMN progress INTEGER NOT NULL DEFAULT 0");
    }

    void upgradeStep9() {
        database.execSQL("CREATE TABLE VisitedHyperlinks(book_id INTEGER NOT NULL REFERENCES Books, hyperlink_id TEXT NOT NULL, UNIQUE(book_id, hyperlink_id))");
    }

    void upgradeStep10() {
        database.execSQL("ALTER TABLE Books ADD COLUMN hidden INTEGER NOT NULL DEFAULT 0");
    }

    void upgradeStep11() {
        database.execSQL("ALTER TABLE Books ADD COLUMN image_index INTEGER NOT NULL DEFAULT 0");
    }

    void upgradeStep12() {
        database.execSQL("CREATE TABLE CatalogCredentials(site TEXT PRIMARY KEY, username TEXT NOT NULL, password TEXT NOT NULL)");
    }

    void upgradeStep13() {
        database.execSQL("CREATE TABLE CatalogCookies(site TEXT NOT NULL, name TEXT NOT NULL, value TEXT NOT NULL, UNIQUE(site, name))");
    }

    void upgradeStep14() {
        // This index and the next two speed up lookups and deletes by book_id, which the delete
        // trigger runs.
        database.execSQL("CREATE INDEX BookAuthor_book ON BookAuthor(book_id)");
    }

    void upgradeStep15() {
        database.execSQL("CREATE INDEX BookTag_book ON BookTag(book_id)");
    }

    void upgradeStep16() {
        database.execSQL("CREATE INDEX Bookmarks_book ON Bookmarks(book_id)");
    }

    void upgradeStep17() {
        // Deleting a book removes its rows in every table that refers to it by book_id.
        database.execSQL("CREATE TRIGGER Books_delete AFTER DELETE ON Books BEGIN "
                + "DELETE FROM BookAuthor WHERE book_id=OLD.book_id; DELETE FROM BookTag WHERE book_id=OLD.book_id; "
                + "DELETE FROM RecentBooks WHERE book_id=OLD.book_id; DELETE FROM Bookmarks WHERE book_id=OLD.book_id; "
                + "DELETE FROM BookState WHERE book_id=OLD.book_id; DELETE FROM VisitedHyperlinks WHERE book_id=OLD.book_id; END");
    }

    void upgradeStep18() {
        // Removes an author or tag once its last link is gone. E.g. deleting a book whose only
        // author is X removes its BookAuthor row through Books_delete; this trigger then finds no
        // other link to X and deletes X from Authors.
        database.execSQL("CREATE TRIGGER BookAuthor_delete AFTER DELETE ON BookAuthor BEGIN "
                + "DELETE FROM Authors WHERE author_id=OLD.author_id AND NOT EXISTS (SELECT 1 FROM BookAuthor WHERE author_id=OLD.author_id); END");
        database.execSQL("CREATE TRIGGER BookTag_delete AFTER DELETE ON BookTag BEGIN "
                + "DELETE FROM Tags WHERE tag_id=OLD.tag_id AND NOT EXISTS (SELECT 1 FROM BookTag WHERE tag_id=OLD.tag_id); END");
    }
}
