/*
 * A library tree node that wraps either a known ReadProgress record or a filesystem entry. For an
 * entry, the record is looked up or created on first use through ReadProgress.fromFile, and the
 * cover is loaded only once a record exists. A directory lists its visible book files and
 * subdirectories as children, so this one class also builds the file tree.
 */
package com.velrizo.epubreader.library;

import com.velrizo.epubreader.formats.BookFormat;
import com.velrizo.epubreader.model.Author;
import com.velrizo.mylibrary.core.filesystem.MediaSource;
import com.velrizo.mylibrary.core.image.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A book, or a file or directory of the books directory.
 */
public class BookNode extends TreeNode {
	private final MediaSource file;
	/**
	 * Stays null until getReadProgress runs on a node built from a file, and remains null for
	 * directories and for files no format reads. bookRead marks that the lookup was done, so it is
	 * never repeated.
	 */
	private ReadProgress book;
	private boolean bookRead;
	private Image cover;
	private boolean coverRead;

	public BookNode(TreeNode parent, ReadProgress book) {
		super(parent);
		this.book = book;
		file = book.file;
		// The record is already known, so the lookup in getReadProgress is skipped.
		bookRead = true;
	}

	public BookNode(TreeNode parent, MediaSource file) {
		super(parent);
		this.file = file;
	}

	static List bookNodes(TreeNode parent, List books) {
		List nodes = new ArrayList();
		for (Iterator it = books.iterator(); it.hasNext(); ) {
			nodes.add(new BookNode(parent, (ReadProgress) it.next()));
		}
		return nodes;
	}

	/** The directories and book files in dir, by name; hidden ones are left out. */
	static List listFiles(TreeNode parent, String dir) {
		List nodes = new ArrayList();
		File[] files = new File(dir).listFiles();
		if (files != null) {
			// File sorts by pathname, which inside one directory means sorting by name.
			Arrays.sort(files);
			for (int i = 0; i < files.length; i++) {
				MediaSource source = MediaSource.fromPath(files[i].getPath());
				if (!files[i].getName().startsWith(".") && (files[i].isDirectory() || BookFormat.forFile(source) != null)) {
					nodes.add(new BookNode(parent, source));
				}
			}
		}
		return nodes;
	}

	public MediaSource getMediaSource() {
		return file;
	}

	@Override
	public ReadProgress getReadProgress() {
		if (!bookRead) {
			bookRead = true;
			if (!file.isDirectory()) {
				book = ReadProgress.fromFile(file);
			}
		}
		return book;
	}

	@Override
	public String getTitle() {
		// getReadProgress runs first so that book is filled before it is read. A node with no
		// record shows its file name instead.
		return getReadProgress() != null ? book.getTitle() : new File(file.getPath()).getName();
	}

	@Override
	public String getAuthor() {
		if (getReadProgress() == null) {
			// With no record, falls back to the titles of the first children, which for a
			// directory are its first entries.
			return super.getAuthor();
		}
		StringBuilder names = new StringBuilder();
		for (Iterator it = book.getAuthors().iterator(); it.hasNext(); ) {
			names.append(names.length() > 0 ? ", " : "").append(((Author) it.next()).name);
		}
		return names.toString();
	}

	@Override
	protected List createChildren() {
		return file.isDirectory() && file.isReadable() ? listFiles(this, file.getPath()) : new ArrayList();
	}

	@Override
	public Image getThumbnailRequest() {
		if (!coverRead && getReadProgress() != null) {
			// coverRead is set even when getCover returns null, so a missing cover is not looked
			// up again.
			coverRead = true;
			cover = BookFormat.forFile(file).getCover(file);
		}
		return cover;
	}
}
