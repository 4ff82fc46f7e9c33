/*
 * Holds one parsed catalog page: its entries in feed order, the search template, the next-page
 * link and the base URL against which entry links are resolved. Entries are appended with
 * addEntry, then read back by position with getEntry or matched by link with findEntry.
 */
package com.velrizo.onlinecatalog;

import com.velrizo.epubreader.ReaderFileUtils;

import java.util.Iterator;
import java.util.Vector;

public class Catalog {
    private String baseUrl = "";// To cope with relative urls
    private String title = "";
    private String searchUrl = "";
    private String nextPageUrl = "";
    private Vector entries;
    
    public Catalog(String url)
    {
        baseUrl = url;
        entries = new Vector();
    }
    
    /**
     * Positions follow insertion order. An index outside 0..size-1 makes Vector.elementAt throw
     * rather than return null.
     */
    public CatalogEntry getEntry(int iId)
    {
        if(entries==null)
        {
            return null;
        }
        
        return (CatalogEntry)entries.elementAt(iId);
    }
    
    public String getSearchUrl()
    {
        return searchUrl;
    }
    
    public void addEntry(CatalogEntry entry)
    {
        if(entries==null)
        {
            entries = new Vector();
        }
        
        entries.addElement(entry);
    }
    
    public void setSearchUrl(String url)
    {
        searchUrl = url;
    }
    
    public String getNextPageUrl()
    {
        return nextPageUrl;
    }
    
    public void setNextPageUrl(String url)
    {
        nextPageUrl = url;
    }
    
    /**
     * Each entry's button link is resolved against baseUrl before the comparison, so a relative
     * link matches the absolute url passed in. The first match is returned.
     */
    public CatalogEntry findEntry(String url)
    {
        Iterator iterator = entries.iterator();
        while (iterator.hasNext()) {
            CatalogEntry entry = (CatalogEntry) iterator.next();
            String buttonUrl = entry.getButtonUrl();
            buttonUrl = ReaderFileUtils.resolveUrl(baseUrl, buttonUrl);
            if (buttonUrl.equals(url)) {
                return entry;
            }
        }
        return null;
    }
    
    public String getBaseUrl()
    {
        return baseUrl;
    }
    
    public Vector getEntries()
    {
        return entries;
    }

}
