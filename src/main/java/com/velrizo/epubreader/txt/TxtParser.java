package com.velrizo.epubreader.txt;

import com.velrizo.epubreader.model.BookParserBase;
import com.velrizo.epubreader.model.ReaderContext;
import com.velrizo.mylibrary.core.content.BookContentListener;
import com.velrizo.epubreader.toc.TocEntry;
import com.velrizo.mylibrary.core.filesystem.MediaSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Builds the text model from a plain-text book, making one paragraph per non-empty line.
 */
public final class TxtParser extends BookParserBase implements BookContentListener {
	
	private static ArrayList lines = new ArrayList();

	public TxtParser(ReaderContext context) {
		super(context);
	}
	
	private int bufferSize = 65536;

	boolean parseText(MediaSource item) {

		InputStream stream = null;

		try {
			stream = item.getInputStream();
		} catch (IOException e) {
		}
		if (stream == null)
			return false;
		
		onBegin();
		boolean result = true;

		setMainTextModel();
		// A kind and an open paragraph must exist before the first addData call.
		pushKind((byte) 0);
		beginParagraph((byte) 0);
		try {

			// Decoding uses the encoding stored on readerContext.book, not anything taken
			// from item.
			InputStreamReader reader = new InputStreamReader(stream, readerContext.book
					.getEncoding());
			char[] chars = new char[bufferSize];
			int bytesRead;
			boolean carried = false;
			while (true) {
				// A count of 0 or -1 ends the loop.
				bytesRead = reader.read(chars);
				System.out.println(bytesRead);
				if (bytesRead <= 0)
					break;
				int lineEnd = 0;
				int linePos;
				// every non-empty line becomes a paragraph; tabs are turned into spaces
				for (linePos = 0; linePos < bytesRead; ++linePos) {
					if (chars[linePos] == '\n') {
						// lineEnd is where the current line starts. A newline right after another
						// newline adds nothing, so blank lines are dropped; a newline that starts a read
						// closes the line carried over from the previous read.
						if (lineEnd != linePos || linePos == 0 && carried) {
							appendLineChars(chars, lineEnd, linePos - lineEnd);
							endParagraph();
							beginParagraph((byte) 0);
						}

						lineEnd = linePos + 1;
						continue;
					}
					// A '\r' is left in the text. Spaces and tabs are written back as ' '.
					if (chars[linePos] != '\r') {
						if ((chars[linePos] != ' ') && (chars[linePos] != '\t'))
							continue;
						chars[linePos] = ' ';
						continue;
					} 
				}

				// Text after the last newline is added without closing the paragraph, so a line
				// split across two reads stays one paragraph.
				if (lineEnd != bytesRead)
					appendRemainder(chars, lineEnd, bytesRead - lineEnd);
				carried = lineEnd != bytesRead;
			}
			reader.close();
			// Closes the last paragraph, which is empty if the file ended with a newline.
			endParagraph();
			onEnd();
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			try {
				stream.close();
			} catch (IOException io) {
			}
		}
		// False when reading or decoding failed, so a partly built book is not used.
		return result;
	}

	@Override
	public void onBegin() {
	}

	@Override
	public void onChapter(String title, int level, TocEntry subchapter) {

	}

	@Override
	public void onEnd() {
		endModel();
	}

	@Override
	public void onPublisher(String publisher) {
	}

	@Override
	public void onVendor(String vendor) {
	}

	@Override
	public void onTextBytes(byte[] b, int count, int flags) {
	}

	/**
	 * Zero-length ranges are ignored.
	 */
	public void appendLineChars(char[] chars, int offset, int length) {
		if (length != 0)
			addData(chars, offset, length, false);
	}

	public void appendRemainder(char[] chars, int offset, int length) {
		if (length != 0)
			addData(chars, offset, length, false);
	}
}
