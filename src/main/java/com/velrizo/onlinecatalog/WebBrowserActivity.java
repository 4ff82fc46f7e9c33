/*
 * Shows a web page in a WebView inside the book-info layout, with the download and home buttons
 * hidden and Back stepping through page history. For its whole lifetime it stays bound to the
 * download service and registered as a download listener, and onDestroy reverses both. When a
 * finished download's path looks like an APK, it asks the user whether to install it.
 */
package com.velrizo.onlinecatalog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ZoomButton;

import com.velrizo.android.epubreader.network.BookDownloaderService;
import com.velrizo.android.epubreader.network.BookDownloadListener;
import com.velrizo.android.epubreader.network.DownloadListenerRegistry;
import com.velrizo.android.epubreader.network.DownloadServiceConnection;
import com.velrizo.epubreader.R;
import com.velrizo.mylibrary.core.resources.Localizer;

public class WebBrowserActivity extends Activity implements BookDownloadListener{
    private TextView titleView = null;
    private ZoomButton returnButton = null;
    private String baseUrl = "";
    WebView contentView = null;
    private DownloadServiceConnection dc = null;
    
    View.OnClickListener backClickListener = new ReturnClickListener(this);
    
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.my_book_info);

        ZoomButton downloadButton = (ZoomButton) findViewById(R.id.downloadButton);
        downloadButton.setVisibility(View.GONE);
        findViewById(R.id.homeButton).setVisibility(View.GONE);

        LinearLayout bkgLayout = (LinearLayout) findViewById(R.id.bookInfoBkgLayout);
        bkgLayout.setBackgroundColor(Color.WHITE);

        titleView = (TextView) findViewById(R.id.bookInfoTitle);
        String titleText = this.getIntent().getStringExtra("catalogTitle");
        titleView.setText(titleText);
        returnButton = (ZoomButton) findViewById(R.id.returnButton);
        returnButton.setOnClickListener(backClickListener);
        // The page to open comes from the baseUrl extra, and catalogTitle supplies the bar title.
        baseUrl = this.getIntent().getStringExtra("baseUrl");
        
        contentView = (WebView) findViewById(R.id.bookInfoContent);
        
        // JavaScript is enabled, page navigation goes through BrowserViewClient, and downloads
        // started by the page go to UpdateDownloadListener.
        contentView.getSettings().setJavaScriptEnabled(true);
        contentView.setBackgroundColor(Color.WHITE);
        contentView.setWebViewClient(new BrowserViewClient(this));
        contentView.loadUrl(baseUrl);
        contentView.requestFocusFromTouch();
        contentView.requestFocus();
        contentView.setDownloadListener(new UpdateDownloadListener(this));
        
        
        dc = new DownloadServiceConnection();
        Intent serviceIntent = new Intent(this, BookDownloaderService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running. The connection kept
        // in dc is needed to unbind in onDestroy.
        bindService(serviceIntent, dc, BIND_AUTO_CREATE);
        // Paired with removeListener in onDestroy, so callbacks arrive only while this activity
        // exists.
        DownloadListenerRegistry.getInstance().addListener(this);
    }

    @Override
    protected void onDestroy() {
        // a closed browser must not be asked to show the install dialog
        DownloadListenerRegistry.getInstance().removeListener(this);
        // Unbinding uses the same connection object that was passed to bindService.
        unbindService(dc);
        super.onDestroy();
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back walks the web history first. Only on the first page does it fall through to the
            // default Back handling.
            if (contentView.canGoBack()) {
                contentView.goBack();
                ret = true;
            } else {
                ret = super.onKeyDown(keyCode, event);
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
    
    @Override
    public void onBookDownloaded(String downloadUrl, String filepath) {
        // A case-insensitive substring test, so any path containing ".apk" (for example
        // "Update.APK") triggers the prompt, and other downloads are ignored here. Yes runs
        // InstallApkListener with the path, and No runs NoOpDialogListener.
        if(filepath.toLowerCase().indexOf(".apk")!=-1)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(WebBrowserActivity.this);
            builder.setMessage(Localizer.resource("onlineCatalogMessage").getResource("confirmUpdate").getValue());
            builder.setPositiveButton(Localizer.resource("dialog").getResource("button").getResource("yes").getValue(), new InstallApkListener(this, filepath));
            builder.setNegativeButton(Localizer.resource("dialog").getResource("button").getResource("no").getValue(), new NoOpDialogListener(this));
            builder.show();
        }
    }
}
