/*
 * Reads a umd book stream as a sequence of tagged records and feeds the reader model with
 * paragraphs, images and contents entries. A tag byte of 35 starts a section whose short type
 * selects metadata, chapter offsets and titles, cover data or skipped records. A tag of 36 carries
 * a data block: either zlib-compressed UTF-16 text, which encodeUtf8 turns into UTF-8 plus line
 * offsets, or image bytes cached under a per-book directory. Chapter offsets are compared with a
 * running count of code units during text conversion to place contents entries. Decoded text is
 * written to a cache file on a first parse; when that file already exists, reaching the
 * chapter-title section reads the cached text instead and ends parsing.
 */
package com.velrizo.epubreader.umd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velrizo.epubreader.ReaderFileUtils;
import com.velrizo.epubreader.model.BookParserBase;
import com.velrizo.epubreader.model.ReaderContext;
import com.velrizo.mylibrary.core.filesystem.MediaSource;
import com.velrizo.mylibrary.core.image.FileImage;
import com.velrizo.mylibrary.core.mime.MimeType;
import com.velrizo.epubreader.toc.TocEntry;
import com.velrizo.mylibrary.core.content.BookContentListener;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.Inflater;

public final class UmdParser extends BookParserBase implements BookContentListener{
	private DataBuffer buffer;
	private static ArrayList sharedList = new ArrayList();
	/**
	 * Char offsets, within the most recently converted text block, of each line break's CR,
	 * followed by the block's total char length; rebuilt by every encodeUtf8 call.
	 */
	private ArrayList lineOffsets;
	private HashMap pageMap;
	private ArrayList chapterTitles;
	private ArrayList chapterOffsets;
	/**
	 * Running count of UTF-16 code units consumed across all text blocks, in the same units as
	 * chapterOffsets, so a chapter starts where the two are equal.
	 */
	private long bytePosition;
	/**
	 * Count of line breaks seen so far; a contents entry points at paragraph lineNumber + 1, the
	 * paragraph after the break.
	 */
	private int lineNumber;
	/**
	 * Index of the next chapter whose contents entry has not been emitted yet; it only moves
	 * forward.
	 */
	private int chapterIndex;

	public UmdParser(ReaderContext readerContext) {
		super(readerContext);
		lineOffsets = new ArrayList();
		pageMap =new HashMap();
		buffer = new DataBuffer();
		chapterTitles = new ArrayList();
		chapterOffsets = new ArrayList();
		bytePosition = 0;
		lineNumber = 0;
		chapterIndex = 0;
	}

	/**
	 * Inflates a zlib stream 4 KiB at a time into a growing buffer. The loop also stops when
	 * inflate yields nothing while needing more input or a dictionary, so truncated data ends the
	 * loop instead of spinning. Returns null if inflation throws.
	 */
	public static byte[] decompress(byte[] data) {
		byte[] output = null;
		try {
			Inflater decompresser = new Inflater();
			decompresser.setInput(data, 0, data.length);
			ByteArrayOutputStream bos = new ByteArrayOutputStream(1);
			byte[] buf = new byte[1024 * 4];
			while (!decompresser.finished()) {
				int i = decompresser.inflate(buf);
				if (i == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
					break;
				}
				bos.write(buf, 0, i);
			}
			output = bos.toByteArray();
			decompresser.end();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return output;
	}

	/**
	 * Reads exactly length bytes, at most 64 KiB per step, so a large declared length does not
	 * allocate its full size up front. A length of 0 returns an empty array.
	 */
	private static byte[] readBlock(UmdReader reader, int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid block length: " + length);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 1024 * 64));
		int remaining = length;
		while (remaining > 0) {
			byte[] part = new byte[Math.min(remaining, 1024 * 64)];
			reader.readFully(part);
			out.write(part, 0, part.length);
			remaining -= part.length;
		}
		return out.toByteArray();
	}

	/**
	 * The returned chars are indexed with the offsets recorded in lineOffsets, which count one
	 * char per converted code unit and two for each CR LF.
	 */
	private char[] decodeUtf8(byte[] bytes) {
		Charset charset = Charset.forName("UTF-8");
		ByteBuffer bb = ByteBuffer.allocate(bytes.length);
		bb.put(bytes);
		bb.flip();
		return charset.decode(bb).array();
	}

	@Override
	public void onBegin() {
	}

	@Override
	public void onChapter(String title, int fileOffset, TocEntry nodes) {
	}

	/**
	 * Ending the model is the only work done by the callbacks; the others ignore their input.
	 */
	@Override
	public void onEnd() {
		endModel();
	}

	@Override
	public void onPublisher(String publisher) {
	}

	@Override
	public void onTextBytes(byte[] text, int offset, int length) {
	}

	@Override
	public void onVendor(String vendor) {
	}
	
	/**
	 * Zero-length runs are dropped here, so callers can pass empty segments between adjacent
	 * breaks without adding text.
	 */
	public void appendChars(char[] chars, int offset, int length){
		
		if(length == 0){
			return;
		}
		addData(chars, offset, length, false);
	}
	
	/**
	 * Converts little-endian UTF-16 pairs to UTF-8, turns each line feed into CR LF, and records
	 * in lineOffsets the output char position of every break plus the final total. Each code unit
	 * advances bytePosition; when it reaches the next chapter offset right after a line feed, a
	 * contents entry is emitted. The input array is changed in place where paragraph separators
	 * occur.
	 */
	public byte[] encodeUtf8(byte[] data) {
		int charCount = 0;
		int index = 0;
		int outLength = 0;
		int length = data.length;
		lineOffsets.clear();
		// At most three output bytes come from each two input bytes, so twice the input length is
		// always enough.
		byte[] base = new byte[length * 2];
		while (index < length) {
			byte[] encoded = new byte[1];
			// the paragraph separator (U+2029) is treated as a line break
			if (data[index] == 41 && data[index + 1] == 32) {
				lineOffsets.add(Integer.valueOf(charCount));
				data[index] = 10;
				data[index + 1] = 0;
			}
			// A separator pair was rewritten to 10, 0 above and now takes the line-feed path; its
			// offset was already added, so the entry is duplicated, and the splitter in parseBook
			// skips the duplicate as a zero-length segment unless it is at offset 0.
			int value = ((data[index] & 255) | ((data[index + 1] & 255) << 8));
			if (value < 128) {
				if (value == 10) {
					lineOffsets.add(Integer.valueOf(charCount));
					// Two chars are counted so lineOffsets stay aligned with the decoded text,
					// where the break occupies CR and LF.
					encoded = new byte[]{13, 10};
					charCount += 2;
					++bytePosition;
					// The check follows the increment, so a chapter offset counts the line feed
					// itself; only the next chapter is compared, so offsets must be ascending for
					// each to be reached.
					if (this.chapterIndex < chapterOffsets.size()
							&& bytePosition == ((Integer) chapterOffsets
									.get(this.chapterIndex)).intValue()) {
						this.beginContentsParagraph(lineNumber + 1);
						this.addContentsData(((String) chapterTitles.get(this.chapterIndex))
								.toCharArray());
						this.endContentsParagraph();
						++this.chapterIndex;
					}
					++lineNumber;
				} else {
					encoded = new byte[] { (byte) value };
					++charCount;
					++bytePosition;
				}
			} else if (value < 2048) {
				// Two-byte form: for value 233, 192 | 3 gives 0xC3 and 128 | 41 gives 0xA9. Values
				// from 2048 up take the three-byte form.
				encoded = new byte[] { (byte) (192 | value >> 6),
						(byte) (128 | value & 63) };
				++charCount;
				++bytePosition;
			} else if (value < 65536) {
				encoded = new byte[] { (byte) (224 | value >> 12),
						(byte) (128 | value >> 6 & 63),
						(byte) (128 | value & 63) };
				++charCount;
				++bytePosition;
			}
			int k = 0;
			while (k < encoded.length) {
				base[outLength] = encoded[k];
				++outLength;
				++k;
			}
			index += 2;
		}
		// The final entry is the block's total char count, which the splitter uses to size the
		// text after the last break.
		lineOffsets.add(Integer.valueOf(charCount));
		byte[] result = new byte[outLength];
		System.arraycopy(base, 0, result, 0, outLength);
		return result;
	}
	
	/**
	 * Same as appendChars; used for the text left after the last LF of a cached-text buffer.
	 */
	public void appendText(char[] chars, int offset, int length){
		if(length == 0){
			return;
		}
		addData(chars, offset, length, false);
	}
	

	/**
	 * Returns false when the stream cannot be opened, the magic value differs, a record check
	 * fails, the stream ends early or any other exception occurs; otherwise true after the model
	 * is ended. Records are processed until an end record, an unknown tag or type, or the end of
	 * the cached text.
	 */
	public boolean parseBook(MediaSource source) {
		InputStream dataInput;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		UmdReader umdReader;
		// Counters restart at zero because contents placement compares them with this book's
		// chapter offsets.
		bytePosition = 0;
		chapterIndex = 0;
		lineNumber = 0;
		byte writeToFile = 0;
		byte isContinue = 1;
		int index = 0;
		byte t;
		// Path of this book's UTF-8 text cache; whether it exists decides if text is written to it
		// or read back from it.
		String fullPath = ReaderFileUtils.getUmdPath(source.getPath());
		File textFile = new File(fullPath);
		try {
			dataInput = source.getInputStream();
		} catch (IOException e2) {
			dataInput = null;
		}

		if (dataInput == null) {
			return false;
		}

		this.onBegin();
		this.setMainTextModel();
		int bt = 0;
		int contentType = 0;
		int offset;
		try {
			umdReader = new UmdReader(dataInput);
			bt = umdReader.readInt();
			// The first int must equal this fixed value, or the stream is rejected.
			if (bt == 0xde9a9b89) {
				buffer.setMagic(bt);
			} else {
				umdReader.close();
				throw new Exception("It's not a umd file!");
			}
			t = umdReader.readByte();
			while (isContinue != 0) {
				switch (t) {
				case 35:
					// section header, its type selects what follows
					switch (umdReader.readShort()) {
					case 1:
						umdReader.skipBytes(2);
						// 1 selects text and 2 images; contentType later steers how each 36 data
						// block is handled.
						contentType = umdReader.readUnsignedByte();
						if (contentType == 1) {
							//store the text temporarily
							if (!textFile.exists()) {
								// Only a missing cache is written, so an existing one is never
								// overwritten by this parse.
								writeToFile = 1;
								fos = new FileOutputStream(textFile);
								bos = new BufferedOutputStream(fos);
							}
							pushKind((byte) 0);
							beginParagraph((byte) 0);
						} else if(contentType == 2){
							String mediaSourcePath = ReaderFileUtils.getCachedFilePath(source.getPath());
							File mediaCacheFile = new File(mediaSourcePath);
					        if (!mediaCacheFile.exists()) {
					        	mediaCacheFile.mkdir();
					        }
							pushKind((byte) 10);
						}
						umdReader.skipBytes(2);
						break;
					case 2: {
						StringBuffer sb = new StringBuffer();
						umdReader.skipBytes(1);
						int length = umdReader.readUnsignedByte();
						// The length byte covers five bytes besides the two-byte chars, so a
						// length of 15 yields 5 chars.
						for (int k = 0; k < (length - 5) / 2; k++) {
							sb.append(umdReader.readChar());
						}
						this.buffer.setTitle(sb.toString());
						break;
					}
					case 3: {
						StringBuffer sb = new StringBuffer();
						umdReader.skipBytes(1);
						int length = umdReader.readUnsignedByte();
						for (int k = 0; k < (length - 5) / 2; k++) {
							sb.append(umdReader.readChar());
						}
						this.buffer.setAuthor(sb.toString());
						break;
					}
					case 4: {
						StringBuffer sb = new StringBuffer();
						umdReader.skipBytes(1);
						int length = umdReader.readUnsignedByte();
						for (int k = 0; k < (length - 5) / 2; k++) {
							sb.append(umdReader.readChar());
						}
						this.buffer.setYear(sb.toString());
						break;
					}
					case 5: {
						StringBuffer sb = new StringBuffer();
						umdReader.skipBytes(1);
						int length = umdReader.readUnsignedByte();
						for (int k = 0; k < (length - 5) / 2; k++) {
							sb.append(umdReader.readChar());
						}
						this.buffer.setMonth(sb.toString());
						break;
					}
					case 6: {
						StringBuffer sb = new StringBuffer();
						umdReader.skipBytes(1);
						int length = umdReader.readUnsignedByte();
						for (int k = 0; k < (length - 5) / 2; k++) {
							sb.append(umdReader.readChar());
						}
						this.buffer.setDay(sb.toString());
						break;
					}
					case 7: {
						StringBuffer sb = new StringBuffer();
						umdReader.skipBytes(1);
						int length = umdReader.readUnsignedByte();
						for (int k = 0; k < (length - 5) / 2; k++) {
							sb.append(umdReader.readChar());
						}
						this.buffer.setGender(sb.toString());
						break;
					}
					case 8: {
						StringBuffer sb = new StringBuffer();
						umdReader.skipBytes(1);
						int length = umdReader.readUnsignedByte();
						for (int k = 0; k < (length - 5) / 2; k++) {
							sb.append(umdReader.readChar());
						}
						this.buffer.setPublisher(sb.toString());
						break;
					}
					case 9: {
						StringBuffer sb = new StringBuffer();
						umdReader.skipBytes(1);
						int length = umdReader.readUnsignedByte();
						for (int k = 0; k < (length - 5) / 2; k++) {
							sb.append(umdReader.readChar());
						}
						this.buffer.setCategory(sb.toString());
						break;
					}
					case 10:
						umdReader.skipBytes(2);
						this.buffer.setContentLength(umdReader.readInt());
						break;
					case 14:
					case 15:
						umdReader.skipBytes(4);
						umdReader.skipBytes(4);
						// Subtracting 9 from the stored length gives the bytes that follow; they
						// are consumed here only for image content.
						offset = umdReader.readInt();
						offset -= 9;
						if (contentType == 2) {
							umdReader.skipBytes(offset);
						}
						break;
					case 12:
						umdReader.skipBytes(2);
						bt = umdReader.readInt();
						this.buffer.setContentOffset(bt);
						isContinue = 0;
						// end of the book, no further tag is read
						continue;
					case 11:
						umdReader.skipBytes(2);
						// Halved to turn a byte count into a count of two-byte chars.
						bt = umdReader.readInt() / 2;
						this.buffer.setCharCount(bt);
						break;
					case 129:
						umdReader.skipBytes(2);
						bt = umdReader.readInt();
						umdReader.skipBytes(1);
						// Both ints must match, or the stream is rejected.
						if (bt != umdReader.readInt()) {
							umdReader.close();
							throw new Exception("It's not a umd file!");
						}
						offset = umdReader.readInt();
						offset -= 9;
						// Rounded down to a multiple of 4: a stored length of 31 gives 22, and 20
						// bytes are skipped.
						offset = offset / 4 * 4;
						umdReader.skipBytes(offset);
						break;
					case 130:
						umdReader.skipBytes(3);
						bt = umdReader.readInt();
						umdReader.skipBytes(1);
						if (bt != umdReader.readInt()) {
							umdReader.close();
							throw new Exception("It's not a umd file!");
						}
						offset = umdReader.readInt();
						offset -= 9;
						byte[] btTemp = readBlock(umdReader, offset);
						this.buffer.setCoverData(btTemp);
						break;
					case 131:
						umdReader.skipBytes(2);
						bt = umdReader.readInt();
						umdReader.skipBytes(1);
						if (bt != umdReader.readInt()) {
							umdReader.close();
							throw new Exception("It's not a umd file!");
						}
						// The payload size divided by 4 gives the number of four-byte chapter
						// offsets; a stored length of 49 gives 10 chapters.
						bt = umdReader.readInt() - 9;
						this.buffer.setChapterCount(bt / 4);
						for (int i = 0; i < this.buffer.getChapterCount(); i++) {
							// Halved so offsets are in UTF-16 code units, the units bytePosition
							// and the cached-text counter use; 200 becomes 100.
							chapterOffsets.add(Integer
									.valueOf(umdReader.readInt() / 2));
						}
						break;
					case 132:
						umdReader.skipBytes(2);
						bt = umdReader.readInt();
						umdReader.skipBytes(1);
						if (bt != umdReader.readInt()) {
							umdReader.close();
							throw new Exception("It's not a umd file!");
						}
						// Each title is a byte length followed by length / 2 chars, read once per
						// chapter counted in the offsets section.
						bt = umdReader.readInt();
						offset = 0;
						while (offset < this.buffer.getChapterCount()) {
							bt = umdReader.readUnsignedByte();
							bt = bt / 2;
							StringBuffer sb = new StringBuffer();
							for (int k = 0; k < bt; k++) {
								sb.append(umdReader.readChar());
							}
							chapterTitles.add(sb.toString());
							offset++;
						}
						//contents entry for the first chapter when no text was read yet
						if (this.buffer.getChapterCount() > 0) {
							if (bytePosition == 0) {
								beginContentsParagraph(0);
								addContentsData(((String) chapterTitles.get(0)).toCharArray());
								endContentsParagraph();
								// The first chapter is handled, so later checks start from the
								// second offset.
								chapterIndex++;
							}
						}
						//read text from the cached text file
						if (contentType == 1 && writeToFile == 0) {
							FileInputStream fis = new FileInputStream(textFile);
							InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
							int read = 0;
							// num counts chars in the same units as chapterOffsets, with each CR
							// LF counted once through its CR.
							char[] data = new char[1024 * 64];
							int num = 0;
							while (true) {
								read = isr.read(data);
								System.out.println(read);
								if (read > 0) {
									int i = 0;
									int start = 0;
									final int size = read;

									while( i < size ) {
										switch (data[i]) {
											case '\n': {
												int len = i - start; // line len
												if ((start != i) && (len != 0)) {
													appendChars( data, start, len );
													endParagraph();
													beginParagraph((byte) 0);

													// A contents entry is placed only after a non-empty
													// line, comparing num, which already includes the CR
													// of the line just ended.
													if ((chapterIndex < chapterOffsets.size())
															&& (num == (Integer) chapterOffsets
															    .get(chapterIndex))) {
														beginContentsParagraph(lineNumber + 1);
														addContentsData(((String) chapterTitles
														    .get(chapterIndex)).toCharArray());
														endContentsParagraph();
														chapterIndex++;
													}
													++lineNumber;

												}
												// The LF is neither counted nor appended, and the
												// next line starts after it.
												start = ++i;
												continue;
											}
											case '\r': {
												// counted, but no line break
												++num;
												break;
											}
											// Space and tab fall through to default, so they are
											// counted like any other char.
											case ' ':
											case '\t': {
												// convert spaces and tabs to regular
												// ANSI spaces.
												data[i] = ' ';
											}
											default: {
												++num;
											}
										}
										++i;
									}
									// data left over?
									if (start != read) {
										final int count = read - start;
										appendText( data, start, count);
									}
								} else {
									// A read of 0 or less ends the file; the outer loop then stops
									// after one more tag byte is read at its bottom.
									isr.close();
									isContinue = 0;
									break;
								}
							}
						}
						break;
					case 241:
						umdReader.skipBytes(2);
						umdReader.skipBytes(16);
						break;
					case 135:
						umdReader.skipBytes(4);
						bt = umdReader.readInt();
						umdReader.skipBytes(1);
						if (bt != umdReader.readInt()) {
							umdReader.close();
							throw new Exception("It's not a umd file!");
						}
						bt = umdReader.readInt();
						bt -= 9;
						umdReader.skipBytes(bt);
						break;
					default:
						isContinue = 0;
						break;
					}
					break;
				case 36:
					umdReader.readInt();
					// Subtracting 9 from the second int gives the number of data bytes that
					// follow.
					offset = umdReader.readInt() - 9;
					if (contentType == 1) {
						byte[] bytes = readBlock(umdReader, offset);
						byte[] utf16 = decompress(bytes);
						// The UTF-8 bytes go to the cache and are also decoded back to chars, so
						// lineOffsets index into tchar.
						byte[] temp = encodeUtf8(utf16);
						char[] tchar = this.decodeUtf8(temp);
						if(writeToFile == 1){
							bos.write(temp);
						}
						int length = this.lineOffsets.size();
						int offsetValue = 0;
						int lineOffset = 0;
						// A single entry means the block has no break: the whole block goes into
						// the currently open paragraph.
						if (length == 1) {
							offsetValue = (Integer) this.lineOffsets.get(0);
							this.appendChars(tchar, 0, offsetValue);
						} else {
							// Each segment runs from one recorded break to the next, so every
							// segment after the first starts with the previous break's CR LF;
							// offsets 5 and 12 give segments 0 to 5 and 5 to 12.
							int previous = 0;
							offset = 0;
							while (offset < length - 1) {
								lineOffset = (Integer) this.lineOffsets
										.get(offset);
								offsetValue = lineOffset - previous;
								// A zero offset still closes a paragraph when the block starts
								// with a break, while other zero-length segments from duplicate
								// offsets are skipped.
								if ((lineOffset == 0) || (offsetValue > 0)) {
									this.appendChars(tchar, previous, offsetValue);
									this.endParagraph();
									this.beginParagraph((byte) 0);
								}
								offset++;
								previous = lineOffset;
							}

							// The last entry is the block total, so this is the text after the
							// final break, left in an open paragraph that the next block or the
							// final endParagraph completes.
							offsetValue = (Integer) this.lineOffsets
									.get(length - 1)
									- lineOffset;
							if (offsetValue > 0) {
								this.appendChars(tchar, lineOffset, offsetValue);
							}
						}
					} else if (contentType == 2) {
						// Images are cached as files named by their order, 0, 1, 2 and so on, in
						// the book's cache directory.
						String mediaSourcePath = ReaderFileUtils.getCachedFilePath(source.getPath())
						+ '/'
						+ index;
						File mediaSource = new File(mediaSourcePath);
						byte[] imageBytes = null;
						// An existing cached image is reused and its bytes are skipped to stay
						// aligned with the next record.
						if (!mediaSource.exists()) {
							imageBytes = readBlock(umdReader, offset);
							Bitmap bitmap = BitmapFactory.decodeByteArray(
									imageBytes, 0, imageBytes.length);
							ReaderFileUtils.saveBitmap(bitmap, mediaSourcePath);
						} else {
							umdReader.skipBytes(offset);
						}
						MediaSource imageSource = MediaSource
								.fromPath(mediaSourcePath);
						// index advances only when the image file exists, so a failed save reuses
						// the number for the next image.
						if (imageSource.exists()) {
							this.beginParagraph((byte) 0);
							this.addImageReference(mediaSourcePath, (short) 0, false);
							this.addImage(mediaSourcePath,
									new FileImage(
											MimeType.IMAGE, imageSource));
							this.endParagraph();
							index++;
						}
					}
					break;
				default:
					isContinue = 0;
					break;
				}
				t = umdReader.readByte();
			}
			// Closes the paragraph left open by the last text block before the model is ended.
			this.endParagraph();
			this.onEnd();
			// bos is set to null after a clean close, which tells the finally block the cache is
			// complete.
			if (writeToFile == 1) {
				if (bos != null) {
					bos.close();
					bos = null;
				}
				if (fos != null) {
					fos.close();
				}
			}
			if (umdReader != null) {
				umdReader.close();
			}
		} catch (EOFException e2) {
			return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			// lineOffsets is dropped after every parse, whether it succeeded or not.
			if (lineOffsets != null) {
				this.lineOffsets = null;
			}
			// an unfinished text cache would be read as the whole text next time
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException l) {
				}
				textFile.delete();
			}
			try {
				dataInput.close();
			} catch (IOException l) {

			}
		}

		return true;
	}

}
