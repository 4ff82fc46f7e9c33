/*
 * The shared write side of the format parsers. A parser pushes paragraph kinds, opens paragraphs
 * and adds text and entries, which reach readerContext.textModel only while a paragraph is open. A
 * stack of kind bytes gives each new paragraph the kind on its top. Contents entries form a tree
 * under readerContext.tocTree, nested by begin and end calls, and labels map ids to paragraph
 * indexes. setMainTextModel must run before paragraphs are created; otherwise beginParagraph opens
 * nothing.
 */
package com.velrizo.epubreader.model;

import com.velrizo.epubreader.toc.TocEntry;
import com.velrizo.mylibrary.core.image.Image;
import com.velrizo.mylibrary.model.media.MediaEntry;
import com.velrizo.mylibrary.text.model.TextModel;
import com.velrizo.mylibrary.text.view.Hyperlink;

/**
 * Base of the format parsers: writes paragraphs, images, links and contents entries into the
 * reader context.
 */
public class BookParserBase {
	protected final ReaderContext readerContext;
	/**
	 * A stack of paragraph kinds with kindCount as its depth. It starts with room for 16 and
	 * doubles when full.
	 */
	private byte[] kinds = new byte[16];
	private int kindCount;
	private boolean paragraphOpen;
	private TocEntry contentsEntry;

	public BookParserBase(ReaderContext context) {
		readerContext = context;
	}

	public void setMainTextModel() {
		readerContext.textModel = new TextModel(null, readerContext.images);
	}

	public void pushKind(byte kind) {
		if (kindCount == kinds.length) {
			// For example, the 17th push grows 16 slots to 32 and copies the first 16 across.
			byte[] grown = new byte[kindCount * 2];
			System.arraycopy(kinds, 0, grown, 0, kindCount);
			kinds = grown;
		}
		kinds[kindCount++] = kind;
	}

	public void popKind() {
		// Ignored at depth zero, so kindCount never goes negative.
		if (kindCount > 0)
			--kindCount;
	}

	public void beginParagraph(byte kind) {
		endParagraph();
		if (readerContext.textModel != null) {
			// With an empty stack, the paragraph gets kind 0.
			readerContext.textModel.createParagraph(kindCount > 0 ? kinds[kindCount - 1] : 0);
			// Marked open only when a model exists, so addData and the entry methods drop their
			// input otherwise.
			paragraphOpen = true;
		}
	}

	public void endParagraph() {
		paragraphOpen = false;
	}

	public boolean isParagraphOpen() {
		return paragraphOpen;
	}

	public void addData(char[] data, int offset, int length, boolean direct) {
		if (paragraphOpen)
			readerContext.textModel.addText(data, offset, length);
	}

	public void endModel() {
		endParagraph();
		contentsEntry = null;
	}

	/**
	 * Opens a contents entry under the one still open (the root if none).
	 */
	public void beginContentsParagraph(int paragraphIndex) {
		// The new entry becomes the current one, so another begin before the matching end nests
		// under it.
		contentsEntry = new TocEntry(contentsEntry != null ? contentsEntry : readerContext.tocTree);
		contentsEntry.setReference(paragraphIndex);
	}

	public void addContentsData(char[] data) {
		if (contentsEntry != null) {
			String text = contentsEntry.getText();
			// Text that arrives in pieces is appended; for example, "Chap" followed by "ter 1"
			// gives "Chapter 1".
			contentsEntry.setText(text != null ? text + new String(data) : new String(data));
		}
	}

	public void endContentsParagraph() {
		// Steps back to the parent entry. At the root, it sets null, so the next begin starts a
		// new top-level entry.
		if (contentsEntry != null)
			contentsEntry = contentsEntry.parent != readerContext.tocTree ? (TocEntry) contentsEntry.parent : null;
	}

	public void addImageReference(String id, short vOffset, boolean isCover) {
		if (paragraphOpen)
			readerContext.textModel.addEntry(TextModel.IMAGE, vOffset, isCover ? 1 : 0, id);
	}

	public void addImage(String id, Image image) {
		// imageIds gains an entry only for a new id, keyed by the count so far as a string: the
		// first image gets "0", the second "1".
		if (readerContext.images.put(id, image) == null)
			readerContext.imageIds.put(String.valueOf(readerContext.imageIds.size()), id);
	}

	public void addHyperlinkStart(byte type, String id) {
		if (paragraphOpen)
			readerContext.textModel.addEntry(TextModel.HYPERLINK_START, 0, 0, new Hyperlink(type, id));
	}

	public void addHyperlinkEnd() {
		if (paragraphOpen)
			readerContext.textModel.addEntry(TextModel.HYPERLINK_END, 0, 0, null);
	}

	public void addMedia(MediaEntry media, boolean isVideo) {
		if (paragraphOpen)
			readerContext.textModel.addEntry(isVideo ? TextModel.VIDEO : TextModel.AUDIO, 0, 0, media);
	}

	/**
	 * Makes id point at the paragraph written next.
	 */
	public void addLabel(String id) {
		if (!readerContext.labels.containsKey(id) && readerContext.textModel != null)
			readerContext.labels.put(id, readerContext.textModel.getParagraphCount() - (paragraphOpen ? 1 : 0));
	}
}
