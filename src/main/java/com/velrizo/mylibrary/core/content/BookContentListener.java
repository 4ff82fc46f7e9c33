package com.velrizo.mylibrary.core.content;

import com.velrizo.epubreader.toc.TocEntry;

/**
 * Receives the parts of a book file as its parser reads them.
 */
public interface BookContentListener {
	void onBegin();

	void onChapter(String title, int level, TocEntry node);

	void onEnd();

	void onPublisher(String publisher);

	void onVendor(String vendor);

	/**
	 * Only b[offset] up to b[offset + length - 1] belong to this call.
	 */
	void onTextBytes(byte[] b, int offset, int length);
}
