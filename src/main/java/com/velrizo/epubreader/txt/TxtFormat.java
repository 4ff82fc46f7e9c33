/*
 * Plain-text book format: a file matches by a "txt" extension, and library info takes the file's
 * base name as title, the "unknownAuthor" string from the "library" resources as author, and the
 * encoding picked by EncodingDetector. Acceptance runs TxtParser over the whole file, and no cover
 * is offered.
 */
package com.velrizo.epubreader.txt;

import android.util.Log;

import com.velrizo.epubreader.formats.BookFormat;
import com.velrizo.epubreader.library.ReadProgress;
import com.velrizo.epubreader.model.ReaderContext;
import com.velrizo.mylibrary.core.filesystem.MediaSource;
import com.velrizo.mylibrary.core.image.Image;
import com.velrizo.mylibrary.core.resources.Localizer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class TxtFormat extends BookFormat {

	@Override
	public boolean accepts(ReaderContext readContext) {
		// True only when TxtParser read and decoded the whole file without an exception.
		return new TxtParser(readContext).parseText(readContext.book.file);
	}

	@Override
	public boolean fillInfo(ReadProgress item) {
		EncodingDetector detector = new EncodingDetector();
		int encodingIndex = detector.detect(new File(item.file.getPath()));
		String title = item.file.getBaseName();

		item.setTitle(title);

		String author = Localizer.resource("library").getResource("unknownAuthor").getValue();
		item.setAuthor(author);
		Log.d("velrizo", "author" + title + " " + author);
		InputStream stream = null;
		try {
			stream = item.file.getInputStream();
			int availableSize = stream.available();
			// an empty file is not a readable book
			if (availableSize <= 0) {
				return false;
			}
			item.setEncoding(EncodingDetector.ENCODINGS[encodingIndex]);

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (stream != null)
					stream.close();
			} catch (IOException io) {
			}
		}
		// True only once setEncoding ran with a non-empty name; an empty stream returns earlier,
		// and an IOException leaves the encoding as it was before.
		return (item.getEncoding() != null && !item.getEncoding().equals(""));
	}

	@Override
	public boolean matches(MediaSource mediaSource) {
		String ext = mediaSource.getExtension();
		return "txt".equalsIgnoreCase(ext.toLowerCase());
	}
	@Override
	public Image getCover(MediaSource mediaSource) {
		return null;
	}
	
	@Override
	public String getCoverPath(MediaSource mediaSource){
		return null;
	}


}
