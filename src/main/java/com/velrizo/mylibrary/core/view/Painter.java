/*
 * Wraps one Canvas with three paints, one each for outlines, fills and text; the setters configure
 * them and the draw calls use them. Colours go through ColorUtil.rgb, and string widths are
 * rounded to the nearest pixel. The wallpaper bitmap is cached in static fields shared by every
 * Painter and keyed by path, so repeated clears with the same file decode it once.
 */
package com.velrizo.mylibrary.core.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.velrizo.mylibrary.core.filesystem.MediaSource;
import com.velrizo.mylibrary.core.image.ImageData;
import com.velrizo.mylibrary.core.util.Color;
import com.velrizo.mylibrary.ui.android.image.AndroidImageData;
import com.velrizo.mylibrary.ui.android.util.ColorUtil;

import java.io.InputStream;

/**
 * Drawing context of one page over an android Canvas. Text is drawn at its baseline.
 */
public final class Painter {
	/**
	 * Read and written only under the class lock in clear(MediaSource).
	 */
	private static String wallpaperPath;
	private static Bitmap wallpaper;

	private final Canvas canvas;
	private final int width;
	private final int height;
	private final Paint linePaint = new Paint();
	private final Paint fillPaint = new Paint();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Painter(Canvas canvas, int width, int height) {
		this.canvas = canvas;
		this.width = width;
		this.height = height;
		linePaint.setStyle(Paint.Style.STROKE);
		textPaint.setSubpixelText(true);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void clear(Color color) {
		canvas.drawColor(ColorUtil.rgb(color));
	}

	/**
	 * Tiles the wallpaper image over the page; an unreadable file leaves the page as it is.
	 */
	public void clear(MediaSource file) {
		// Locks on the class because the cache fields are static and shared by every Painter.
		synchronized (Painter.class) {
			// The path is recorded before decoding, so a file that fails to decode is not tried
			// again until another path is used, and the page stays as it was drawn.
			if (!file.getPath().equals(wallpaperPath)) {
				wallpaperPath = file.getPath();
				wallpaper = null;
				try {
					final InputStream stream = file.getInputStream();
					wallpaper = BitmapFactory.decodeStream(stream);
					stream.close();
				} catch (Exception e) {
				}
			}
			if (wallpaper != null) {
				final Paint paint = new Paint();
				// REPEAT on both axes tiles a small bitmap across the whole page.
				paint.setShader(new BitmapShader(wallpaper, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
				canvas.drawRect(0, 0, width, height, paint);
			}
		}
	}

	public void setLineColor(Color color) {
		linePaint.setColor(ColorUtil.rgb(color));
	}

	public void setFillColor(Color color) {
		fillPaint.setColor(ColorUtil.rgb(color));
	}

	public void setTextColor(Color color) {
		textPaint.setColor(ColorUtil.rgb(color));
	}

	public void drawOutline(int x0, int y0, int x1, int y1) {
		// Corners may be given in any order; min and max put them in order.
		canvas.drawRect(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1), linePaint);
	}

	public void fillRectangle(int x0, int y0, int x1, int y1) {
		// The +1 includes the right and bottom edge pixels: corners (0,0) and (9,9) fill a 10x10
		// area.
		canvas.drawRect(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1) + 1, Math.max(y0, y1) + 1, fillPaint);
	}

	public void setFont(String family, int size, boolean bold, boolean italic, boolean underline) {
		// BOLD and ITALIC are bit flags, so setting both gives BOLD_ITALIC.
		final int style = (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
		textPaint.setTypeface(Typeface.create(family, style));
		textPaint.setTextSize(size);
		textPaint.setUnderlineText(underline);
	}

	public int getStringWidth(String s) {
		// Adding 0.5 before truncating rounds to nearest: 12.5 gives 13, 12.4 gives 12.
		return (int) (textPaint.measureText(s) + 0.5f);
	}

	public int getStringWidth(char[] chars, int offset, int length) {
		return (int) (textPaint.measureText(chars, offset, length) + 0.5f);
	}

	public void drawString(int x, int y, String s) {
		canvas.drawText(s, x, y, textPaint);
	}

	public void drawString(int x, int y, char[] chars, int offset, int length) {
		canvas.drawText(chars, offset, length, x, y, textPaint);
	}

	public int getImageWidth(ImageData image) {
		final Bitmap bitmap = ((AndroidImageData) image).getBitmap();
		// A missing bitmap reports size 0 instead of failing.
		return bitmap == null ? 0 : bitmap.getWidth();
	}

	public int getImageHeight(ImageData image) {
		final Bitmap bitmap = ((AndroidImageData) image).getBitmap();
		return bitmap == null ? 0 : bitmap.getHeight();
	}

	/**
	 * Draws the image scaled to width x height with its bottom-left corner at (x, y), like text.
	 */
	public void drawImage(int x, int y, ImageData image, int width, int height) {
		final Bitmap bitmap = ((AndroidImageData) image).getBitmap();
		if (bitmap != null) {
			// The null source rectangle scales the whole bitmap into the destination; the
			// rectangle runs from y - height up to y.
			canvas.drawBitmap(bitmap, null, new Rect(x, y - height, x + width, y), fillPaint);
		}
	}
}
