/*
 * Brings the library database schema forward from a stored version, running the helper's numbered
 * upgrade steps on its shared database and then stamping the new version. It is a Runnable, so the
 * caller decides which thread runs it.
 */
package com.velrizo.android.epubreader.library;

/**
 * Runs every upgrade step from fromVersion up to 18 in one transaction, then marks the schema as
 * version 19.
 */
class DatabaseUpgradeTask implements Runnable {

    final LibraryDatabaseHelper dbHelper;
    private final int fromVersion;

    DatabaseUpgradeTask(LibraryDatabaseHelper dbHelper, int fromVersion) {
        this.dbHelper = dbHelper;
        this.fromVersion = fromVersion;
    }

    @Override
    public void run() {
        dbHelper.database.beginTransaction();
        // No case has a break, so execution enters at fromVersion and falls through to the end.
        // For example, fromVersion 16 runs steps 16, 17 and 18. A value above 18 or below 0 runs
        // no steps, yet the version is still set to 19.
        switch (fromVersion) {
            case 0:
                dbHelper.upgradeStep0();
            case 1:
                dbHelper.upgradeStep1();
            case 2:
                dbHelper.upgradeStep2();
            case 3:
                dbHelper.upgradeStep3();
            case 4:
                dbHelper.upgradeStep4();
            case 5:
                dbHelper.upgradeStep5();
            case 6:
                dbHelper.upgradeStep6();
            case 7:
                dbHelper.upgradeStep7();
            case 8:
                dbHelper.upgradeStep8();
            case 9:
                dbHelper.upgradeStep9();
            case 10:
                dbHelper.upgradeStep10();
            case 11:
                dbHelper.upgradeStep11();
            case 12:
                dbHelper.upgradeStep12();
            case 13:
                dbHelper.upgradeStep13();
            case 14:
                dbHelper.upgradeStep14();
            case 15:
                dbHelper.upgradeStep15();
            case 16:
                dbHelper.upgradeStep16();
            case 17:
                dbHelper.upgradeStep17();
            case 18:
                dbHelper.upgradeStep18();
        }
        dbHelper.database.setTransactionSuccessful();
        // The transaction is ended before VACUUM because SQLite will not vacuum inside an open
        // transaction.
        dbHelper.database.endTransaction();
        // "VACUUM" is used to recover disk space for empty pages in
        // the database file.
        dbHelper.database.execSQL("VACUUM");
        // The version is written last and outside the transaction, after the vacuum.
        dbHelper.database.setVersion(19);
    }

}
