package com.velrizo.mylibrary.core.image;

/**
 * An image whose bytes arrive later; the callback runs once they are there.
 */
public abstract class AsyncThumbnailRequest extends Image {
	/**
	 * Tells whether the bytes are there yet.
	 */
	public abstract boolean isReady();

	public abstract void setCallback(Runnable onReady);
}
