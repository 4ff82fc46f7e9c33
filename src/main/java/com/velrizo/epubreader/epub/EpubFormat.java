/*
 * Each entry point opens the archive with jazzlib, reads the package through readBook and closes
 * the archive in a finally block through close, which ignores close errors. fillInfo copies title,
 * authors, language and subjects into the book record, accepts hands the whole text to EpubParser,
 * and getCover points at the cover image inside the archive.
 */
package com.velrizo.epubreader.epub;

import com.velrizo.epubreader.formats.BookFormat;
import com.velrizo.epubreader.library.ReadProgress;
import com.velrizo.epubreader.model.ReaderContext;
import com.velrizo.mylibrary.core.filesystem.MediaSource;
import com.velrizo.mylibrary.core.image.FileImage;
import com.velrizo.mylibrary.core.image.Image;
import com.velrizo.mylibrary.core.mime.MimeType;

import net.sf.jazzlib.ZipFile;
import nl.siegmann.epublib.domain.Author;
import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Metadata;
import nl.siegmann.epublib.epub.EpubReader;

import java.io.IOException;

/**
 * Book format for EPUB files: metadata and cover from the package document, text from the
 * spine.
 */
public class EpubFormat extends BookFormat {

	static Book readBook(ZipFile zip) throws IOException {
		// jazzlib opens a file that is not a ZIP as an archive without entries
		if (zip.size() == 0)
			throw new IOException("not a ZIP archive");
		// Resources are read lazily, with UTF-8 as their encoding.
		return new EpubReader().readEpubLazy(zip, "UTF-8");
	}

	/**
	 * The directory of the package document inside the archive; resource hrefs are relative to it.
	 */
	static String basePath(Book book) {
		String href = book.getOpfResource() != null ? book.getOpfResource().getHref() : "";
		// Keeps everything up to and including the last slash: "OEBPS/content.opf" gives "OEBPS/",
		// and a package at the archive root, or none, gives an empty base.
		return href.substring(0, href.lastIndexOf('/') + 1);
	}

	@Override
	public boolean accepts(ReaderContext model) {
		return new EpubParser(model).read(model.book.file);
	}

	@Override
	public boolean fillInfo(ReadProgress item) {
		ZipFile zip = null;
		try {
			zip = new ZipFile(item.file.getPath());
			Metadata metadata = readBook(zip).getMetadata();
			String title = metadata.getFirstTitle();
			// An empty or missing title falls back to the file's base name.
			item.setTitle(title != null && title.length() > 0 ? title : item.file.getBaseName());
			boolean first = true;
			for (Author author : metadata.getAuthors()) {
				// Joins first and last name and trims, so an author with only a last name yields
				// just that name.
				String name = ((author.getFirstname() != null ? author.getFirstname() : "") + " "
						+ (author.getLastname() != null ? author.getLastname() : "")).trim();
				// The first author is set and each later one added, keeping their package order.
				if (first)
					item.setAuthor(name);
				else
					item.addAuthor(name);
				first = false;
			}
			item.setLanguage(metadata.getLanguage());
			for (String subject : metadata.getSubjects())
				item.addTag(subject);
			item.setEncoding("UTF-8");
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(zip);
		}
	}

	static void close(ZipFile zip) {
		try {
			if (zip != null)
				zip.close();
		} catch (IOException e) {
		}
	}

	@Override
	public boolean matches(MediaSource file) {
		return "epub".equalsIgnoreCase(file.getExtension());
	}

	@Override
	public Image getCover(MediaSource file) {
		ZipFile zip = null;
		try {
			zip = new ZipFile(file.getPath());
			Book book = readBook(zip);
			if (book.getCoverImage() == null)
				return null;
			return new FileImage(MimeType.IMAGE,
					MediaSource.fromPath(file.getPath() + ":" + basePath(book) + book.getCoverImage().getHref()));
		} catch (IOException e) {
			return null;
		} finally {
			close(zip);
		}
	}

	@Override
	public String getCoverPath(MediaSource file) {
		return null;
	}
}
