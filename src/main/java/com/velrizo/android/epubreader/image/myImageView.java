package com.velrizo.android.epubreader.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import com.velrizo.epubreader.ReaderFileUtils;
import com.velrizo.mylibrary.core.util.Color;
import com.velrizo.mylibrary.ui.android.util.ColorUtil;

/**
 * Draws one bitmap with zoom, fit-to-view and drag panning; taps page only while in fit mode.
 */
public class myImageView extends View {

	public myImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private final Paint paint = new Paint();

    private ImageViewActivity activity;

    private boolean dragging;
    private int touchDownX;
    private int touchDownY;
    final int modeNormal = 0;
    final int modeFit = 1;
    private int currentMode = modeNormal;
    private int zoomPercent = 100;
    private int offsetX;		//horizontal drag offset of the bitmap centre from the view centre
    private int offsetY;		//vertical drag offset of the bitmap centre from the view centre
    final int minZoom = 50;
    final int maxZoom = 300;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private Bitmap bitmap = null;
    private Bitmap cachedBitmap = null;
    private Bitmap scaledBitmap = null;

    private Color backgroundColor = new Color(127, 127, 127);
 
    /**
     * Scales the source image, not the shown bitmap, so repeated zooms do not compound loss.
     */
    private void loadScaledBitmap(int percent) {
        Bitmap src = activity.getCurrentBitmap();

        bitmap = ReaderFileUtils.scaleBitmapPercent(src, percent);

        invalidate(); // force redraw image on screen
    }

    public void scrollBy(int dx, int dy) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int newOffsetX = offsetX;
        int newOffsetY = offsetY;

        // Panning is only allowed on an axis where the bitmap is larger than the view; the offset
        // stays within plus or minus half the overflow, the range onDraw shows.
        if (viewWidth < bitmapWidth) {
            int limit = (bitmapWidth - viewWidth) / 2;	//means the offset can't overflow the bitmap width range
            newOffsetX = Math.max(-limit, Math.min(limit, offsetX + dx));
        }
        if (viewHeight < bitmapHeight) {
            int limit = (bitmapHeight - viewHeight) / 2;
            newOffsetY = Math.max(-limit, Math.min(limit, offsetY + dy));
        }
        if (newOffsetX != offsetX || newOffsetY != offsetY) {
            offsetX = newOffsetX;
            offsetY = newOffsetY;
            postInvalidate(); // force redraw image on screen
        }
    }

    // get FitBitmap by calculating zoomRate, and set zoomRate
    public Bitmap fitBitmap(Bitmap src) {
        if (src == null) {
            return null;
        }

        int fitWidth = 0;
        int fitHeight = 0;
        
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        // Fits width when the view has less spare room horizontally; e.g. view 480x800, image
        // 600x400 gives 480x320.
        boolean fitXToView = viewWidth - srcWidth < viewHeight - srcHeight;

        if (fitXToView) {
            fitWidth = viewWidth;
            fitHeight = viewWidth * srcHeight / srcWidth;
            // Width fit can still be too tall (image 400x700 gives 480x840), so it is shrunk again
            // to the view height.
            if (fitHeight > viewHeight) {
                fitWidth = fitWidth * viewHeight / fitHeight;
                fitHeight = viewHeight;
            }
        } else {
            fitHeight = viewHeight;
            fitWidth = viewHeight * srcWidth / srcHeight;
            // Height fit can still be too wide, so it is shrunk again to the view width.
            if (fitWidth > viewWidth) {
                fitHeight = fitHeight * viewWidth / fitWidth;
                fitWidth = viewWidth;
            }
        }

        // Zoom is reported from width; 480 wide from 600 gives 80%.
        zoomPercent = fitWidth * 100 / srcWidth;
        return ReaderFileUtils.scaleBitmap(src, fitWidth, fitHeight);
    }

    public void reloadBitmap() {
        bitmap = activity.getCurrentBitmap();

        if (currentMode == modeFit) {
            fitToView();
        } else {
            // At 100% the raw bitmap is shown unscaled.
            if (zoomPercent != 100) {
                loadScaledBitmap(zoomPercent); // zoom the image
            }
        }

        invalidate(); // force redraw image on screen
    }

    // for the original size button
    public void resetZoom() {
        zoomPercent = 100;
        loadScaledBitmap(zoomPercent);
        activity.showZoomRate(zoomPercent);
        currentMode = modeNormal;
    }

    // for *zoom in* button
    public void zoomIn() {
        zoomPercent += 10;
        // Zoom moves in steps of 10 and stays within 50..300%.
        if (zoomPercent > maxZoom) {
            zoomPercent = maxZoom;
        }
        loadScaledBitmap(zoomPercent);
        activity.showZoomRate(zoomPercent);
        currentMode = modeNormal;
    }

    // for *zoom out* button
    public void zoomOut() {
        zoomPercent -= 10;
        if(zoomPercent < minZoom){
            zoomPercent = minZoom;
        }
        loadScaledBitmap(zoomPercent);
        activity.showZoomRate(zoomPercent);
        currentMode = modeNormal;
    }

    // for *fitToView* button and *large image to fitScreen*
    public void fitToView() {
        bitmap = fitBitmap(activity.getCurrentBitmap());
        activity.showZoomRate(zoomPercent);
        invalidate();
        currentMode = modeFit;
    }

    // fill the background, then draw the bitmap centred or shifted by the drag offset
    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(ColorUtil.rgb(backgroundColor));
        
        int width = getWidth();
        int height = getHeight();
        canvas.drawRect(0,0,width,height, paint);
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        //if bitmapWidth <= viewWidth: 	set left = (viewWidth - bitmapWidth)/2;
        int left = (bitmapWidth <= width) ? (width - bitmapWidth) / 2 :
                Math.max(width - bitmapWidth, Math.min(0, (width - bitmapWidth) / 2 + offsetX));

        int top = (bitmapHeight <= height) ? (height - bitmapHeight) / 2 :
                Math.max(height - bitmapHeight, Math.min(0, (height - bitmapHeight) / 2 + offsetY));

        canvas.drawBitmap(bitmap, left, top, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      this.viewWidth = w;
      this.viewHeight = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                touchDownX = x;
                touchDownY = y;
                break;
            case MotionEvent.ACTION_UP:
                dragging = false;
                // Tapping the left half goes back, the right half forward; dragging also ends with
                // ACTION_UP, so in fit mode a drag turns the page too.
                if (currentMode == modeFit) {		//previous or next page just in fit mode
                    if (touchDownX < viewWidth / 2) {
                        activity.previousPage();
                    } else {
                        activity.nextPage();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:	//shift the bitmap by the distance moved since the last event
                if (dragging) {
                    scrollBy(x - touchDownX, y - touchDownY);
                }
                // The touch point is reset each move, so each scroll is the distance since the
                // previous event.
                dragging = true;
                touchDownX = x;
                touchDownY = y;
                break;
        }

        return true;
    }

    public void setup(ImageViewActivity activity, Color backgroundColor) {
        this.activity = activity;
        this.backgroundColor = backgroundColor;

        currentMode = modeFit;
        Display display = this.activity.getWindowManager().getDefaultDisplay();
        // Display size stands in until onSizeChanged reports the real view size, so the first fit
        // is computed against the screen.
        viewWidth = display.getWidth();
        viewHeight = display.getHeight();
        fitToView();
    }
}
