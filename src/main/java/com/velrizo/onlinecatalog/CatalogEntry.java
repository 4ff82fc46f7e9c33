/*
 * Describes one feed entry: fixed text fields from the constructor plus a list of links kept in
 * four parallel vectors. addAttribute appends one element to each vector, so index i in names,
 * keys, values and extras always describes the same link. The link getters scan those vectors and
 * return data from the first link whose type or rel matches, or an empty string when none does.
 */
package com.velrizo.onlinecatalog;

import com.velrizo.epubreader.EpubReaderConstants;

import java.io.Serializable;
import java.util.Vector;

public class CatalogEntry implements Serializable {
    private String title;
    private String summaryType; 
    private String summary; 
    private String author; 
    private String recommend; 
    private String id;
    private String updated = "";
    
    /**
     * Parallel lists read by the same index: names holds link types, keys rels, values hrefs and
     * extras titles.
     */
    public Vector names;
    public Vector values;
    public Vector keys;
    public Vector extras;
    
    public CatalogEntry(String entryTitle, String entrySummaryType, String entrySummary, String entryAuthor, String entryRecommend, String entryId, String entryUpdated)
    {
        title = entryTitle;
        summaryType = entrySummaryType;
        summary = entrySummary;
        author = entryAuthor;
        recommend = entryRecommend;
        id = entryId;
        updated = entryUpdated;
        
        names = new Vector(); 
        values = new Vector();
        keys = new Vector();
        extras = new Vector();
    }
    
    public String getId()
    {
        return id;
    }
    
    public void addAttribute(String type, String rel, String href, String title)
    {
        names.addElement(type);
        keys.addElement(rel);
        values.addElement(href);
        extras.addElement(title);
    }
    
    public String getTitle()
    {
        return title;
    }
    
    public String getAuthor()
    {
        return author;
    }
    
    public String getRecommend()
    {
        return recommend;
    }
    
    /**
     * Falls back from author to summary: an author that is null or "" yields the summary, and if
     * that is also null or "" the result is "".
     */
    public String getDisplayName()
    {
        return (author!=null&&!author.equals(""))?author:(summary!=null&&!summary.equals(""))?summary:"";
    }
    public String getThumbnailUrl()
    {
        for(int i=0;i<keys.size();i++)
        {
            // Substring match on the lowercased rel, so any rel containing the cover-thumbnail
            // value qualifies, unlike getCoverUrl, which needs an exact match.
            if(keys.elementAt(i).toString().toLowerCase().indexOf(EpubReaderConstants.coverThumbRel)>=0)
            {
                return values.elementAt(i).toString();
            }
        }
        return "";
    }
    
    public String getButtonUrl()
    {
        for(int i=0;i<names.size();i++)
        {
            // The first link typed HTML, Atom or XHTML is the entry's navigation target.
            // getButtonName scans with the same test, so both methods report on the same link.
            if(names.elementAt(i).toString().toLowerCase().equals(EpubReaderConstants.htmlMimeType)||names.elementAt(i).toString().toLowerCase().equals(EpubReaderConstants.atomMimeType)||
                    names.elementAt(i).toString().toLowerCase().equals(EpubReaderConstants.xhtmlMimeType))
            {
                return values.elementAt(i).toString();
            }
        }
        return "";
    }
    
    public String getButtonName()
    {
        for(int i=0;i<names.size();i++)
        {
            if(names.elementAt(i).toString().toLowerCase().equals(EpubReaderConstants.htmlMimeType)||names.elementAt(i).toString().toLowerCase().equals(EpubReaderConstants.atomMimeType)||
                    names.elementAt(i).toString().toLowerCase().equals(EpubReaderConstants.xhtmlMimeType))
            {
                // Returns the type as stored, not lowercased, so callers comparing it with the
                // constants see its original case.
                return names.elementAt(i).toString();
            }
        }
        return "";
    }
    
    public String getCoverUrl()
    {
        for(int i=0;i<keys.size();i++)
        {
            if(keys.elementAt(i).toString().toLowerCase().equals(EpubReaderConstants.stanzaCoverRel))
            {
                return values.elementAt(i).toString();
            }
        }
        return "";
    }
    
    public String getDownloadUrl()
    {
        for(int i=0;i<names.size();i++)
        {
            if(names.elementAt(i).toString().toLowerCase().equals(EpubReaderConstants.epubMimeType))
            {
                return values.elementAt(i).toString();
            }
        }
        return "";
    }
    
    public String getSummary()
    {
        return summary;
    }
}
