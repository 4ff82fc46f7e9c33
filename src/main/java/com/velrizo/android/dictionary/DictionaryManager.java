package com.velrizo.android.dictionary;

import com.velrizo.epubreader.StoragePaths;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Looks words up in the optional file dictionary.txt of the app data directory, one entry a line:
 * word, type, text and alternative text, separated by tabs.
 */
public class DictionaryManager {
	private static final DictionaryManager instance = new DictionaryManager();

	public static DictionaryManager getInstance() {
		return instance;
	}

	/**
	 * Reads the whole file on every call and matches the first column regardless of case. Any
	 * failure returns what was found so far: a missing file gives an empty list, and a type that
	 * is not a number ends the scan.
	 */
	public ArrayList<DictionaryEntry> lookup(String word) {
		ArrayList<DictionaryEntry> entries = new ArrayList<DictionaryEntry>();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					new FileInputStream(StoragePaths.getAppDataPath() + "/dictionary.txt"), "UTF-8"));
			for (String line; (line = in.readLine()) != null; ) {
				// The limit -1 keeps trailing empty fields, so a line ending in an empty
				// alternative text still has four fields.
				String[] fields = line.split("\t", -1);
				if (fields.length >= 4 && fields[0].equalsIgnoreCase(word)) {
					entries.add(new DictionaryEntry(Integer.parseInt(fields[1]), fields[2], fields[3]));
				}
			}
			in.close();
		} catch (Exception e) {
			// no dictionary: nothing is found
		}
		return entries;
	}
}
