/*
 * Shows one book's details page and, for a book from an online catalog, lets the user download it.
 * onCreate reads the catalog entry, base URL and file name from the launching intent. It resolves
 * the download, cover and thumbnail URLs, starts a thread to fetch the images, and fills a WebView
 * from an HTML template. For a book opened from the device, it builds the entry from the reader's
 * current book instead. startDownload probes the URL with stored credentials and cookie, then
 * starts the download, asks for a login, or reports an error, and onBookDownloaded switches the
 * button to "open" when the matching download finishes.
 */
package com.velrizo.android.epubreader.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ZoomButton;

import com.velrizo.android.epubreader.network.BookDownloadListener;
import com.velrizo.android.epubreader.network.BookDownloaderService;
import com.velrizo.android.epubreader.network.DownloadListenerRegistry;
import com.velrizo.android.epubreader.network.DownloadServiceConnection;
import com.velrizo.epubreader.R;
import com.velrizo.epubreader.EpubReaderConstants;
import com.velrizo.epubreader.ReaderFileUtils;
import com.velrizo.epubreader.model.Author;
import com.velrizo.epubreader.model.CatalogStore;
import com.velrizo.epubreader.library.ReadProgress;
import com.velrizo.epubreader.gesture.BookState;
import com.velrizo.mylibrary.core.filesystem.MediaSource;
import com.velrizo.mylibrary.core.resources.Localizer;
import com.velrizo.mylibrary.ui.android.library.CrashHandler;
import com.velrizo.onlinecatalog.CatalogEntry;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.regex.Matcher;

public class MyBookInfoActivity extends Activity implements BookDownloadListener {

    
    // This flag indicates whether the downloading book has already 
    // cached in the book shelf of local device.
    // It may be set to true by checking the file cache, or be set to
    // true when the downloading finished.
    public static boolean isLocalCopy = false;
    
    /**
     * The "bookInfoView" string section, set in onCreate and used for the page title and the
     * download dialog titles.
     */
    private Localizer localizedStrings;

    /**
     * Created and bound only for online books; onDestroy unbinds it and sets it back to null.
     */
    private DownloadServiceConnection downloadServiceConnection;

    private ZoomButton homeButton = null;
    
    /**
     * Hidden when there is no download link or the book is not online; its icon changes to
     * ic_popup_open once a local copy exists.
     */
    ZoomButton downloadButton = null;
    
    /**
     * Shown while a download runs, either started here or found running when the service binds;
     * onBookDownloaded hides it again.
     */
    ProgressBar progressBar = null;

    private TextView titleView = null;

    private WebView webView = null;

    /**
     * A null extra means a book from the device; onCreate then builds an entry, so later methods
     * use it without a null check, except startDownload.
     */
    CatalogEntry bookInfo = null;

    // The URI for the book file.
    String bookFileName = "";

    /**
     * Catalog page URL against which relative download, cover, thumbnail and link URLs are
     * resolved.
     */
    String baseUrl = "";

    // Full URL of the download. It is resolved against 'baseUrl'.
    private String downloadUrl = "";
    
    /**
     * Decides where loadBookInfoPage finds the cover: catalog books use coverPath, and every other
     * type reads the cover from the book's cache slot 1.
     */
    private int bookType = EpubReaderConstants.catalogBookType;
    
    /**
     * Controls both the service binding in onCreate and the unbinding in onDestroy, so the two
     * stay paired.
     */
    private boolean isOnlineBook = true;

    /**
     * Starts as the epub directory itself and becomes a .epub file path inside it only when there
     * is a catalog entry.
     */
    String localFilePath = "";

    /**
     * Left empty for books that are not from the catalog, which makes BookInfoDownloader skip the
     * request.
     */
    String coverUrl = "";

    String thumbnailUrl = "";

    /**
     * Built as coverDir plus the extension of coverUrl; for books that are not from the catalog,
     * loadBookInfoPage replaces it with the cache path.
     */
    String coverPath = ""; // Local cover path.

    String thumbnailPath = ""; // Local thumbnail path.
    
    /**
     * Reused by finishDownload for two cache files in turn, so after it runs it holds the last
     * one, slot 3.
     */
    private String metadataPath = "";
    
    /**
     * Created during construction on the main thread, so messages from BookInfoDownloader's thread
     * are handled there.
     */
    Handler handler = new BookInfoHandler(this);

    /**
     * Also attached to downloadButton in onCreate, so one listener serves both buttons.
     */
    View.OnClickListener homeClickListener = new BookInfoClickListener(
            this);

    /**
     * Shared by every generated link button; CatalogClickListener tells them apart by view id.
     */
    View.OnClickListener catalogClickListener = new CatalogClickListener(
            this);
    

    public void hideTitleBar(){
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed first so a crash anywhere in setup reaches the crash handler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        // startDownload probes the download on the UI thread, which StrictMode forbids since API 11
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
        // Must run before setContentView, because Android rejects window feature requests after
        // content is set.
        hideTitleBar();
        setContentView(R.layout.my_book_info);
        localizedStrings = Localizer.resource("bookInfoView");
        // The flag is static and outlives instances, so each new page starts from false until the
        // cache check or a finished download sets it.
        isLocalCopy = false;   
        
        // Set the handler of the Home button.
        homeButton = (ZoomButton) this.findViewById(R.id.homeButton);
        homeButton.setOnClickListener(homeClickListener);
        this.findViewById(R.id.returnButton).setVisibility(View.GONE);
        
        // Get the view of download button and progress bar
        downloadButton = (ZoomButton) this.findViewById(R.id.downloadButton);
        progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
        
        // Set the title for the book info view.
        titleView = (TextView) this.findViewById(R.id.bookInfoTitle);
        titleView.setText(localizedStrings.getResource("bookInfoTitle").getValue());
        
        // Get the information of the book
        Intent intent = getIntent();        
        
        // Get book type
        this.bookType = intent.getIntExtra("type", 
            EpubReaderConstants.catalogBookType);
        
        // Delete old cover files
        ReaderFileUtils.deleteFile(EpubReaderConstants.coverDir + ".jpg");
        ReaderFileUtils.deleteFile(EpubReaderConstants.coverDir + ".jpeg");
        ReaderFileUtils.deleteFile(EpubReaderConstants.coverDir + ".png");
        
        // Get the book information and initialize the information.
        this.bookInfo = (CatalogEntry) intent.getSerializableExtra("bookInfo");
        this.baseUrl = intent.getStringExtra("baseUrl");
        this.bookFileName = intent.getStringExtra("bookFileName");
        
        // Without an entry, downloadUrl stays "" and startDownload later returns false at once.
        if (bookInfo != null) {
			this.downloadUrl = this.bookInfo.getDownloadUrl();
		}
        
        // Only a non-empty link is resolved, so "" keeps meaning "no download".
        if (!downloadUrl.equals("")) {
			this.downloadUrl = ReaderFileUtils.resolveUrl(baseUrl, downloadUrl);
		}
        
        this.localFilePath = EpubReaderConstants.epubDir;
        File epubDir = new File(localFilePath);
        if (!epubDir.exists()) {
			// mkdir creates only the last directory level, so the parent must already exist.
			epubDir.mkdir();
		}
        // The local file name is the md5 of the download URL, the name every lookup uses.
        if (bookInfo != null) {
			this.localFilePath = EpubReaderConstants.epubDir 
            	+ "/" + ReaderFileUtils.md5(downloadUrl) 
            	+ ".epub";
		}
        
        if (bookInfo != null) {
            if (bookType == EpubReaderConstants.catalogBookType) {
                this.coverUrl = ReaderFileUtils.resolveUrl(baseUrl, 
                    bookInfo.getCoverUrl());
                
                this.thumbnailUrl = ReaderFileUtils.resolveUrl(baseUrl, 
                    bookInfo.getThumbnailUrl());
                
                this.coverPath = EpubReaderConstants.coverDir 
                    + ReaderFileUtils.getFileExtension(coverUrl);                
                
                this.thumbnailPath = EpubReaderConstants.thumbDir 
                    + ReaderFileUtils.getFileExtension(thumbnailUrl);
                
                // Add download button.
                this.downloadButton.setOnClickListener(homeClickListener);
                
                // If a download link is available, then set the 
                // download button. Otherwise, hide the button.
                if (bookInfo.getDownloadUrl().equals("")) {
                    this.downloadButton.setVisibility(View.INVISIBLE);
                } else {
                	// A LibraryDatabaseHelper is constructed and discarded when no CatalogStore
                	// instance exists yet; only its construction matters here.
                	if (CatalogStore.getInstance() == null) {
						new LibraryDatabaseHelper(this, "LIBRARY");
					}
                	
                    // When a cached copy exists, the button shows the open icon, and bookFileName
                    // is replaced by the path recorded in the book's read progress if that loads.
                    if (ReaderFileUtils.hasEpubCached(downloadUrl)) {
                        isLocalCopy = true;
                        this.downloadButton.setEnabled(true);
                        this.downloadButton.setImageResource(R.drawable.ic_popup_open);
                        ReadProgress prog = ReadProgress.fromFile(
                                MediaSource.fromPath(EpubReaderConstants.epubDir 
                                + "/" + ReaderFileUtils.md5(downloadUrl) 
                                + ".epub"));               
                        if (prog != null) {
							this.bookFileName = prog.file.getPath();
						}
                    } 
                }
                
                // Add the link buttons of this book.
                this.addLinkButtons();
                // Download the cover image in a separate thread.
                BookInfoDownloader downloader = new BookInfoDownloader(this);
                // The image download runs on its own thread so the HTTP requests stay off the UI
                // thread.
                new Thread(downloader).start();
            } else {
            	// This is an book on local device.
            	this.isOnlineBook = false;
                this.downloadButton.setVisibility(View.GONE);
            }
        } else {
        	// Current book is not from a on-line catalog.
        	this.isOnlineBook = false;        	
            this.downloadButton.setVisibility(View.GONE);
            // Get book information.
            ReadProgress prog = ((BookState) BookState.getInstance()).model.book;
            String strsubtitle = "";
            if (prog.getAuthors() != null) {
                for (int i = 0; i < prog.getAuthors().size(); i++) {
                    // Joins author names with ", ". Example: authors Ann and Bo give "Ann, Bo";
                    // with no author list the string stays "".
                    strsubtitle += (i > 0 ? ", " : "") + ((Author) prog.getAuthors().get(i)).name;
                }
            }
            
            bookInfo = new CatalogEntry(prog.getTitle(),  // title
            	EpubReaderConstants.htmlMimeType, // type
            	prog.getCategory(),  // category
            	strsubtitle, "", "", "");
            
            if (prog.file != null) {
				this.bookFileName = prog.file.getPath();
			}
            // openBookType makes loadBookInfoPage take the cover from the book's cache instead of
            // coverPath.
            this.bookType = EpubReaderConstants.openBookType;
        }
        // Load the book information page.
        this.loadBookInfoPage();
        
        // Only online books bind the download service and join the listener registry; onDestroy
        // undoes both under the same flag.
        if (this.isOnlineBook) {
          // Bind the DownloadService
          downloadServiceConnection = new DownloadServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
              super.onServiceConnected(name, binder);
              // Check whether the book is already being downloaded, once the service is bound
              if (isDownloading(downloadUrl)) {
                progressBar.setVisibility(View.VISIBLE);
              }
            }
          };
          Intent i = new Intent(this, BookDownloaderService.class);
          bindService(i, downloadServiceConnection, Context.BIND_AUTO_CREATE);
  
          // Must be matched by removeListener in onDestroy, or the registry would keep calling a
          // destroyed activity.
          DownloadListenerRegistry.getInstance().addListener(this);
        }
    }

    @Override
    public void onDestroy() {
      if (this.isOnlineBook) {
        DownloadListenerRegistry.getInstance().removeListener(this);
        if (downloadServiceConnection != null) {
          // Cleared after unbinding so the connection is never unbound twice.
          unbindService(downloadServiceConnection);
          downloadServiceConnection = null;
        }
      }
      super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Check the login status and log in to the on-line catalog.
     */
    final boolean startDownload() {
        // Returns false with no dialog when there is nothing to download.
        if (bookInfo == null || this.downloadUrl.equals("")) {
            return false;
        }
        
        final File epubFile = new File(this.localFilePath);        
        CatalogStore store = CatalogStore.getInstance();
        String[] authInfo = null;
        String authStr = "";
        if (store != null) {
        	authInfo = store.getCredentials(
                ReaderFileUtils.getSiteRoot(this.downloadUrl));
        }
        
        String sp = store.getCookie(
                ReaderFileUtils.getSiteRoot(this.downloadUrl));
        
        final HttpURLConnection conn;
        // With no stored credentials, the connection is opened with empty username and password
        // but still sends the stored cookie.
        if (authInfo == null) {
        	conn = ReaderFileUtils.openConnection(this, this.downloadUrl, "", "",sp);
        } else {
            // authStr joins the pair with ";;;". Example: user "ann" and password "pw" give
            // "ann;;;pw", which is passed on to ReaderFileUtils.startDownload.
            authStr = authInfo[0] + ";;;"
                    + authInfo[1];
            conn = ReaderFileUtils.openConnection(this, this.downloadUrl, 
                authInfo[0], authInfo[1],sp);
        }
        
        if(conn!=null){
        	try{
            	// getResponseCode performs the request on the calling thread. 200 and 401 are
            	// handled below, and any other code breaks out to the error dialog after the
            	// finally block.
            	switch(conn.getResponseCode()){
                case HttpURLConnection.HTTP_OK:
                	// getContentLength returns -1 when the server sends no length, so the storage
                	// check below passes in that case.
                	long length = conn.getContentLength();
                	long availableBytes = ReaderFileUtils.getAvailableStorage();
                	boolean hasError = false;
                	StringBuilder errorMsg = new StringBuilder();
                	// Check the SDCard status before downloading.
                	if (!ReaderFileUtils.isSdCardMounted()) {
                		errorMsg.append(Localizer.resource("errorMessage")
                				.getResource("sdcardUnAvailable").getValue());
                		hasError = true;
                	} else if (length > availableBytes) {
                		errorMsg.append(Localizer.resource("errorMessage")
                				.getResource("sdcardFull").getValue());
                		hasError = true;
                	}

                	if (hasError) {
                		new AlertDialog.Builder(this).setMessage(errorMsg.toString())
                				.setPositiveButton(Localizer.resource("dialog").getResource("button")
                						.getResource("ok").getValue(), new EmptyDialogListener(this))
                				.create().show();
                		// The button is re-enabled on each failure path so the user can try again.
                		downloadButton.setEnabled(true);
                		return false;
                	}
                	

                	if (store != null) {
                		// Cookies from this successful response are stored under the site root for
                		// the next request.
                		store.saveCookie(
                				ReaderFileUtils.getSiteRoot(this.downloadUrl), ReaderFileUtils.getCookies(conn));
                	}
                	
                	// The button stays hidden and the bar stays visible until onBookDownloaded
                	// reverses them.
                	downloadButton.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                	ReaderFileUtils.startDownload(MyBookInfoActivity.this, downloadUrl, 
                		bookInfo.getTitle(), authStr, 3);
                    
                    // finishDownload runs right after the hand-off, without waiting for
                    // onBookDownloaded.
                    finishDownload();
                    return true;
            	
                case  HttpURLConnection.HTTP_UNAUTHORIZED:
                	// User authorization fails.
                	String authType = "0";
                	String prompt ="";
                	if(conn!=null){
                		// Either header may be missing, in which case null is passed on and shown
                		// as the hint.
                		authType = conn.getHeaderField("Velrizo-Authentication-Type");
                		prompt = conn.getHeaderField("Velrizo-Authentication-Prompt");
                		try {
                			// The header is decoded as ISO-8859-1 and re-read as UTF-8 to recover
                			// non-Latin text; without the header the hint is the one above.
                			if (conn.getHeaderField("Stanza-Authentication-Prompt") != null) {
                				byte[] bytes = conn.getHeaderField("Stanza-Authentication-Prompt").getBytes("ISO-8859-1");
                				prompt = new String(bytes,
                					"utf8");
                			}
                		} catch (UnsupportedEncodingException e) {
                			e.printStackTrace();
						}                		
                	}
                	
                	// The login dialog's OK button saves the credentials and calls startDownload
                	// again, so the probe repeats with them.
                	showLoginDialog(prompt,authType);                	
                	downloadButton.setEnabled(true);
                    return false;
            	}
            }catch(Exception e){
            } finally {
            	// finally runs before each return in the switch, so the connection is always
            	// disconnected once opened.
            	conn.disconnect();
            }
        }
        // A network error, an exception or another response code: say so and let the user try again.
        showDownloadError();
        downloadButton.setEnabled(true);
        return false;
    }
    
    /**
     * This method displays the download error alert dialog.
     */
    final void showDownloadError() {
        Localizer onlineCatalog = Localizer.resource("onlineCatalogMessage");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.localizedStrings.getResource("menu")
            .getResource("download").getValue());
        builder.setMessage(onlineCatalog.getResource("downloadError").getValue());
        builder.setPositiveButton(Localizer.resource("dialog").getResource("button")
            .getResource("ok").getValue(), new DownloadErrorListener(this));
        builder.show();
    }

    
    /**
     * Finish the downloading, copy the cover image and thumbnail
     * image to the cache directory of the book.
     */
    final boolean finishDownload() {
        // Save the intermediate files for on-line catalog book.
        File smallPicture = new File(this.coverPath);
        if (smallPicture.exists()) {
            // The cover goes to cache slot 1, the slot that loadBookInfoPage reads back for books
            // opened from the device.
            ReaderFileUtils.copyFileBytes(this.coverPath, ReaderFileUtils.getCacheFilePath(localFilePath, 1));
        }
        File bigPicture = new File(this.thumbnailPath);
        if (bigPicture.exists()) {
            // The thumbnail goes to cache slot 0.
            ReaderFileUtils.copyFileBytes(this.thumbnailPath, ReaderFileUtils.getCacheFilePath(localFilePath, 0));
        }
        
        // Slot 2 receives the entry's summary; any earlier file is deleted first so the write
        // starts from an empty file.
        metadataPath=ReaderFileUtils.getCacheFilePath(localFilePath, 2);
        File metadataFile=new File(metadataPath);
        if(metadataFile.exists()){
        	metadataFile.delete();
        }
        ReaderFileUtils.appendToFile(metadataPath, this.bookInfo.getSummary());
           
      	// Slot 3 receives the entry's id, replaced the same way.
      	metadataPath=ReaderFileUtils.getCacheFilePath(localFilePath, 3);
      	File searchMetadataFile=new File(metadataPath);
      	if(searchMetadataFile.exists()){
      		searchMetadataFile.delete();
      	}
      	ReaderFileUtils.appendToFile(metadataPath, this.bookInfo.getId());	

        // Always returns true; missing image files are skipped, not reported.
        return true;
    }

    /**
     * Display a download success dialog, it has two buttons. Click YES button
     * open the book. Click NO button do nothing.
     */
    final void showDownloadSuccess() {
        Localizer onlineCatalog = Localizer.resource("onlineCatalogMessage");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.localizedStrings.getResource("menu")
            .getResource("download").getValue());
        builder.setMessage(onlineCatalog.getResource("downloadSucess").getValue());
        builder.setPositiveButton(Localizer.resource("dialog").getResource("button")
            .getResource("yes").getValue(), new OpenBookListener(this));
        builder.setNegativeButton(Localizer.resource("dialog").getResource("button")
            .getResource("no").getValue(), new DownloadNoListener(this));
        builder.show();
    }

    /**
     * Clear the web page cache and reload the page.
     */
    final void clearWebCache() {
        this.webView.clearCache(true);
        this.loadBookInfoPage();
    }

    
    /**
     * Generate the link buttons for this book. These buttons are used to enable 
     * the user to link to the catalog pages related to this book.
     */
    private void addLinkButtons() {
        LinearLayout linkList = (LinearLayout) findViewById(R.id.linkList);

        // Add buttons to the link list.
        for (int i = 0; i < this.bookInfo.extras.size(); i++) {
            if (this.bookInfo.names.elementAt(i).toString().equals(
            	EpubReaderConstants.atomMimeType)
                || this.bookInfo.names.elementAt(i).toString()
                    .equals(EpubReaderConstants.xhtmlMimeType)) {
                Button link = new Button(this);
                // The id is the entry index, which CatalogClickListener uses to find the title and
                // link. Example: a matching names[2] gives a button with id 2.
                link.setId(i);
                link.setText(this.bookInfo.extras.elementAt(i).toString());
                link.setBackgroundResource(R.drawable.rounded_box);
                link.setTextAppearance(getBaseContext(), 
                    android.R.style.TextAppearance_Medium);
                link.setTextColor(getResources().getColorStateList(
                    android.R.color.black));
                // setPadding takes pixels, not density-independent units.
                link.setPadding(5, 20, 5, 20);
                link.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
                link.setOnClickListener(catalogClickListener);
                linkList.addView(link);
            }
        }
    }

    /**
     * Load the book information page from 
     * R.raw.book_info_template_html.
     */
    public void loadBookInfoPage() {
        // Load the page template.
        String content = "";
        InputStream input = getResources().openRawResource(R.raw.book_info_template_html);
        int length = 0;
        byte[] buffer = new byte[1024];
        try {
            while((length = input.read(buffer)) > 0) {
                // The template is read in 1024-byte chunks, and each chunk is turned into a string
                // on its own.
                content = content + (new String(buffer, 0, length));
            }
            input.close();
            // replaceFirst treats the placeholder as a regex. The title is HTML-escaped, and
            // quoteReplacement keeps $ and \ in it literal. Example: "A & B" is inserted as "A
            // &amp; B".
            content = content.replaceFirst(EpubReaderConstants.titlePlaceholder, 
            	Matcher.quoteReplacement(TextUtils.htmlEncode(this.bookInfo.getTitle())));
            content = content.replaceFirst(EpubReaderConstants.authorPlaceholder, 
            	Matcher.quoteReplacement(TextUtils.htmlEncode(this.bookInfo.getAuthor())));
            // The summary is parsed and re-serialized by android.text.Html, so only markup that
            // class understands survives.
            content = content.replaceFirst(EpubReaderConstants.contentPlaceholder, 
            	Matcher.quoteReplacement(Html.toHtml(Html.fromHtml(this.bookInfo.getSummary()))));
        } catch (Exception e) {
        }

        // Books that are not from the catalog take their cover from cache slot 1 of bookFileName,
        // the slot finishDownload fills.
        if (this.bookType != EpubReaderConstants.catalogBookType) {
            this.coverPath = ReaderFileUtils.getExistingCachePath(this.bookFileName, 
                1);
        }
        // Add the cover image to the page.
        content = content.replaceFirst(EpubReaderConstants.coverPlaceholder, 
        		this.coverPath);     
        
        // Generate the web page view content.
        this.webView = (WebView) this.findViewById(R.id.bookInfoContent);
        // History and cache are cleared before each load, so a reload from clearWebCache shows
        // fresh content.
        webView.clearHistory();
        webView.clearCache(true);
        webView.loadDataWithBaseURL("fake://not/needed", 
            content,"text/html","utf-8","");        
    }

    @Override
    public void onBookDownloaded(String downloadUrl, String localPath) {
    	// The registry reports every download; only the one matching this page's resolved URL
    	// changes the view.
    	if (this.downloadUrl.equals(downloadUrl)) {
	        downloadButton.setEnabled(true);
	        downloadButton.setImageResource(R.drawable.ic_popup_open);
	        isLocalCopy = true;
	        // Later opens use the path reported by the download instead of the one from the
	        // intent.
	        bookFileName = localPath;
	        
	        downloadButton.setVisibility(View.VISIBLE);
	        progressBar.setVisibility(View.GONE);
    	}
      }

    /**
     * hint comes from the server's prompt header and may be null; authenticationType is not used
     * here.
     */
    private void showLoginDialog(String hint, String authenticationType) {
        Localizer onlineCatalog = Localizer.resource("onlineCatalogMessage");
        View loginView = LayoutInflater.from(this).inflate(R.layout.login_online_catalog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(MyBookInfoActivity.this);
        builder.setTitle(onlineCatalog.getResource("userAuthorize").getValue());
        
        ((TextView) loginView.findViewById(R.id.login_view_tv_hint))
            .setText(hint);
        ((TextView) loginView.findViewById(R.id.login_view_tv_username))
            .setText(onlineCatalog.getResource("username").getValue());
        ((TextView) loginView.findViewById(R.id.login_view_tv_password))
            .setText(onlineCatalog.getResource("password").getValue());
        
        final EditText usernameField = (EditText) loginView.findViewById(R.id.login_view_et_username);
        final EditText passwordField = (EditText) loginView.findViewById(R.id.login_view_et_password);
        
        builder.setView(loginView);
        
        // OK hands both fields to LoginDialogListener, which reads their text only when clicked;
        // cancel goes to a listener that does nothing.
        builder.setPositiveButton(Localizer.resource("dialog").getResource("button").getResource("ok").getValue(), 
        	new LoginDialogListener(this, usernameField, passwordField));

        builder.setNegativeButton(Localizer.resource("dialog").getResource("button").getResource("cancel").getValue(),
        	new CancelDialogListener(this));

        builder.show();
    }

}
