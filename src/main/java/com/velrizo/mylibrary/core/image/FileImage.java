package com.velrizo.mylibrary.core.image;

import com.velrizo.mylibrary.core.filesystem.MediaSource;
import com.velrizo.mylibrary.core.mime.MimeType;

import java.io.IOException;
import java.io.InputStream;

/**
 * An image stored in a file or in an archive entry; the decoder finds the format from the bytes.
 */
public class FileImage extends Image {
	private final MediaSource source;

	public FileImage(MimeType mimeType, MediaSource source) {
		this.source = source;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// Each call opens a new stream, and the caller closes it.
		return source.getInputStream();
	}
}
