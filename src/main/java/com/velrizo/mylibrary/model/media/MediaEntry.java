package com.velrizo.mylibrary.model.media;

/**
 * An audio or video clip of the book; url is a MediaSource path.
 */
public class MediaEntry {
	public final String url;

	/**
	 * Stores the given path as it is; nothing is checked or normalized here.
	 */
	public MediaEntry(String url) {
		this.url = url;
	}
}
