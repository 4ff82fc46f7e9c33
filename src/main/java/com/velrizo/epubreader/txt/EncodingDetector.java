package com.velrizo.epubreader.txt;

import org.mozilla.universalchardet.UniversalDetector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Guesses the character encoding of a text file from its first 64 KiB.
 */
public class EncodingDetector {
	/**
	 * The position in this array is what detect returns. Index 0, UTF-8, is also the fallback.
	 */
	public static final String[] ENCODINGS = { "UTF-8", "GB18030", "BIG5", "UTF-16LE", "UTF-16BE",
			"WINDOWS-1252", "SHIFT_JIS", "EUC-KR" };

	/**
	 * Returns the index of the detected encoding in ENCODINGS, 0 when unknown.
	 */
	public int detect(File file) {
		UniversalDetector detector = new UniversalDetector(null);
		InputStream stream = null;
		try {
			stream = new FileInputStream(file);
			byte[] buffer = new byte[4096];
			int total = 0;
			int count;
			// Reads in 4 KiB chunks. It stops at end of file, once the detector is sure, or once
			// 65536 bytes have been read. The last chunk can pass that limit by up to 4095 bytes.
			while (total < 65536 && !detector.isDone() && (count = stream.read(buffer)) > 0) {
				detector.handleData(buffer, 0, count);
				total += count;
			}
			detector.dataEnd();
		} catch (IOException e) {
			// A read error gives 0, the same as an unknown encoding.
			return 0;
		} finally {
			try {
				if (stream != null)
					stream.close();
			} catch (IOException e) {
			}
		}
		// Null when nothing was detected. equalsIgnoreCase(null) is false, so the result is then
		// 0.
		String name = detector.getDetectedCharset();
		for (int i = 0; i < ENCODINGS.length; i++) {
			if (ENCODINGS[i].equalsIgnoreCase(name))
				return i;
		}
		return 0;
	}
}
