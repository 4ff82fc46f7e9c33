/*
 * Image manager that wraps each non-null image in a new AndroidImageData on every call. A null
 * image yields null.
 */
package com.velrizo.mylibrary.ui.android.image;

import com.velrizo.mylibrary.core.image.Image;
import com.velrizo.mylibrary.core.image.ImageManager;

public final class AndroidThumbnailManager extends ImageManager {
	@Override
	public AndroidImageData getImageData(Image image) {
		return image == null ? null : new AndroidImageData(image);
	}
}
