/*
 * An image readable as a stream of its raw bytes.
 */
package com.velrizo.mylibrary.core.image;

import java.io.IOException;
import java.io.InputStream;

public abstract class Image {
	public abstract InputStream getInputStream() throws IOException;
}
