package com.velrizo.mylibrary.core.image;

public abstract class ImageManager {
	/**
	 * The most recently constructed manager. It is null until one exists.
	 */
	private static ImageManager ourInstance;

	public static ImageManager instance() {
		return ourInstance;
	}

	protected ImageManager() {
		ourInstance = this;
	}

	/**
	 * The decoded form of the image; null for a null image.
	 */
	public abstract ImageData getImageData(Image image);
}
