/*
 * A type tag whose only instance is the shared constant IMAGE.
 */
package com.velrizo.mylibrary.core.mime;

public final class MimeType {
	public static final MimeType IMAGE = new MimeType();

	private MimeType() {
	}
}
