/*
 * Shared constants: storage directories under external storage, the update address, numeric codes
 * for book and catalog entry kinds, MIME types and link relations for catalog feeds, template
 * placeholders, and thumbnail sizes.
 */
package com.velrizo.epubreader;

import android.os.Environment;

public final class EpubReaderConstants {
	public static final String appDirName = "epubReader";

	// parents come before children: createDirectories makes one level at a time
	public static final String documentDir = Environment.getExternalStorageDirectory().getPath() + "/document";
	public static final String readerDir = documentDir + "/" + appDirName;
	public static final String epubDir = readerDir + "/epub";
	public static final String cacheDir = readerDir + "/cache";
	public static final String tempDir = readerDir + "/temp";
	public static final String imagesDir = readerDir + "/images";
	public static final String txtDir = readerDir + "/txt";
	public static final String mobiDir = readerDir + "/mobi";
	public static final String backupDir = readerDir + "/backup";
	// file name prefixes; the image extension is appended
	public static final String coverDir = tempDir + "/cover";
	public static final String thumbDir = tempDir + "/thumb";

	// not final: read once from the setting, and tests point it at their own stand-in
	public static String updateUrl = System.getProperty("epubreader.updateUrl", "http://localhost:8321/update");

	/**
	 * Book kinds; openBookType and subCatalogType share the value 1, so a code only has meaning
	 * within its own group.
	 */
	public static final int catalogBookType = 0;
	public static final int openBookType = 1;

	public static final int subCatalogType = 1;
	public static final int loadMoreType = 2;
	public static final int bookEntryType = 3;
	public static final int webPageType = 4;

	public static final String htmlMimeType = "text/html";
	public static final String xhtmlMimeType = "application/xhtml+xml";
	public static final String atomMimeType = "application/atom+xml";
	public static final String epubMimeType = "application/epub+zip";

	public static final String searchRel = "search";
	public static final String nextRel = "next";
	public static final String stanzaCoverRel = "x-stanza-cover-image";
	public static final String coverThumbRel = "x-stanza-cover-image-thumbnail";
	/**
	 * A regular expression matching the literal text {searchTerms}; the braces are escaped because
	 * they are quantifier syntax.
	 */
	public static final String searchTermsPattern = "\\{searchTerms\\}";
	public static final String base64Prefix = "base64,";

	public static final String titlePlaceholder = "@@TITLE@@";
	public static final String authorPlaceholder = "@@AUTHOR@@";
	public static final String contentPlaceholder = "@@CONTENT@@";
	public static final String coverPlaceholder = "@@COVER@@";

	/**
	 * Width and height pairs for the medium and large thumbnail sizes.
	 */
	public static final int thumbWidthMedium = 75;
	public static final int thumbHeightMedium = 110;
	public static final int thumbWidthLarge = 118;
	public static final int thumbHeightLarge = 171;
}
