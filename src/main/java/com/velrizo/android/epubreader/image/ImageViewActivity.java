/*
 * Full-screen viewer for the book's pictures that pages through them and hands drawing and zoom to
 * the custom image view. Images are found through the shared book model: imageIds maps a page
 * number string to an href, and images maps that href to an image. onCreate picks the start page
 * from an "imagefile" intent URI or from the saved read progress, and onDestroy writes the current
 * page back. The view calls back into getCurrentBitmap and showZoomRate. Buttons and taps call
 * nextPage and previousPage, which clamp the index and ask the view to reload.
 */
package com.velrizo.android.epubreader.image;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velrizo.epubreader.R;
import com.velrizo.epubreader.library.ReadProgress;
import com.velrizo.epubreader.gesture.BookState;
import com.velrizo.mylibrary.core.application.ServiceLocator;
import com.velrizo.mylibrary.core.image.Image;
import com.velrizo.mylibrary.core.image.ImageData;
import com.velrizo.mylibrary.core.image.ImageManager;
import com.velrizo.mylibrary.core.image.ImageMap;
import com.velrizo.mylibrary.core.util.Color;
import com.velrizo.mylibrary.ui.android.image.AndroidImageData;
import com.velrizo.mylibrary.ui.android.library.CrashHandler;
import com.velrizo.mylibrary.ui.android.library.MyAndroidApplication;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class ImageViewActivity extends Activity implements View.OnClickListener {
    /**
     * Index of the shown image, also used as the string key into imageIds.
     */
    private int pageIndex = 0;
    /**
     * Set only as a side effect of getPageInfo to the size of imageIds, so nextPage's upper bound
     * comes from the last lookup.
     */
    private int pageCount = 0;

    private ImageButton pageUpButton;
    private ImageButton pageDownButton;
    private ImageButton zoomOutButton;
    private ImageButton zoomInButton;
    private ImageButton bestFitButton;
    private ImageButton origSizeButton;
    private myImageView imageView;
    private TextView zoomRateText;
    /**
     * Shared book state taken from ServiceLocator in onCreate; every image lookup goes through its
     * model.
     */
    private BookState readerContext;
    private Color backgroundColor;

    // returns the index whose mapped href equals the given one, 0 if none
    public int findPageIndex(String itemHref)
    {
    	String key = "";
    	int tmpId = 0;
		Set<String> mapId = readerContext.model.imageIds.keySet();
		Iterator<String> iterator = mapId.iterator();
		// The loop scans every entry without stopping at a match, so if several keys map to the
		// same href, the last one iterated wins; HashMap iteration order is unspecified.
		while (iterator.hasNext()) {
			key = iterator.next();
			if (readerContext.model.imageIds.get(key).equals(itemHref))
			{
				try 
        		{
					tmpId = Integer.parseInt(key);
        		} catch (Exception e) {            
        			System.out.println("input   is   not   number ");
        		}
			}
		}
		return tmpId; 	
    }
    
    public Bitmap getCurrentBitmap() {
        return loadBitmap(pageIndex);
    }

    // get the image for the item at the given index
    public Image getPageInfo(int index) {
        ImageMap bookPagesInfo = readerContext.model.images;
        // With no images in the model, null is returned and pageCount is not updated.
        if (bookPagesInfo.isEmpty()) {
            return null;
        }
        
        HashMap<String, String> mapId;
        mapId = readerContext.model.imageIds;

        pageCount = mapId.size();
        // Two-step lookup, for example index 3 gives key "3", which gives an href, which gives the
        // Image.
        return bookPagesInfo.get(mapId.get(Integer.toString(index)));
    }

    public Bitmap loadBitmap(int index) {
        // A null ImageData gives a null bitmap, which the view's onDraw treats as nothing to draw.
        ImageData bp = ImageManager.instance().getImageData(getPageInfo(index));
        return bp != null ? ((AndroidImageData) bp).getBitmap() : null;
    }

    public void nextPage() {
        // Pre-increment then clamp: with pageCount 5 and pageIndex 4, the index becomes 5 and is
        // pulled back to 4.
        if (++pageIndex > pageCount - 1) {
            pageIndex = pageCount - 1;
        }

        // The view reloads through getCurrentBitmap, which reads pageIndex, so the index must
        // change first.
        imageView.reloadBitmap();
    }

    public void previousPage() {
        if (--pageIndex < 0) {
            pageIndex = 0;
        }

        imageView.reloadBitmap();
    }

    public void showZoomRate(int rate) {
        if (zoomRateText != null) {
            zoomRateText.setText(Integer.toString(rate) + "%");
        }
    }

    @Override
    public void onClick(View view) {
        // Buttons are told apart by identity against the stored fields, and clicks from any other
        // view do nothing.
        if (view == pageUpButton) {
            previousPage();
        } else if (view == pageDownButton) {
            nextPage();
        } else if (view == zoomOutButton) {
            imageView.zoomOut();
        } else if (view == zoomInButton) {
            imageView.zoomIn();
        } else if (view == bestFitButton) {
            imageView.fitToView();
        } else if (view == origSizeButton) {
            imageView.resetZoom();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // readerContext must be set before imageView.setup, because setup immediately asks for the
        // current bitmap.
        readerContext = (BookState) ServiceLocator.getInstance();
        final ReadProgress readProgress = readerContext.model.book;

        // The window feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final MyAndroidApplication app = MyAndroidApplication.getInstance();
        // The mask is always FLAG_FULLSCREEN, so the value sets full screen when the status bar
        // option is off and clears it when the option is on.
        getWindow().setFlags(
           WindowManager.LayoutParams.FLAG_FULLSCREEN,
           app.showStatusBarOption.getValue() ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        setRequestedOrientation(app.autoOrientationOption.getValue() ?
           ActivityInfo.SCREEN_ORIENTATION_SENSOR :
           ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
        );
        // Routes uncaught exceptions on all threads to a crash handler built with this activity.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        setContentView(R.layout.image_view);

        imageView = (myImageView) findViewById(R.id.myImageView);

        pageDownButton = (ImageButton) findViewById(R.id.btn_pagedown);
        pageDownButton.setOnClickListener(this);
        pageUpButton = (ImageButton) findViewById(R.id.btn_pageup);
        pageUpButton.setOnClickListener(this);
        zoomOutButton = (ImageButton) findViewById(R.id.btn_zoom_out);
        zoomOutButton.setOnClickListener(this);
        zoomInButton = (ImageButton) findViewById(R.id.btn_zoom_in);
        zoomInButton.setOnClickListener(this);
        bestFitButton = (ImageButton) findViewById(R.id.btn_best_fit);
        bestFitButton.setOnClickListener(this);
        origSizeButton = (ImageButton) findViewById(R.id.btn_ori_size);
        origSizeButton.setOnClickListener(this);

        zoomRateText = (TextView) findViewById(R.id.tv_zoomrate);

        Intent intent = getIntent();
        // The background falls back to grey 127,127,127 when the intent carries no bgColor extra.
        backgroundColor = new Color(
            intent.getIntExtra("bgColor", new Color(127, 127, 127).intValue())
        );
        // setup must run before any reloadBitmap, since the view calls back into this activity.
        imageView.setup(this, backgroundColor);
        
        Uri data = intent.getData();
        if (data != null && "imagefile".equals(data.getScheme())) {
            try {
            	// The href is the part of the path before the first NUL and after its first colon;
            	// a path without a colon throws, is caught below, and finishes the activity.
            	String item = data.getPath().split("\0")[0].split(":")[1];
            	
                // An empty href leaves pageIndex at 0, so the first image is shown.
                if ((!item.equals("")) && (!item.equals(null)) ) {
                	pageIndex = findPageIndex(item);
                }
                    // The view reloads again even though setup already drew, because pageIndex may
                    // have changed since then.
                    imageView.reloadBitmap();
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
        } else {
        	// Without an imagefile URI, the viewer resumes at the image index stored in the read
        	// progress.
        	pageIndex = readProgress.getImageIndex();
            imageView.reloadBitmap();
        }


        int brightness = ((MyAndroidApplication) getApplication()).brightnessOption.getValue();

        // The option is clamped to 1..100 and mapped to 0.01..1.0 window brightness; for example,
        // 0 becomes 1, which gives 0.01.
        if (brightness < 1) {
            brightness = 1;
        } else if (brightness > 100) {
            brightness = 100;
        }
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightness / 100.0f;
        getWindow().setAttributes(lp);
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
		final ReadProgress readProgress = readerContext.model.book;
		// Saving here lets the next launch without a URI reopen on the same image.
		readProgress.setImageIndex(pageIndex);
	}

}
