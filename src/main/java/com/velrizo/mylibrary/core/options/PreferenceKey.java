package com.velrizo.mylibrary.core.options;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velrizo.mylibrary.ui.android.library.MyAndroidApplication;

/**
 * A string option stored under (group, name) in the table config of config.db. Creating one does
 * not touch the database; it is opened on the first read or write.
 */
public class PreferenceKey {
	/**
	 * One lock for all keys, because they share the single database handle.
	 */
	private static final Object lock = new Object();
	private static SQLiteDatabase database;

	private final String group;
	private final String name;
	private final String defaultValue;

	public PreferenceKey(String group, String name, String defaultValue) {
		this.group = group;
		this.name = name;
		this.defaultValue = defaultValue;
	}

	/**
	 * Callers hold the lock. A handle closed by closeDatabase is reopened here.
	 */
	private static SQLiteDatabase database() {
		if (database == null || !database.isOpen()) {
			database = MyAndroidApplication.getInstance().openOrCreateDatabase("config.db", Context.MODE_PRIVATE, null);
			// Runs on every open; IF NOT EXISTS keeps existing rows.
			database.execSQL("CREATE TABLE IF NOT EXISTS config(groupName TEXT NOT NULL, name TEXT NOT NULL, value TEXT, PRIMARY KEY(groupName, name))");
		}
		return database;
	}

	/** Closes config.db, so the next read or write opens the file again (a restore replaces it). */
	public static void closeDatabase() {
		synchronized (lock) {
			if (database != null) {
				database.close();
			}
		}
	}

	public String getValue() {
		synchronized (lock) {
			final Cursor cursor = database().rawQuery("SELECT value FROM config WHERE groupName = ? AND name = ?",
					new String[] { group, name });
			try {
				// A missing row or a NULL value gives the default, which is not written back.
				return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : defaultValue;
			} finally {
				cursor.close();
			}
		}
	}

	public void setValue(String value) {
		synchronized (lock) {
			// The primary key makes this replace the earlier row, so there is at most one row per
			// (group, name).
			database().execSQL("INSERT OR REPLACE INTO config(groupName, name, value) VALUES (?, ?, ?)",
					new Object[] { group, name, value });
		}
	}
}
