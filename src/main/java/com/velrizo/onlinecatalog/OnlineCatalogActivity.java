/*
 * Shows one page of an online catalog feed as a list, and runs again in further instances for
 * nested pages and search results. onCreate reads the title and URL extras and calls showLoading,
 * which starts a background thread. loadCatalog fetches and parses the feed into catalog, fills
 * bitmapCache with decoded inline thumbnails and rebuilds bookStore through populateList.
 * updateView then shows the list when errorCode is 1 and an error dialog otherwise. fetchCatalog
 * and mergeEntries append a further page, and the static returnToCatalogRoot flag unwinds nested
 * instances back to the root one.
 */
package com.velrizo.onlinecatalog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ZoomButton;

import com.velrizo.android.epubreader.library.LibraryDatabaseHelper;
import com.velrizo.android.epubreader.library.LibraryTabActivity;
import com.velrizo.epubreader.EpubReaderConstants;
import com.velrizo.epubreader.R;
import com.velrizo.epubreader.ReaderFileUtils;
import com.velrizo.epubreader.model.CatalogStore;
import com.velrizo.epubreader.model.Library;
import com.velrizo.epubreader.model.RootTreeNode;
import com.velrizo.epubreader.model.TreeNode;
import com.velrizo.mylibrary.core.options.PreferenceKey;
import com.velrizo.mylibrary.core.resources.Localizer;
import com.velrizo.mylibrary.ui.android.library.CrashHandler;
import com.velrizo.mylibrary.ui.android.library.MyAndroidApplication;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OnlineCatalogActivity extends Activity{
    /**
     * Set to the most recently created instance that was not only forwarding a search; a later
     * search intent hands its query to it.
     */
    public static OnlineCatalogActivity instance = null;
    /**
     * Last search text, stored as a preference and used to prefill the search box.
     */
    public static final PreferenceKey searchInfo = new PreferenceKey("OnlineCatalogSearch", "Pattern", "");
    /**
     * Keyed by resolved thumbnail URL. A value may be null, which records that the URL was seen
     * but not decoded, because only base64 data is decoded here.
     */
    HashMap bitmapCache;
    private Localizer strings;
    private ZoomButton homeButton = null;
    private ZoomButton searchButton = null;
    private TextView titleView = null;
    /**
     * True when no catalogTitle extra was given. The home button then reloads instead of closing,
     * and Back marks the library tab as finished by Back.
     */
    boolean rootMode = false;
    private boolean searchResultMode = false;
    Catalog catalog = null;
    boolean authRequired = false;
    CatalogTreeAdapter catalogAdapter = null;
    private final TreeNode bookStore = new RootTreeNode(Library.getInstance());
    
    
    
    String catalogUrl;
    
    /**
     * Read by updateView: 1 shows the list, while 0, 2, 3 and 4 each pick an error message.
     */
    int errorCode = 0;
    String selectedUrl = "";
    ProgressDialog loadingDialog = null;
    /**
     * Shared by loadCatalog and fetchCatalog; each call replaces it.
     */
    HttpURLConnection connection = null;
    
    public void requestNoTitle() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A query from the system search UI arrives as a new activity. When an instance already
        // exists, the search runs there and this copy closes at once without building a view.
        if (Intent.ACTION_SEARCH.equals(getIntent().getAction()) && instance != null) {
            searchInfo.setValue(getIntent().getStringExtra(SearchManager.QUERY));
            instance.search(searchInfo.getValue());
            finish();
            return;
        }
        
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        instance = this;
        requestNoTitle();
        setContentView(R.layout.online_catalog);
        
        ListView list = (ListView) findViewById(R.id.CatalogList);
        list.setCacheColorHint(Color.TRANSPARENT);
        strings = Localizer.resource("onlineCatalogView");
        
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(strings.getResource("loading").getValue());
        
        titleView = (TextView)findViewById(R.id.barTitle);
        homeButton = (ZoomButton)findViewById(R.id.homeButton);
        homeButton.setOnClickListener(clickListener);
        searchButton = (ZoomButton)findViewById(R.id.searchButton);
        searchButton.setOnClickListener(clickListener);
        searchButton.setVisibility(View.INVISIBLE);
        
        String title = getIntent().getStringExtra("catalogTitle");
        // A missing title marks a top-level catalog.
        if(title==null||title.equals(""))
        {
        	title = strings.getResource("onlineCatalog").getValue();
            this.homeButton.setImageResource(R.drawable.ic_popup_refresh);
            rootMode = true;
        }
        else
        {
        	homeButton.setImageResource(R.drawable.ic_popup_home);
            homeButton.setVisibility(View.VISIBLE);
        }
        titleView.setText(title);
        catalogUrl = getIntent().getStringExtra("catalogUrl");
        // Falls back to the default catalog URL from application settings.
        if(catalogUrl==null||catalogUrl.equals(""))
        {
            MyAndroidApplication app = MyAndroidApplication.getInstance();
            catalogUrl = app.defaultCatalogUrl.getValue();
        }
        bitmapCache = new HashMap();
        searchResultMode = getIntent().getBooleanExtra("bSearchResult", false);
        this.showLoading();
    }
    
    int loadCatalog(String url)
    {
    	// Result codes: 0 for a connection failure or a non-OK status, 1 for success, 3 for a
    	// parse failure and 4 for an empty search result. HTTP 401 leaves 0 and sets authRequired
    	// instead.
    	int resultCode = 0;
        CatalogStore store = CatalogStore.getInstance();
        if (store == null) {
            store = new LibraryDatabaseHelper(this, "LIBRARY");
        }

        String[] auth = null;

        if (store != null) {
            auth = store.getCredentials(ReaderFileUtils.getSiteRoot(url));
        }
        String cookie = store.getCookie(ReaderFileUtils.getSiteRoot(url));

        // With no stored credentials, an empty user name and password are passed.
        if (auth == null) {
            connection = ReaderFileUtils.openConnection(this, url, "", "", cookie);
        } else {
            connection = ReaderFileUtils.openConnection(this, url, auth[0], auth[1], cookie);
        }

        try {
            int responseCode = connection.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    this.authRequired = false;
                    // The base URL is built from the connection's URL as protocol, authority and
                    // path, so a query string such as ?page=2 is dropped before relative links are
                    // resolved against it.
                    String newBaseUrl = connection.getURL().getProtocol() + "://";
                    newBaseUrl += connection.getURL().getAuthority();
                    newBaseUrl += connection.getURL().getPath();

                    InputStream response = connection.getInputStream();

                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    dbf.setCoalescing(false);
                    try {
                        // Turning off external entities stops the parser from loading content that
                        // the feed's DTD points at. Parsers lacking the feature continue with
                        // their defaults.
                        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (ParserConfigurationException unsupported) {
                        // feature not supported by this parser
                    }
                    DocumentBuilder db;
                    db = dbf.newDocumentBuilder();
                    // a failure from here on is reported as a parse error
                    resultCode = 3;
                    Document doc;
                    doc = db.parse(response);
                    Element document = doc.getDocumentElement();
                    if (document == null) {
                    	resultCode = 3;
                        break;
                    }
                    // Cookies from a successful response are saved per site root, so the next
                    // request to that site sends them.
                    if (store != null) {
                        store.saveCookie(ReaderFileUtils.getSiteRoot(newBaseUrl), ReaderFileUtils.getCookies(connection));
                    }

                    // parseFeed gets the base URL so relative entry links can be resolved later.
                    // The parsed page replaces catalog, and populateList refills the list model
                    // from it.
                    catalog = FeedParser.parseFeed(newBaseUrl, document);
                    cacheBitmaps(catalog);
                    populateList(catalog);
                    // An empty feed counts as an error only for searches (code 4). An empty browse
                    // page still returns 1 and shows an empty list.
                    if (catalog == null || catalog.getEntries().isEmpty()) {
                    	if(this.searchResultMode)
                    	    resultCode = 4;
                    	else
                    		resultCode = 1;
                    } else {
                    	resultCode = 1;
                    }
                    break;
                // On 401, authRequired suppresses the error dialog in updateView, message 260 goes
                // to handler, and resultCode stays 0.
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                	this.authRequired = true;
                    Message msg = new Message();
                    msg.what = 260;
                    handler.sendMessage(msg);
                    break;
                default:
                	resultCode = 0;
                    break;
            }
        } catch (Exception e) {
            // the result code keeps the stage reached before the failure
        }
		return resultCode;
    }
    
    final void showLoading()
    {
        // The dialog is shown on the calling thread before the background thread starts.
        loadingDialog.show();
        CatalogLoadThread loadThread = new CatalogLoadThread(this);
        loadThread.start();
    }
    
    public void onResume() {
        super.onResume();
        // Unwinding works like this: a nested page that resumes while the flag is set closes
        // itself, and the root page clears the flag and stays. Example: with root, then A, then B
        // open, home in B closes B and sets the flag; A resumes and closes; the root resumes and
        // resets the flag.
        if(LibraryTabActivity.returnToCatalogRoot)
        {
        	if(!rootMode)
                finish();
            else
    		{
            	LibraryTabActivity.returnToCatalogRoot = false;
            }
        }
    }
    
    final void updateView()
    {
        if(errorCode==1)
        {
            catalogAdapter = new CatalogTreeAdapter(this, (ListView) findViewById(R.id.CatalogList), getBookStore());
            // The search button appears only when the feed declared a search template.
            if(!(catalog.getSearchUrl().equals("")))
            {
                searchButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            String errorMessage = "";
            // While authRequired is set, no dialog is shown here.
            if(!authRequired)
            {
                switch(errorCode)
                {
                case 0:
                    errorMessage = Localizer.resource("onlineCatalogMessage").getResource("connectionError").getValue()+catalogUrl;
                    break;
                case 2:
                    errorMessage = Localizer.resource("onlineCatalogMessage").getResource("connectionTimeout").getValue();
                    break;
                case 3:
                    errorMessage = Localizer.resource("onlineCatalogMessage").getResource("catalogParseError").getValue()+catalogUrl;
                    break;
                case 4:
                    errorMessage = Localizer.resource("onlineCatalogMessage").getResource("nullSearchResult").getValue();
                    break;
                // Any other code leaves the message empty but still shows the dialog, and
                // confirming it runs ExitDialogListener.
                default:
                    break;
                }
                new AlertDialog.Builder(OnlineCatalogActivity.this).setIcon(R.drawable.icon)
                        .setMessage(errorMessage).setPositiveButton(Localizer.resource("dialog").getResource("button").getResource("ok").getValue(), new ExitDialogListener(this)).show();
            }
        }
    }
    
    /**
     * Only inline base64 thumbnails are decoded. Each resolved URL is entered once, and the
     * containsKey check and the put run under the map's lock, so two loads cannot both decode the
     * same URL.
     */
    private void cacheBitmaps(Catalog newCatalog) {
        String newBaseUrl = newCatalog.getBaseUrl();

        Vector entries = newCatalog.getEntries();
        for (Iterator i = entries.iterator(); i.hasNext();) {
            CatalogEntry newEntry = (CatalogEntry) i.next();
            String imageUrl = newEntry.getThumbnailUrl();
            imageUrl = ReaderFileUtils.resolveUrl(newBaseUrl, imageUrl);
            synchronized (bitmapCache) {
                if (!bitmapCache.containsKey(imageUrl)) {
                    Bitmap bitmap = null;
                    if (imageUrl.indexOf(EpubReaderConstants.base64Prefix) >= 0) {
                        bitmap = ReaderFileUtils.decodeBase64Bitmap(imageUrl);
                    }
                    bitmapCache.put(imageUrl, bitmap);
                }
            }
        }
    }
    
    public boolean onSearchRequested() {
        // Opens the search box with the last pattern selected. The false argument keeps it to this
        // activity's search rather than global search.
        startSearch(searchInfo.getValue(), true, null, false);
        return true;
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (view.getId() == R.id.homeButton) {
            	// In root mode the home button reloads the same URL. In a nested page it closes
            	// this page and sets returnToCatalogRoot, so onResume closes the pages beneath it
            	// down to the root.
            	if(rootMode)
            	{
            		OnlineCatalogActivity.this.showLoading();
            	}
            	else
            	{
                    finish();
                    LibraryTabActivity.returnToCatalogRoot = true;
            	}
            } else if(view.getId()==R.id.searchButton)
            {
                onSearchRequested();
            }
        }
    };
    
    /**
     * hintString fills the hint label. OK hands both input fields to AddCatalogListener, and
     * Cancel goes to CancelDialogListener.
     */
    void showLoginDialog(String hintString) {
        Localizer messages = Localizer.resource("onlineCatalogMessage");
        LayoutInflater loginFactory = LayoutInflater.from(OnlineCatalogActivity.this);
        View loginView = loginFactory.inflate(R.layout.login_online_catalog, null);

        AlertDialog.Builder loginAlert = new AlertDialog.Builder(OnlineCatalogActivity.this);
        loginAlert.setTitle(messages.getResource("userAuthorize").getValue());
        ((TextView) loginView.findViewById(R.id.login_view_tv_hint)).setText(hintString);
        ((TextView) loginView.findViewById(R.id.login_view_tv_username)).setText(messages.getResource("username").getValue());
        ((TextView) loginView.findViewById(R.id.login_view_tv_password)).setText(messages.getResource("password").getValue());
        EditText userNameView = (EditText) loginView.findViewById(R.id.login_view_et_username);
        EditText passwordView = (EditText) loginView.findViewById(R.id.login_view_et_password);
        loginAlert.setView(loginView);
        loginAlert.setPositiveButton(Localizer.resource("dialog").getResource("button").getResource("ok").getValue(), new AddCatalogListener(this, userNameView, passwordView));
        loginAlert.setNegativeButton(Localizer.resource("dialog").getResource("button").getResource("cancel").getValue(), new CancelDialogListener(this));
        loginAlert.show();
    }
    
    /**
     * Receives message 260, which loadCatalog and fetchCatalog post on HTTP 401.
     */
    Handler handler = new CatalogHandler(this);
    
    private TreeNode getBookStore() {
        return bookStore;
    }

    /**
     * Runs the fetch on its own thread so the network call stays off the UI thread.
     */
    final void loadCatalogAsync(String url) {

        CatalogFetchThread loadsubCatalog = new CatalogFetchThread(this, url);
        loadsubCatalog.start();
    }
    
    /**
     * Loads a further page into the current catalog instead of replacing it, so catalog must
     * already be set. Its next-page link is overwritten by the new page's link, and the new
     * entries are appended. Returns 1 on success and 0 for every failure, with no separate parse
     * code.
     */
    final int fetchCatalog(String url) {

        CatalogStore store = CatalogStore.getInstance();
        if (store == null) {
            store = new LibraryDatabaseHelper(this, "LIBRARY");
        }
        String[] auth = null;
        if (store != null) {
            auth = store.getCredentials(ReaderFileUtils.getSiteRoot(url));
        }

        String cookie = store.getCookie(ReaderFileUtils.getSiteRoot(url));
        if (auth == null) {
            connection = ReaderFileUtils.openConnection(this, url, "", "", cookie);
        } else {
            connection = ReaderFileUtils.openConnection(this, url, auth[0], auth[1], cookie);
        }

        try {
            int responseCode = connection.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    this.authRequired = false;
                    String newBaseUrl = connection.getURL().getProtocol() + "://";
                    newBaseUrl += connection.getURL().getAuthority();
                    newBaseUrl += connection.getURL().getPath();

                    InputStream response = connection.getInputStream();

                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    dbf.setCoalescing(false);
                    try {
                        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (ParserConfigurationException unsupported) {
                        // feature not supported by this parser
                    }
                    DocumentBuilder db;
                    db = dbf.newDocumentBuilder();
                    Document doc;
                    doc = db.parse(response);
                    Element document = doc.getDocumentElement();
                    if (document == null) {
                        return 0;
                    }

                    Catalog newCatalog = FeedParser.parseFeed(newBaseUrl, document);
                    catalog.setNextPageUrl(newCatalog.getNextPageUrl());
                    cacheBitmaps(newCatalog);
                    mergeEntries(newCatalog);
                    if (store != null) {
                        store.saveCookie(ReaderFileUtils.getSiteRoot(newBaseUrl), ReaderFileUtils.getCookies(connection));
                    }
                    return 1;
                // After the message is sent, the case falls through to default, so the result is
                // still 0.
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                	this.authRequired = true;
                    Message msg = new Message();
                    msg.what = 260;
                    handler.sendMessage(msg);
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    public void populateList(Catalog newCatalog) {
        // Rebuilds the list model from scratch. iId matches the entry's position in newCatalog, so
        // getEntry(iId) returns the entry behind a row.
        bookStore.clear();

        int iId = 0;
        Vector entries = newCatalog.getEntries();
        for (Iterator i = entries.iterator(); i.hasNext();) {
            CatalogEntry newEntry = (CatalogEntry) i.next();

            com.velrizo.epubreader.model.CatalogNode entryNode = new com.velrizo.epubreader.model.CatalogNode(0, null, newEntry.getTitle(), null, null);
            entryNode.setSubtitle(newEntry.getDisplayName());
            entryNode.setDescription(newEntry.getRecommend());
            String newBaseUrl = newCatalog.getBaseUrl();
            // Entry links are resolved against the form returned by getBaseUrl, while the
            // load-more link below uses the page URL as it stands.
            newBaseUrl = ReaderFileUtils.getBaseUrl(newBaseUrl);
            entryNode.setImageUrl(ReaderFileUtils.resolveUrl(newBaseUrl, newEntry.getThumbnailUrl()));
            String urlString = newEntry.getButtonUrl();
            String mimeType = newEntry.getButtonName();

            entryNode.setUrl(ReaderFileUtils.resolveUrl(newBaseUrl, urlString));
            entryNode.setIndex(iId);

            // An entry without an author is a navigation link: an Atom target makes it a
            // sub-catalog, HTML or XHTML a web page, and any other type leaves the node type
            // unset. Any author marks a book.
            if (newEntry.getAuthor().equals("")) {
                if (mimeType.equals(EpubReaderConstants.atomMimeType)) {
                    entryNode.setType(EpubReaderConstants.subCatalogType);
                } else if (mimeType.equals(EpubReaderConstants.htmlMimeType)
                        || mimeType.equals(EpubReaderConstants.xhtmlMimeType)) {
                    entryNode.setType(EpubReaderConstants.webPageType);
                }
            } else {
                entryNode.setType(EpubReaderConstants.bookEntryType);
            }
            bookStore.addChild(entryNode, true);
            iId++;
        }
        // A non-empty next-page link adds a final load-more row that carries the resolved link and
        // no index.
        if (!(newCatalog.getNextPageUrl().equals(""))) {
            com.velrizo.epubreader.model.CatalogNode entryNode = new com.velrizo.epubreader.model.CatalogNode(0, null, strings.getResource("loadMore").getValue(), null, null);
            entryNode.setUrl(ReaderFileUtils.resolveUrl(newCatalog.getBaseUrl(), newCatalog.getNextPageUrl()));
            entryNode.setImageUrl("");
            entryNode.setType(EpubReaderConstants.loadMoreType);
            bookStore.addChild(entryNode, true);
        }
    }
    
    public void search(String keyword) {
        if (catalog != null) {
            String searchUrl = catalog.getSearchUrl();
            if (searchUrl != null && !searchUrl.equals("")) {
                // Once URL-encoded, the keyword holds no dollar sign or backslash that
                // replaceFirst would treat specially; for example "war and peace" becomes
                // "war+and+peace". Only the first match of the search-terms pattern is replaced.
                String userKeyword = java.net.URLEncoder.encode(keyword);
                String baseUrl = catalog.getBaseUrl();
                String url = searchUrl.replaceFirst(EpubReaderConstants.searchTermsPattern, userKeyword);
                Intent searchIntent = new Intent();
                url = ReaderFileUtils.resolveUrl(baseUrl, url);
                searchIntent.putExtra("catalogTitle", strings.getResource("searchResult").getValue());
                searchIntent.putExtra("catalogUrl", url);
                searchIntent.putExtra("bSearchResult", true);
                // Results open in a new instance flagged bSearchResult, so an empty result reports
                // code 4 rather than showing an empty list.
                searchIntent.setClass(this, OnlineCatalogActivity.class);
                startActivity(searchIntent);
            }
        }
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        // Back on the root page closes it and sets finishedByBack for the library tab. On nested
        // pages the default Back handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (rootMode) {
                OnlineCatalogActivity.this.finish();
                LibraryTabActivity.finishedByBack = true;
            } else {
                ret = super.onKeyDown(keyCode, event);
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Entries are appended in feed order with no duplicate check, so an entry fetched twice
     * appears twice.
     */
    protected void mergeEntries(Catalog newCatalog) {
        Vector newEntries = newCatalog.getEntries();
        for (Iterator i = newEntries.iterator(); i.hasNext();) {
            CatalogEntry newEntry = (CatalogEntry) i.next();
            catalog.addEntry(newEntry);
        }
    }

}
