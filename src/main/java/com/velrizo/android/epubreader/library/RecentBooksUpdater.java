/*
 * Replaces the contents of the RecentBooks table with a given list of book ids, using the helper's
 * shared database and its prepared insert statement.
 */
package com.velrizo.android.epubreader.library;

import java.util.Iterator;
import java.util.List;

class RecentBooksUpdater implements Runnable {

    final LibraryDatabaseHelper dbHelper;

    private final List bookIds;

    RecentBooksUpdater(LibraryDatabaseHelper dbHelper, List bookIds) {
        this.dbHelper = dbHelper;
        this.bookIds = bookIds;
    }

    @Override
    public void run() {
        // Every row is deleted first, so the table ends up holding exactly the list.
        dbHelper.database.delete("RecentBooks", null, null);
        for (Iterator it = bookIds.iterator(); it.hasNext(); ) {
            // Each element must be a Long, or the cast throws partway through.
            long bookId = ((Long) it.next()).longValue();
            // The id is bound to parameter 1 and the statement is reused for each id, in list
            // order.
            dbHelper.insertStatement.bindLong(1, bookId);
            dbHelper.insertStatement.execute();
        }
    }

}
