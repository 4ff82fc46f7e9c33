/*
 * Resolves a path string once, at creation, to either a plain file or a ZIP entry. Every later
 * method branches on whether an entry name was found. Streams over an entry keep their ZipFile
 * open until the stream itself is closed.
 */
package com.velrizo.mylibrary.core.filesystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A plain file or directory, or an entry of a ZIP archive written as "archive:entry" (for
 * example "/sdcard/book.epub:OEBPS/a.mp3").
 */
public final class MediaSource {
	private final String path;
	private final File file;
	private final String entryName;

	private MediaSource(String path, File file, String entryName) {
		this.path = path;
		this.file = file;
		this.entryName = entryName;
	}

	public static MediaSource fromPath(String path) {
		// Tries colons from left to right and takes the first prefix that is an existing file; a
		// colon at index 0 never splits. If no prefix is a file, the whole path, colons included,
		// is a plain file.
		for (int i = path.indexOf(':'); i > 0; i = path.indexOf(':', i + 1)) {
			final File archive = new File(path.substring(0, i));
			if (archive.isFile()) {
				return new MediaSource(path, archive, path.substring(i + 1));
			}
		}
		return new MediaSource(path, new File(path), null);
	}

	public String getPath() {
		return path;
	}

	public InputStream getInputStream() throws IOException {
		if (entryName == null) {
			return new FileInputStream(file);
		}
		final ZipFile zip = new ZipFile(file);
		final ZipEntry entry = zip.getEntry(entryName);
		if (entry == null) {
			zip.close();
			throw new FileNotFoundException(path);
		}
		// Closing this stream also closes the archive it reads from.
		return new FilterInputStream(zip.getInputStream(entry)) {
			@Override
			public void close() throws IOException {
				super.close();
				zip.close();
			}
		};
	}

	private String getName() {
		return entryName == null ? file.getName() : entryName.substring(entryName.lastIndexOf('/') + 1);
	}

	public String getExtension() {
		final String name = getName();
		// The last dot wins: "a.tar.gz" gives "gz", and a name with no dot gives "". The result is
		// lower-cased, so isArchive also accepts "BOOK.EPUB".
		final int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
	}

	public String getBaseName() {
		final String name = getName();
		final int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	public boolean exists() {
		if (entryName == null) {
			return file.exists();
		}
		try {
			final ZipFile zip = new ZipFile(file);
			try {
				return zip.getEntry(entryName) != null;
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	public boolean isArchive() {
		final String extension = getExtension();
		return entryName == null && file.isFile() && (extension.equals("zip") || extension.equals("epub"));
	}

	public boolean isDirectory() {
		return entryName == null && file.isDirectory();
	}

	public boolean isReadable() {
		return entryName == null && file.canRead();
	}
}
