/*
 * Handles UMD books: a file matches by a "umd" extension, and parseHeader walks the binary header
 * with UmdReader to fill a DataBuffer with title, author, dates and chapter titles, writing the
 * cover image to a thumbnail path the first time it is met. fillInfo copies title and author into
 * the library item, and getCover reuses the saved cover file, running the header parse only when
 * that file is missing. The walk loops over one-byte markers followed by two-byte tag numbers and
 * stops at the content-offset tag, at an unknown marker or tag, or at the end of the stream.
 */
package com.velrizo.epubreader.umd;

import android.util.Log;

import com.velrizo.epubreader.ReaderFileUtils;
import com.velrizo.epubreader.formats.BookFormat;
import com.velrizo.epubreader.library.ReadProgress;
import com.velrizo.epubreader.model.ReaderContext;
import com.velrizo.mylibrary.core.filesystem.MediaSource;
import com.velrizo.mylibrary.core.image.FileImage;
import com.velrizo.mylibrary.core.image.Image;
import com.velrizo.mylibrary.core.mime.MimeType;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class UmdFormat extends BookFormat
{
	@Override
	public boolean accepts(ReaderContext readContext)
	{
		return new UmdParser(readContext).parseBook(readContext.book.file);
	}

	@Override
	public boolean fillInfo(ReadProgress item)
	{
		 
		// UTF-8 is set before parsing, so it holds even when false is returned.
		item.setEncoding("UTF-8");
		  DataBuffer dataBuffer = parseHeader(MediaSource.fromPath(item.file.getPath())); 
		  // Null only when the file's stream could not be opened; parse errors still return a
		  // buffer.
		  if (dataBuffer == null)
		    return false;
		  item.setTitle(dataBuffer.getTitle());
		  item.setAuthor(dataBuffer.getAuthor());
		  
		  Log.d("velrizo", dataBuffer.getTitle()+" "+dataBuffer.getAuthor());
		  // A header without a title (bad signature, damaged file) is no readable book.
		  return dataBuffer.getTitle() != null;
	}

	@Override
	public boolean matches(MediaSource mediaSource) {
		String ext = mediaSource.getExtension();
		return "umd".equalsIgnoreCase(ext.toLowerCase());
	}


	@Override
	public Image getCover(MediaSource mediaSource){
		String key = mediaSource.getPath();
		// Built the same way as in parseHeader's cover tag.
		String imgPath = ReaderFileUtils.getThumbPath(key)+"_ori";
		File file = new File(imgPath);
		// the cover file is written while the header is parsed
		if(!file.exists()){
			parseHeader(MediaSource.fromPath(key));
		}
		FileImage cover = null;
		// Still missing when the header had no cover tag or the walk stopped before it; null is
		// then returned.
		if (file.exists()) {
			MediaSource imgMediaSource = MediaSource
					.fromPath(imgPath);
			cover = new FileImage(
					MimeType.IMAGE,
					imgMediaSource);
		}
		return cover;
	}
	
	@Override
	public String getCoverPath(MediaSource mediaSource){
		return null;
	}
	
	/**
	 * Returns a buffer filled with the tags read before the walk stopped; a failed read or a
	 * rejected check ends the walk early but keeps what was already set.
	 */
	public DataBuffer parseHeader(MediaSource item)
	  {
	    DataBuffer dataBuffer = new DataBuffer();
	    InputStream stream = null;

	    try
	    {
	      stream = item.getInputStream();
	    } catch (IOException e) {
	    }
	    if (stream == null)
	      return null;
	    try
	    {
	      UmdReader umdReader = new UmdReader(stream);
	      // UMD file signature
	      int magic = umdReader.readInt();
	      // Any other four-byte little-endian value ends parsing with an exception caught below.
	      if (magic != -560292983) {
	        umdReader.close();
	        throw new Exception("It's not a umd file!");
	      }
	      dataBuffer.setMagic(magic);
	      boolean flag = true;
	      // The first marker is read here and each later one at the foot of the loop, so each case
	      // must consume exactly its own bytes.
	      byte b = umdReader.readByte();
	      int id = 0;

	      while (flag) {
	        switch (b) {
	        case 35:
	          switch (umdReader.readShort()) {
	          case 1:
	            umdReader.skipBytes(2);
	            // Kept only to decide, in tags 14 and 15, whether their data is skipped.
	            id = umdReader.readUnsignedByte();
	            umdReader.skipBytes(2);
	            break;
	          case 2: {
	            StringBuffer title = new StringBuffer();
	            umdReader.skipBytes(1);
	            // The length byte counts five bytes besides the text, so (len - 5) / 2 two-byte
	            // characters follow, e.g. len 15 gives 5 characters.
	            int len = umdReader.readUnsignedByte();
	            for (int i = 0; i < (len - 5) / 2; ++i)
	              title.append(umdReader.readChar());
	            dataBuffer.setTitle(title.toString());
	            break;
	          }
	          case 3: {
	            StringBuffer author = new StringBuffer();
	            umdReader.skipBytes(1);
	            int len = umdReader.readUnsignedByte();
	            for (int i = 0; i < (len - 5) / 2; ++i)
	              author.append(umdReader.readChar());
	            dataBuffer.setAuthor(author.toString());
	            break;
	          }
	          case 4: {
	            StringBuffer year = new StringBuffer();
	            umdReader.skipBytes(1);
	            int len = umdReader.readUnsignedByte();
	            for (int i = 0; i < (len - 5) / 2; ++i)
	              year.append(umdReader.readChar());
	            dataBuffer.setYear(year.toString());
	            break;
	          }
	          case 5: {
	            StringBuffer month = new StringBuffer();
	            umdReader.skipBytes(1);
	            int len = umdReader.readUnsignedByte();
	            for (int i = 0; i < (len - 5) / 2; ++i)
	              month.append(umdReader.readChar());
	            dataBuffer.setMonth(month.toString());
	            break;
	          }
	          case 6: {
	            StringBuffer day = new StringBuffer();
	            umdReader.skipBytes(1);
	            int len = umdReader.readUnsignedByte();
	            for (int i = 0; i < (len - 5) / 2; ++i)
	              day.append(umdReader.readChar());
	            dataBuffer.setDay(day.toString());
	            break;
	          }
	          case 7: {
	            StringBuffer gender = new StringBuffer();
	            umdReader.skipBytes(1);
	            int len = umdReader.readUnsignedByte();
	            for (int i = 0; i < (len - 5) / 2; ++i)
	              gender.append(umdReader.readChar());
	            dataBuffer.setGender(gender.toString());
	            break;
	          }
	          case 8: {
	            StringBuffer publisher = new StringBuffer();
	            umdReader.skipBytes(1);
	            int len = umdReader.readUnsignedByte();
	            for (int i = 0; i < (len - 5) / 2; ++i)
	              publisher.append(umdReader.readChar());
	            dataBuffer.setPublisher(publisher.toString());
	            break;
	          }
	          case 9: {
	            StringBuffer category = new StringBuffer();
	            umdReader.skipBytes(1);
	            int len = umdReader.readUnsignedByte();
	            for (int i = 0; i < (len - 5) / 2; ++i)
	              category.append(umdReader.readChar());
	            dataBuffer.setCategory(category.toString());
	            break;
	          }
	          case 10:
	            umdReader.skipBytes(2);
	            dataBuffer.setContentLength(umdReader.readInt());
	            break;
	          case 11:
	            umdReader.skipBytes(2);
	            dataBuffer.setCharCount(umdReader.readInt() / 2);
	            break;
	          case 12:
	            umdReader.skipBytes(2);
	            dataBuffer.setContentOffset(umdReader.readInt());

	            // header ends here; leave without reading another tag
	            flag = false;
	            // continue goes back to the while test, skipping the marker read at the loop's
	            // foot; with flag false the loop then ends, so no byte past this tag is read.
	            continue;
	          case 14:
	          case 15: {
	            umdReader.skipBytes(4);
	            umdReader.skipBytes(4);
	            // When id is not 2 this data is not skipped, and its first byte is read as the
	            // next marker.
	            int len = umdReader.readInt() - 9;

	            if (id == 2)
	              umdReader.skipBytes(len);
	            break;
	          }
	          case 129: {
	            umdReader.skipBytes(2);
	            int check = umdReader.readInt();
	            umdReader.skipBytes(1);
	            // The same four-byte value must appear twice, one byte apart; otherwise the file
	            // is rejected.
	            if (check != umdReader.readInt()) {
	              umdReader.close();
	              throw new Exception("It's not a umd file!");
	            }
	            int len = umdReader.readInt();
	            // Each entry takes four bytes after a nine-byte lead, e.g. len 49 gives 10
	            // entries, 40 bytes skipped.
	            int entryCount = (len - 9) / 4;
	            umdReader.skipBytes(entryCount * 4);
	            break;
	          }
	          case 130: {
	            umdReader.skipBytes(3);
	            int check = umdReader.readInt();

	            umdReader.skipBytes(1);
	            if (check != umdReader.readInt()) {
	              umdReader.close();
	              throw new Exception("It's not a umd file!");
	            }

	            int len = umdReader.readInt();
	            // Keeps len - 9 from going negative below.
	            if (len < 9) {
	              umdReader.close();
	              throw new Exception("It's not a umd file!");
	            }
	            String key = item.getPath();
	            String imgPath = ReaderFileUtils.getThumbPath(key)+"_ori";
	            File coverFile = new File(imgPath);
	            // The image is decoded and saved only once per book; later parses skip its bytes,
	            // but the cover path is recorded either way.
	            if (!coverFile.exists()){
	              byte[] cover = readBlock(umdReader, len - 9);
	              ReaderFileUtils.saveBitmap(ReaderFileUtils.decodeBitmap(cover), imgPath);
	            }else{
	              umdReader.skipBytes(len-9);
	            }
	            

	            dataBuffer.setCoverPath(imgPath);
	            break;
	          }
	          case 131: {
	            umdReader.skipBytes(2);
	            int check = umdReader.readInt();
	            umdReader.skipBytes(1);
	            if (check != umdReader.readInt()) {
	              umdReader.close();
	              throw new Exception("It's not a umd file!");
	            }

	            int len = umdReader.readInt() - 9;
	            umdReader.skipBytes(len);
	            // Same four-bytes-per-entry layout, e.g. len - 9 = 40 gives 10 chapters; tag 132
	            // needs this count, so titles are read only when this tag came first.
	            dataBuffer.setChapterCount(len / 4);
	            break;
	          }
	          case 132: {
	            umdReader.skipBytes(2);
	            int check = umdReader.readInt();
	            umdReader.skipBytes(1);
	            if (check != umdReader.readInt()) {
	              umdReader.close();
	              throw new Exception("It's not a umd file!");
	            }

	            umdReader.readInt();
	            ArrayList chapters = new ArrayList();
	            for (int i = 0; i < dataBuffer.getChapterCount(); ++i) {
	              // Each title has a length byte in bytes, halved for two-byte characters, e.g. 8
	              // gives 4 characters.
	              int len = umdReader.readUnsignedByte() / 2;
	              StringBuffer chapter = new StringBuffer();
	              for (int j = 0; j < len; ++j)
	                chapter.append(umdReader.readChar());
	              chapters.add(chapter.toString());
	            }
	            dataBuffer.setChapters(chapters);
	            break;
	          }
	          case 135: {
	            umdReader.skipBytes(4);
	            int len = umdReader.readInt();
	            umdReader.skipBytes(1);
	            if (len != umdReader.readInt()) {
	              umdReader.close();
	              throw new Exception("It's not a umd file!");
	            }
	            // The skip length is a further int read after the check pair, minus nine bytes.
	            umdReader.skipBytes(umdReader.readInt() - 9);
	            break;
	          }
	          case 241:
	            umdReader.skipBytes(2);
	            // Eighteen bytes in all are passed over.
	            umdReader.skipBytes(16);
	            break;
	          default:
	            // An unknown tag number ends the walk, keeping everything read so far.
	            flag = false;
	            break;
	          }
	          break;
	        case 36:
	          umdReader.readInt();
	          // A length int follows a four-byte field; that length minus nine bytes is skipped.
	          umdReader.skipBytes(umdReader.readInt() - 9);
	          break;
	        default:
	          // Any marker other than 35 or 36 ends the walk.
	          flag = false;
	          break;
	        }
	        b = umdReader.readByte();
	      }
	      if (umdReader != null) umdReader.close();
	    }
	    catch (EOFException e)
	    {
	    }
	    catch (Exception e) {
	      // Rejected files and read errors land here; the partly filled buffer is still returned.
	      e.printStackTrace();
	    } finally {
	      try {
	        stream.close();
	      }
	      catch (IOException e) {
	      }
	    }
	    return dataBuffer;
	  }

	/**
	 * Reads up to length bytes in chunks of at most 8192, shrinking the last chunk so nothing past
	 * the block is consumed; e.g. 20000 bytes with full reads are taken as 8192, 8192 and 3616. A
	 * read returning zero or less stops early, so the result can be shorter, and a length of zero
	 * gives an empty array.
	 */
	private static byte[] readBlock(UmdReader umdReader, int length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] chunk = new byte[Math.min(length, 8192)];
		int remaining = length;
		while (remaining > 0) {
			if (remaining < chunk.length) {
				chunk = new byte[remaining];
			}
			int n = umdReader.readBytes(chunk);
			if (n <= 0) {
				break;
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	
}
