package com.velrizo.onlinecatalog;

import com.velrizo.epubreader.EpubReaderConstants;

import java.io.Serializable;
import java.util.Vector;

public class CatalogEntry implements Serializable {
    private String title;
    private String link; 
    private String subtitle; 
    private String category; 
    private String description; 
    private String searchUrl;
    private String extra = "";
    
    public Vector names;
    public Vector values;
    public Vector keys;
    public Vector extras;
    
    public CatalogEntry(String linkTitle, String linkUrl, String entrySubtitle, String entryCategory, String summary, String mySearchUrl, String entrySubtitleSummary)
    {
        title = linkTitle;
        link = linkUrl;
        subtitle = entrySubtitle;
        category = entryCategory;
        description = summary;
        searchUrl = mySearchUrl;
        extra = entrySubtitleSummary;
        
        names = new Vector(); 
        values = new Vector();
        keys = new Vector();
        extras = new Vector();
    }
    
    public String getSearchUrl()
    {
        return searchUrl;
    }
    
    public void addAttribute(String attrName, String relKey, String attrValue, String type)
    {
        names.addElement(attrName);
        keys.addElement(relKey);
        values.addElement(attrValue);
        extras.addElement(type);
    }
    
    public String getTitle()
    {
        return title;
    }
    
    public String getCategory()
    {
        return category;
    }
    
    public String getDescription()
    {
        return description;
    }
    
    public String getDisplayName()
    {
        return (category!=null&&!category.equals(""))?category:(subtitle!=null&&!subtitle.equals(""))?subtitle:"";
    }
    public String getLink()
    {
        for(int i=0;i<keys.size();i++)
        {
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
                return names.elementAt(i).toString();
            }
        }
        return "";
    }
    
    public String getImageLink()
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
    
    public String getCoverImage()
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
    
    public String getSubtitle()
    {
        return subtitle;
    }
}
