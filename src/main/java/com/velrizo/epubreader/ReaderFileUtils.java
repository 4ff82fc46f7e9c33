/*
 * Static helpers for the reader's files, images, network requests and storage. Bitmaps are shrunk
 * to a thumbnail box that depends on screen resolution, saved, loaded and decoded from base64
 * text. Cache, thumbnail and epub file names are MD5 digests of URLs placed under directories from
 * EpubReaderConstants and StoragePaths, which createDirectories makes. HTTP requests carry a user
 * agent from buildUserAgent and, in openConnection, Basic credentials from encodeBasicCredentials.
 * The two databases are copied to and from a backup directory.
 */
package com.velrizo.epubreader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.velrizo.android.dictionary.DictionaryEntry;
import com.velrizo.android.dictionary.DictionaryManager;
import com.velrizo.android.epubreader.network.BookDownloaderService;
import com.velrizo.epubreader.network.reference.ReferenceType;
import com.velrizo.mylibrary.core.application.AppInfo;
import com.velrizo.mylibrary.ui.android.library.MyAndroidApplication;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ReaderFileUtils {
    /**
     * Fits the bitmap inside the medium thumbnail box, or the large box on high-resolution
     * screens, keeping the aspect ratio. Width is fixed first and height second. For a 600x900
     * bitmap in a 200x250 box: width 200, height 200*900/600 = 300, then width 200*250/300 ≈ 166.7
     * and height 250. Bitmaps already inside the box are returned unchanged.
     */
    public static Bitmap fitBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			int width = EpubReaderConstants.thumbWidthMedium;
			int height = EpubReaderConstants.thumbHeightMedium;
			MyAndroidApplication app = MyAndroidApplication.getInstance();
			if ((app != null) && app.screenInfo.isHighResolution()) {
				width = EpubReaderConstants.thumbWidthLarge;
				height = EpubReaderConstants.thumbHeightLarge;
			}

			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			if (bitmapWidth > width || bitmapHeight > height) {
				float newBitmapWidth = bitmapWidth;
				float newBitmapHeight = bitmapHeight;

				if (bitmapWidth > width) {
					newBitmapWidth = width;
					// All operands are ints here, so the new height is truncated before it is
					// stored as a float.
					newBitmapHeight = (width * bitmapHeight)
							/ bitmapWidth;
				}
				if (newBitmapHeight > height) {
					newBitmapWidth = (newBitmapWidth * height)
							/ newBitmapHeight;
					newBitmapHeight = height;
				}

				bitmap = scaleBitmap(bitmap, newBitmapWidth, newBitmapHeight);
			}
		}
		return bitmap;
	}

	/**
	 * Stretches to the exact target size, so the aspect ratio is not kept. The sizes are compared
	 * after truncation to int, so a 200x300 bitmap asked for 200.6x300.4 is returned as is.
	 */
	public static Bitmap scaleBitmap(final Bitmap bitmap, final float width,
			final float height) {
		if (bitmap != null) {
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			if (bitmapWidth != (int) width || bitmapHeight != (int) height) {
				float scaleWidth = width / bitmapWidth;
				float scaleHeight = height / bitmapHeight;
				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);
				return Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
			}
		}
		return bitmap;
	}

	public static Bitmap scaleBitmapPercent(final Bitmap bitmap, final int percent) {
		// 100 percent returns the same object; for example 50 scales both sides by 0.5.
		if (bitmap != null && percent != 100) {
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			float scale = percent / 100f;
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			return Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
		}
		return bitmap;
	}
	
	
	public static Bitmap decodeBitmap(byte[] data) {
		int length = data.length;
		Bitmap bitmap = null;

		// An empty array gives null instead of being passed to the decoder.
		if (length != 0) {
			bitmap = BitmapFactory.decodeByteArray(data, 0, length);
		}
		return bitmap;
	}

	/**
	 * Slash-separated agent string: app directory name, app version, "Android", release, SDK
	 * level, device model, then "hdpi" on high-resolution screens or "mdpi" otherwise.
	 */
	public static String buildUserAgent() {
		MyAndroidApplication app = MyAndroidApplication.getInstance();
		String size = "mdpi";
		if ((app != null) && app.screenInfo.isHighResolution()) {
			size = "hdpi";
		}
		return (EpubReaderConstants.appDirName) + "/" + AppInfo.getInstance().getVersion() + "/Android/"
				+ Build.VERSION.RELEASE + "/" + Build.VERSION.SDK + "/"
				+ Build.MODEL + "/" + size;
	}
	
	/**
	 * Splits milliseconds into hours, minutes and seconds, each padded to two digits. The hours
	 * part is dropped when it is zero: 3,725,000 ms gives "01:02:05", 125,000 ms gives "02:05".
	 */
	public static String formatDuration(final Long time) {
		long days = time / (24 * 60 * 60 * 1000);
		long hours = (time - days * 24 * 60 * 60 * 1000) / (60 * 60 * 1000);
		long minutes = (time - days * 24 * 60 * 60 * 1000 - hours * 60 * 60 * 1000) / (60 * 1000);
		long seconds = (time - days * 24 * 60 * 60 * 1000 - hours * 60 * 60 * 1000 - minutes * 60 * 1000)/ (1000);
		String hoursString = "";
		if (hours < 10) hoursString = "0" + hours; else hoursString = hours + "";  
		hoursString += ":";
		if (hours <= 0) hoursString = "";
		String minutesString = "";
		if (minutes < 10) minutesString = "0" + minutes; else minutesString = minutes + "";  
		String secondsString = "";
		if (seconds < 10) secondsString = "0" + seconds; else secondsString = seconds + "";  
		return hoursString + minutesString + ":" +  secondsString;
	}
    
	public static String getSiteRoot(String url) {
		String result = "";
		if (url.indexOf("://") >= 0) {
			try {
				URL u = new URL(url);
				result = u.getProtocol() + "://" + u.getHost();
			} catch (Exception x) {
			}
		}
		return result;
	}

	/**
	 * Maps a URL to a per-type cache file. The reader directory prefix is removed, slashes and
	 * dots become underscores, the result is MD5-hashed and a suffix added: 0 thumb, 1 cover, 2
	 * intro, 3 info; any other type gets none.
	 */
	public static String getCacheFilePath(String url, int fileType) {
		if(url.equals("")) return "";
		String fileName = "";
		String urlPrefix = (EpubReaderConstants.readerDir) + "/";
		// replaceFirst treats the prefix as a regular expression.
		url = url.replaceFirst(urlPrefix, "");
		
		url = url.replace("/", "_");
		url = url.replace(".", "_");
		
		fileName = md5(url);
		if(fileType == 1 )
			fileName += "_cover"; 
		if(fileType == 0 )
			fileName += "_thumb"; 
		if(fileType == 2 )
			fileName += "_intro"; 
		if(fileType == 3 )
			fileName += "_info"; 
		
		return (EpubReaderConstants.cacheDir) + "/" + fileName;
	}
	
	/**
	 * Absolute http or https links are returned unchanged. Others are joined to the base from
	 * getBaseUrl, adding a slash only when neither side has one.
	 */
	public static String resolveUrl(String basePath, String link) {
		String base = getBaseUrl(basePath);
		if (link.startsWith("http://") || link.startsWith("https://")) {
			return link;
		}
		if (base.endsWith("/") || link.startsWith("/")) {
			return base + link;
		} else {
			return base + "/" + link;
		}
	}

	/**
	 * Opens a GET request. Returns null if the URL cannot be parsed or opened, and the unconnected
	 * connection if connect itself fails, so callers must check both.
	 */
	public static HttpURLConnection openConnection(final Activity activity,
			final String url, final String username, final String password,
			final String session) {
		HttpURLConnection conn = null;
		try {
			URL surl = new URL(url);
			// This setting is static and applies to every HttpURLConnection in the process.
			HttpURLConnection.setFollowRedirects(true);
			conn = (HttpURLConnection) surl.openConnection();

			conn.setConnectTimeout(20000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept", "*/*");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("User-Agent", buildUserAgent());
			conn.setRequestProperty("Custom-User-Agent", buildUserAgent());
			
			// The Authorization header is sent on every request, even when username and password
			// are empty.
			conn.setRequestProperty("Authorization",
					"Basic " + encodeBasicCredentials(username, password));

			conn.setRequestProperty("cookie", session);
			conn.setRequestProperty("Reader-Accept-Language", Locale.getDefault().getCountry());

			conn.connect();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return conn;
	}
  
	/**
	 * Walks header fields by index until one is null and keeps each Set-Cookie line. The key is
	 * the text before the first "=", the value the rest including "=" plus an added ";": "a=1;
	 * Path=/" gives key "a", value "=1; Path=/;".
	 */
	public static HashMap getCookies(HttpURLConnection huc) {
		HashMap cookies = new HashMap();
		Map headerFields = huc.getHeaderFields();
		
		for(int i=0; huc.getHeaderField(i) != null; i++){
			if (huc.getHeaderFieldKey(i) !=null &&
					huc.getHeaderFieldKey(i).toLowerCase().equals("set-cookie")) {
				String s = huc.getHeaderField(i) + ";";
				int begin = s.indexOf("=");
				if (begin>0){
					cookies.put(s.substring(0,begin), s.substring(begin,s.length()));
				}
			}
		}
		return cookies;
	}
	
	/**
	 * Explicit intent: the file always opens in the reader activity, with a file URI.
	 */
	public static void openBookFile(final Activity activity, final File file) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.fromFile(file), activity, com.velrizo.android.epubreader.epubReader.class));
	}


	/**
	 * Hands the download to BookDownloaderService. The URL goes both as intent data and as the
	 * clean-URL extra, and no certificate is passed.
	 */
	public static void startDownload(final Activity activity, final String url,
			final String title, final String authInfo, final int fileType) {
		activity.startService(new Intent(Intent.ACTION_VIEW, Uri.parse(url),
				activity.getApplicationContext(), BookDownloaderService.class)
				.putExtra("com.velrizo.android.epubreader.network.BookFormat", fileType)
				.putExtra("com.velrizo.android.epubreader.network.ReferenceType", ReferenceType.Book)
				.putExtra("com.velrizo.android.epubreader.network.CleanURL", url)
				.putExtra("com.velrizo.android.epubreader.network.Title", title)
				.putExtra("com.velrizo.android.epubreader.network.SSLCertificate", (String) null)
				.putExtra("com.velrizo.network.authinfo", authInfo));
	}
    
	public static void saveBitmap(final Bitmap bitmap, final String localPath) {
		File f = new File(localPath);
		try {
			OutputStream out = new BufferedOutputStream(new FileOutputStream(f));
			// PNG is lossless, so the quality value 80 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}      
	}
    
	/* base64 */
	private static byte[] base64Alphabet = { 'A', 'B', 'C', 'D', 'E', 'F', 'G',
			'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
			'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g',
			'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
			'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', '+', '/' };
    
	/**
	 * Reverse of base64Alphabet. '=' maps to 0 so padding adds no bits; any other character
	 * outside the alphabet throws.
	 */
	private static int base64Index(final char byteValue) {
		if ((byteValue >= 'A') && (byteValue <= 'Z'))
			return byteValue - 'A';
		else if ((byteValue >= 'a') && (byteValue <= 'z'))
			return byteValue - 'a' + 26;
		else if ((byteValue >= '0') && (byteValue <= '9'))
			return byteValue - '0' + 26 + 26;
		else {
			switch (byteValue) {
			case '+':
				return 62;
			case '/':
				return 63;
			case '=':
				return 0;
			default:
				throw new RuntimeException("unexpected code: " + byteValue);
			}
		}
	}

	/**
	 * Decodes one group of four characters at a time into 24 bits and up to three bytes.
	 * Whitespace is skipped only between groups, and each group must be complete or charAt throws.
	 * Example "TWE=": 19, 22, 4, 0 give 'M' and 'a', then '=' in the fourth place stops.
	 */
	private static void decodeBase64Into(final String encodedString,
			final OutputStream out) throws IOException {
		int stringLength = encodedString.length();
		int i = 0;

		while (true) {
			if ((i < stringLength) && (encodedString.charAt(i) <= ' ')) {
				++i;
				continue;
			}
			if (i == stringLength)
				return;
			int indexCode0 = base64Index(encodedString.charAt(i + 0));
			int indexCode1 = base64Index(encodedString.charAt(i + 1));
			int indexCode2 = base64Index(encodedString.charAt(i + 2));
			int indexCode3 = base64Index(encodedString.charAt(i + 3));
			final int decodedCode = (indexCode0 << 18) + (indexCode1 << 12)
					+ (indexCode2 << 6) + indexCode3;
			final int byte0 = (decodedCode >> 16) & 0xff;
			out.write(byte0);
			// Padding in the third place means the group held one byte, in the fourth place two;
			// either ends the decoding.
			if (encodedString.charAt(i + 2) == '=')
				return;
			final int byte1 = (decodedCode >> 8) & 0xff;
			out.write(byte1);
			if (encodedString.charAt(i + 3) == '=')
				return;
			final int byte2 = decodedCode & 0xff;
			out.write(byte2);
			i += 4;
		}
	}


	/**
	 * Overwrites any existing file at localPath; errors are passed to the caller.
	 */
	public static void writeBytes(byte[] content, String localPath)
			throws IOException {
		File f = null;
		FileOutputStream os = null;
		try {
			f = new File(localPath);
			os = new FileOutputStream(f);
			os.write(content);
			os.close();
		} catch (IOException e) {
			throw e;
		} finally {
			if (os != null)
				os.close();
		}
	}


	/**
	 * With backup true, both databases are copied into backupDir. Otherwise this is a restore: the
	 * live files are deleted before the backups are copied over them. False if any step fails.
	 */
	public static boolean copyDatabases(final Activity activity, final boolean backup) {
		// Backup and restore use the same names on both sides, taken from the database paths.
		File oldDatabase = activity.getDatabasePath("books.db");
		File oldConfig = activity.getDatabasePath("config.db");

		File newLocation = new File(EpubReaderConstants.backupDir);
		if (!newLocation.exists()) {
			newLocation.mkdirs();
		}

		File newDatabase = new File(newLocation, oldDatabase.getName());
		File newConfig = new File(newLocation, oldConfig.getName());

		try {
			boolean copied;
			if (backup) {
				newDatabase.createNewFile();
				newConfig.createNewFile();

				// The non-short-circuit & makes the second copy run even when the first fails.
				copied = copyFile(oldDatabase, newDatabase) & copyFile(oldConfig, newConfig);
			} else {
				// nothing is deleted unless both live files are there to delete
				if (!oldConfig.isFile() || !oldDatabase.delete() || !oldConfig.delete()) {
					return false;
				}

				// Backups are copied onto the live names only after both live files were deleted,
				// so a failed copy here leaves a database missing.
				copied = copyFile(newDatabase, oldDatabase) & copyFile(newConfig, oldConfig);
			}
			return copied;
		} catch (IOException e) {
			Log.e("", e.getMessage(), e);
			return false;
		}
	}

	/**
	 * One transferTo of the whole source size. Transfer errors give false, but failures to open
	 * either file propagate as exceptions.
	 */
	public static boolean copyFile(final File src, final File dst)
			throws IOException {
		FileChannel inChannel = new FileInputStream(src).getChannel();
		FileChannel outChannel = new FileOutputStream(dst).getChannel();

		try {
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} catch (Exception e) {
			return false;
		} finally {
			if (inChannel != null) {
				inChannel.close();
			}
			if (outChannel != null) {
				outChannel.close();
			}
		}

		return true;
	}

	public static String getBaseUrl(String url) {
		String result = "";
		if (url.indexOf("://") >= 0) {
			try {
				URL u = new URL(url);
				String path = u.getPath();
				String base = path;
				if (path.indexOf(".") >= 0) { // probably it's a filename
					base = path.substring(0, path.lastIndexOf("/")); // remove file
																		// name
				}
				result = u.getProtocol() + "://" + u.getAuthority() + base;
			} catch (Exception x) {
			}
		}
		return result;
	}

	

	/**
	 * Same name as getCacheFilePath, but "" when that file does not exist yet.
	 */
	public static String getExistingCachePath(String url, int fileType) {
		String path = getCacheFilePath(url, fileType);
		File ff = new File(path);
		if (!ff.exists()) {
			path = "";
		}
		return path;
	}

	/**
	 * Base64 of "username:password" in the platform default charset, for a Basic Authorization
	 * header. Nine bytes such as "user:pass" fill a 16-byte buffer with 12 characters.
	 */
	public static String encodeBasicCredentials(final String username,
			final String password) {
		String source = username + ":" + password;
		byte[] input = source.getBytes();
		byte[] output = new byte[((input.length / 3) + 1) * 4];

		int p = 0;

		int i = 0;
		for (; i < input.length; i += 3) {
			int remain = input.length - i;
			// Three or more bytes left encode a full group; two or one left get one or two '=' pad
			// characters.
			if (remain > 2) {
				int chunk = ((input[i] & 0xff) << 16) | ((input[i + 1] & 0xff) << 8)
						| (input[i + 2] & 0xff);
				output[p++] = base64Alphabet[(chunk & 0xfc0000) >> 18];
				output[p++] = base64Alphabet[(chunk & 0x3f000) >> 12];
				output[p++] = base64Alphabet[(chunk & 0xfc0) >> 6];
				output[p++] = base64Alphabet[(chunk & 0x3f)];
			} else if (remain == 2) {
				int chunk = ((input[i] & 0xff) << 16) | ((input[i + 1] & 0xff) << 8);
				output[p++] = base64Alphabet[(chunk & 0xfc0000) >> 18];
				output[p++] = base64Alphabet[(chunk & 0x3f000) >> 12];
				output[p++] = base64Alphabet[(chunk & 0xfc0) >> 6];
				output[p++] = '=';
			} else {
				int chunk = ((input[i] & 0xff) << 16);
				output[p++] = base64Alphabet[(chunk & 0xfc0000) >> 18];
				output[p++] = base64Alphabet[(chunk & 0x3f000) >> 12];
				output[p++] = '=';
				output[p++] = '=';
			}
		}
		// only the written part; the buffer may be one block too long
		return new String(output, 0, p);
	}
	
	/**
	 * Restore needs both files, so both must exist.
	 */
	public static boolean hasDatabaseBackups() {
		File fDb = new File((EpubReaderConstants.backupDir) + "/books.db");
		File fCfg = new File((EpubReaderConstants.backupDir) + "/config.db");
		return fDb.exists() && fCfg.exists();
	}
    
	/**
	 * Concatenated hex of the digest bytes, or "" when MD5 is unavailable. Cache, thumbnail and
	 * epub file names all come from this string, so changing its format makes existing files
	 * unreachable.
	 */
	public static String md5(final String url) {
		MessageDigest m;
		String md5str = "";
		try {
			m = MessageDigest.getInstance("MD5");
			m.update(url.getBytes());
			byte s[] = m.digest();

			StringBuffer hexString = new StringBuffer();

			for (int i = 0; i < s.length; i++) {
				hexString.append(Integer.toHexString(0xFF & s[i]));
			}
			md5str = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return md5str;
	}
	

    /**
     * mkdir creates only the last path element, so a directory whose parent is missing is not
     * made. Parents must come first, as the app data directory does before the thumbs and books
     * directories inside it.
     */
    public static void createDirectories() {
    	File docDir = new File(EpubReaderConstants.documentDir);
    	if(!docDir.exists())
    		docDir.mkdir();

    	File dir = new File(EpubReaderConstants.readerDir);
    	if(!dir.exists())
    		dir.mkdir();

    	File sysEpubDir = new File(EpubReaderConstants.epubDir);
    	if(!sysEpubDir.exists())
    		sysEpubDir.mkdir();
    	
    	File cacheDir = new File(EpubReaderConstants.cacheDir);
    	if(!cacheDir.exists())
    		cacheDir.mkdir();
    	File tempDir = new File(EpubReaderConstants.tempDir);
    	if(!tempDir.exists())
    		tempDir.mkdir();

		File imagesDir = new File(EpubReaderConstants.imagesDir);
    	if(!imagesDir.exists())
    		imagesDir.mkdir();
    	else
    		renameFilesStripExtension(EpubReaderConstants.imagesDir);
    	
    	File txtDir = new File(EpubReaderConstants.txtDir);
    	if(!txtDir.exists())
    		txtDir.mkdir();

    	File mobiDir = new File(EpubReaderConstants.mobiDir);
    	if(!mobiDir.exists())
    		mobiDir.mkdir();

    	File backupDir = new File(EpubReaderConstants.backupDir);
    	if(!backupDir.exists())
    		backupDir.mkdir();

    	File wallpapersDir = new File(StoragePaths.getWallpapersDirectory().getValue());
    	if(!wallpapersDir.exists())
    		wallpapersDir.mkdir();
    	
    	File fontsDir = new File(StoragePaths.getFontsDirectory().getValue());
    	if(!fontsDir.exists())
    		fontsDir.mkdir();

    	File appDataDir = new File(StoragePaths.getAppDataPath());
    	if(!appDataDir.exists())
    		appDataDir.mkdir();

    	File thumbsDir = new File(StoragePaths.getThumbsPath());
    	if(!thumbsDir.exists())
    		thumbsDir.mkdir();
        
    	File booksDir = new File(StoragePaths.getBookStoragePath());
    	if(!booksDir.exists())
    		booksDir.mkdir();
    	
    	File updatesDir = new File(StoragePaths.getUpdatesDirectory().getValue());
    	if(!updatesDir.exists())
    		updatesDir.mkdir();
    }
    

    /**
     * Reads the whole source into memory. False if the source is missing or any read or write
     * fails.
     */
    public static boolean copyFileBytes(String sourcePath, String destinationPath){
    	boolean result = false;
    	File f = new File(sourcePath);
    	if(f.exists()){
    		try{
    			byte[] content = readFileBytes(sourcePath);
    			writeBytes(content, destinationPath);
    			result = true;
    		}
    		catch(Exception x){
    		}
    	}
    	return result;
    }
    
    /**
     * Result includes the dot; a path with no dot makes substring throw.
     */
    public static String getFileExtension(String p) {
    	return p.substring(p.lastIndexOf('.'), p.length());
    }

	/**
	 * Never overwrites: nothing happens when the source is missing or the destination already
	 * exists.
	 */
	public static void renameFileIfMissing(String sourcePath,
			String destinationPath) {
		File source = new File(sourcePath);
		if (source.exists()) {
			File destination = new File(destinationPath);
			if (!destination.exists()) {
				source.renameTo(destination);
			}
		}
	}
    
	public static boolean isSdCardMounted() {
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}
    
	/**
	 * Free bytes on external storage less four blocks, so fewer than four free blocks give a
	 * negative value.
	 */
	public static long getAvailableStorage() {
		String path = Environment.getExternalStorageDirectory().getPath();
		File f = new File(path);
		long availableBlocks = 0;
		long blockSize = 0;
		
		StatFs stats = new StatFs(f.getPath());
		availableBlocks = stats.getAvailableBlocks();
		blockSize = stats.getBlockSize();
		return blockSize * (availableBlocks-4);
	}

	/** Appends text to a file */
	public static void appendToFile(String path, String text) {
		try {
			// true opens the file in append mode.
			BufferedWriter out = new BufferedWriter(new FileWriter(path, true));
			out.write(text);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
    
	public static byte[] readFileBytes(String path) throws IOException {
		FileInputStream is = null;
		byte[] content = null;
		try {
			File f = new File(path);

			is = new FileInputStream(f);
			// One read into a buffer sized by available().
			int size = is.available();
			content = new byte[size];
			is.read(content);
		} catch (Exception e) {
			throw e;
		} finally {
			if (is != null)
				is.close();
		}
		return content;
	}

	/**
	 * Renames each file in the folder to its name without the last extension, skipping directories
	 * and any file whose stripped name is already taken.
	 */
	public static void renameFilesStripExtension(String folder) {
		File f = new File(folder);
		File[] content = f.listFiles();
		for (int i=0;i<content.length;i++){
			if (!content[i].isDirectory()){
				String p = folder + "/" + content[i].getName();
				int pos = p.lastIndexOf(".");
				// Only a dot after the last slash counts, so "dir/a.b.png" becomes "dir/a.b".
				if (pos > p.lastIndexOf("/")) {
					String pp = p.substring(0, pos);
					renameFileIfMissing(p, pp);
				}
			}
		}
	}

	public static Bitmap loadBitmapFromFile(String path) {
		Bitmap result = null;
		try {
			URL aURL = new URL("file://" + path);
			URLConnection conn = aURL.openConnection();
			InputStream is = conn.getInputStream();
			result = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception x) {
		}
		return result;
	}

	/**
	 * Decodes only the text after base64Prefix; empty input or no prefix gives null.
	 */
	public static Bitmap decodeBase64Bitmap(String bmp64) {
		Bitmap result = null;
		if (!bmp64.equals(""))
		{
			int prefixIndex = bmp64.indexOf(EpubReaderConstants.base64Prefix);
			if (prefixIndex >= 0){
				String base64Data = bmp64.substring(prefixIndex+EpubReaderConstants.base64Prefix.length(), bmp64.length());
				byte[] imageAsBytes = base64Decode(base64Data);				
				
				result = BitmapFactory.decodeByteArray(imageAsBytes, 0,
						imageAsBytes.length);
			}
		}
		return result;		
	}

	public static byte[] base64Decode(final String encodedString) {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			decodeBase64Into(encodedString, baos);
		} catch (IOException e) {
			// Writing to a ByteArrayOutputStream is not expected to fail; the exception is
			// rethrown unchecked.
			throw new RuntimeException();
		}
		byte[] result = baos.toByteArray();
		try {
			baos.close();
		} catch (IOException e) {
			System.err.println("Error while decoding BASE64: " + e.toString());
		}
		return result;
	}
	
	/**
	 * readLine drops line breaks, so lines are joined with no separator. A missing file gives "".
	 */
	public static String readFileText(String path) {
		String content = "";
		File f = new File(path);
		if (f.exists()) {
			try {
				BufferedReader in = new BufferedReader(new FileReader(path));
				String str;
				while ((str = in.readLine()) != null) {
					content += str;
				}
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return content;
	}

	public static void deleteFile(String path){
		File file = new File(path);
		if(file.exists()){
			file.delete();
		}
	}


    /**
     * Thumbnail and UMD files share the thumbs directory and differ only by their name prefix.
     */
    public static String getThumbPath(String url) { 
    	String fname = "thumb-"+md5(url);
    	return StoragePaths.getThumbsPath() + '/' + fname;
    }

    public static String getUmdPath(String url) { 
    	String fname = "umd-"+md5(url);
    	return StoragePaths.getThumbsPath() + '/' + fname;
    }
    
    /**
     * Named by the plain MD5 of the URL, in the app data directory.
     */
    public static String getCachedFilePath(String url) { 
    	String fname = md5(url);
    	return StoragePaths.getAppDataPath() + '/' + fname;
    }
    
    /**
     * GET with the app user agent. Any failure gives "", since the result is set only after the
     * whole body is read.
     */
    public static String fetchText(String urlString){
    	String result = "";
    	try {
    		// open a connection to the site
    		URL url = new URL(urlString);
    		HttpURLConnection con = (HttpURLConnection) url.openConnection();
    		con.setRequestProperty("User-Agent", buildUserAgent());
    		con.connect();
    		// download the content
    		InputStream is = con.getInputStream();

    		int MAX_BUFFER_SIZE = 4096;
    		byte[] mBytes = new byte[MAX_BUFFER_SIZE];
    		int offset = 0;
    		// first a full block, then one byte at a time
    		int numRead = is.read(mBytes, 0, MAX_BUFFER_SIZE);
    		while (numRead != -1) {
    			offset += numRead;
    			if (offset == mBytes.length)
    				mBytes = Arrays.copyOf(mBytes, offset * 2);
    			numRead = is.read(mBytes, offset, 1);
    		}
    		// The whole buffer, doubled whenever it filled, is decoded. trim at the end removes the
    		// trailing zero characters, along with any leading or trailing whitespace.
    		result = new String(mBytes, "UTF-8");
    		con.disconnect();

    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	return result.trim();
    }
    
    /**
     * Cached epubs are named by the URL's MD5 with ".epub" in the epub directory.
     */
    public static boolean hasEpubCached(String url){
    	String path = (EpubReaderConstants.epubDir) + "/" + md5(url) + ".epub";
    	File f = new File(path);
    	return f.exists();
    }

    /**
     * Concatenates the dictionary entries for the word without separators, using altText for type
     * 2 entries and text for the others, then lowercases the result in the default locale.
     */
    public static String getSearchText(String word) {
		ArrayList<DictionaryEntry> list = DictionaryManager.getInstance().lookup(word);
		StringBuilder sb = new StringBuilder();
		if (list != null && list.size() > 0) {
			for (DictionaryEntry entry : list) {
				if (2 == entry.type) {
					sb.append(entry.altText);
				} else {
					sb.append(entry.text);
				}
			}
		}
		return sb.toString().toLowerCase();
	}

}
