/*
 * Directory paths rooted at external storage. Each directory setting is a new PreferenceKey in
 * group "Files" with a default under document/epubReader. App data lives inside the books
 * directory's value, with thumbs, cache and books below it, so changing that setting moves all
 * three.
 */
package com.velrizo.epubreader;

import android.os.Environment;

import com.velrizo.mylibrary.core.options.PreferenceKey;

public abstract class StoragePaths {
	public static String getExternalStoragePath() {
		return Environment.getExternalStorageDirectory().getPath();
	}
	
	public static PreferenceKey getBooksDirectory() {
		return new PreferenceKey(
				"Files", 
				"BooksDirectory", 
				getExternalStoragePath() + "/document/epubReader");
	}
	
	public static PreferenceKey getUpdatesDirectory() {
		return new PreferenceKey(
				"Files", 
				"UpdatesDirectory", 
				getExternalStoragePath() + "/document/epubReader/updates");
	}
	
	public static PreferenceKey getFontsDirectory() {
		return new PreferenceKey(
				"Files", 
				"FontsDirectory", 
				getExternalStoragePath() + "/document/epubReader/Fonts");
	}
	public static PreferenceKey getWallpapersDirectory() {
		return new PreferenceKey(
				"Files", 
				"WallpapersDirectory", 
				getExternalStoragePath() + "/document/epubReader/Wallpapers");
	}
	/**
	 * Hidden directory, because its name begins with a dot.
	 */
	public static String getAppDataPath() {
		return getBooksDirectory().getValue() + "/.epubReader";
	}
	
	public static String getThumbsPath(){
		return getAppDataPath() + "/thumbs";
	}
    
	public static String getCachePath(){
		return getAppDataPath() + "/cache";
	}
	
	public static String getBookStoragePath(){
		return getAppDataPath() + "/books";
	}	
}
