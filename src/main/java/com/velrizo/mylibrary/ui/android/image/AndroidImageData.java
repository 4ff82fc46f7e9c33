package com.velrizo.mylibrary.ui.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velrizo.mylibrary.core.image.Image;
import com.velrizo.mylibrary.core.image.ImageData;

import java.io.InputStream;

/**
 * An image decoded into a Bitmap on first use; null when it cannot be decoded.
 */
public final class AndroidImageData extends ImageData {
	private final Image image;
	private Bitmap bitmap;
	private boolean decoded;

	AndroidImageData(Image image) {
		this.image = image;
	}

	public synchronized Bitmap getBitmap() {
		// Decoding is tried only once; a failure leaves null and is never retried.
		if (!decoded) {
			decoded = true;
			try {
				final InputStream stream = image.getInputStream();
				try {
					bitmap = BitmapFactory.decodeStream(stream);
				} finally {
					stream.close();
				}
			} catch (Exception e) {
				bitmap = null;
			}
		}
		return bitmap;
	}

	/**
	 * The bitmap scaled down to fit width x height, keeping its proportions.
	 */
	public Bitmap render(int width, int height) {
		final Bitmap source = getBitmap();
		if (source == null) {
			return null;
		}
		// Never enlarges, since scale is capped at 1. For example, 800x600 into 400x400 gives 0.5,
		// so 400x300.
		final float scale = Math.min(1f, Math.min((float) width / source.getWidth(), (float) height / source.getHeight()));
		if (scale >= 1f) {
			return source;
		}
		// Each side is kept at least 1, as createScaledBitmap rejects zero sizes.
		return Bitmap.createScaledBitmap(source, Math.max(1, (int) (source.getWidth() * scale)),
				Math.max(1, (int) (source.getHeight() * scale)), true);
	}
}
