/*
 * Builds a Catalog from a parsed Atom feed element. The feed's link elements supply the search URL
 * and the next-page URL by their rel value. Every entry element then becomes one CatalogEntry with
 * title, author name, recommend, content, id and updated text, plus one attribute per link it
 * holds. Each lookup tries the plain tag name first and falls back to the atom-prefixed name, so
 * feeds written with or without that prefix both parse.
 */
package com.velrizo.onlinecatalog;

import com.velrizo.epubreader.EpubReaderConstants;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parse an Atom feed into a Catalog
 */
public class FeedParser {

    /**
     * Parse a feed Element
     * @param root feed Element
     * @return Catalog
     */
    public static Catalog parseFeed(final String baseUrl, final Element root) {
        Catalog model = new Catalog(baseUrl);
        // getElementsByTagName searches all descendants, not only direct children, so link
        // elements inside entries are also scanned here. Only links whose rel matches the search
        // or next constant set a catalog URL, and a later match overwrites an earlier one.
        NodeList links = root.getElementsByTagName("link");
        if(links == null || links.getLength() == 0) {
            links = root.getElementsByTagName("atom:link");
        }
        if (links != null && links.getLength() > 0) {
            for (int i = 0; i < links.getLength(); i++) {
                Element link = (Element) links.item(i);
                // A link without a rel attribute yields an empty string, which matches neither
                // constant.
                String rel = link.getAttribute("rel");

                if (rel.equals(EpubReaderConstants.searchRel)) {
                    String href = link.getAttribute("href");
                    model.setSearchUrl(href);
                }
                if (rel.equals(EpubReaderConstants.nextRel)) {
                    String href = link.getAttribute("href");
                    model.setNextPageUrl(href);
                }
            }
        }
        NodeList nodes = root.getElementsByTagName("entry");
        if(nodes == null || nodes.getLength() == 0) {
            nodes = root.getElementsByTagName("atom:entry");
        }
        if (nodes != null && nodes.getLength() > 0) {
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                // Every field starts empty, so an entry that lacks any of these elements is still
                // built, with empty strings rather than nulls.
                String recommend = "";
                String entryTitle = "";
                String author = "";
                String summaryType = "";
                String summaryValue = "";
                String id = "";
                String updated = "";

                Element temp = (Element) e.getElementsByTagName("title")
                        .item(0);
                // The prefixed tag is tried when the plain one is absent or has no children. If
                // both lookups fail, the field stays empty.
                if(temp == null || temp.getChildNodes().getLength() == 0) {
                    temp = (Element) e.getElementsByTagName("atom:title").item(0);
                }
                if (temp != null) {
                	// Title, author, recommend and content text is trimmed; id and updated are
                	// kept exactly as read.
                	entryTitle = getTextContent(temp).trim();
                }
                
                temp = (Element) e.getElementsByTagName("author").item(0);
                if(temp == null || temp.getChildNodes().getLength() == 0) {
                    temp = (Element) e.getElementsByTagName("atom:author").item(0);
                }
                if(temp != null) {
                    Element authorElement = temp;
                    // The author name is searched only inside the chosen author element, using the
                    // same prefix fallback.
                    temp = (Element) authorElement.getElementsByTagName("name").item(0);
                    if(temp == null || temp.getChildNodes().getLength() == 0) {
                        temp = (Element) authorElement.getElementsByTagName("atom:name").item(0);
                    }
                    if(temp != null) {
                    	author = getTextContent(temp).trim();
                    }
                }
                
                temp = (Element) e.getElementsByTagName("recommend").item(0);
                if(temp == null || temp.getChildNodes().getLength() == 0) {
                    temp = (Element) e.getElementsByTagName("atom:recommend").item(0);
                }
                if (temp != null) {
                	recommend = getTextContent(temp).trim();
                }

                // 'content' may contain nested elements, so all of its text is collected
                temp = (Element) e.getElementsByTagName("content").item(0);
                if(temp == null || temp.getChildNodes().getLength() == 0) {
                    temp = (Element) e.getElementsByTagName("atom:content").item(0);
                }
                if (temp != null) {
                    // The content element's type attribute becomes the summary type and is empty
                    // when absent.
                    summaryType = temp.getAttribute("type");
                    summaryValue = getTextContent(temp).trim();
                }

                temp = (Element) e.getElementsByTagName("id").item(0);
                if(temp == null || temp.getChildNodes().getLength() == 0) {
                    temp = (Element) e.getElementsByTagName("atom:id").item(0);
                }
                if (temp != null) {
                    id = getTextContent(temp);
                }
                temp = (Element) e.getElementsByTagName("updated").item(0);
                if(temp == null || temp.getChildNodes().getLength() == 0) {
                    temp = (Element) e.getElementsByTagName("atom:updated").item(0);
                }
                if (temp != null) {
                    updated = getTextContent(temp);
                }

                // Always add a new entry
                CatalogEntry entry = new CatalogEntry(entryTitle, summaryType,
                        summaryValue, author, recommend, id, updated);
                // Links are collected from the descendants of this entry. Each link adds its type,
                // rel, href and title attributes, with any absent attribute stored as an empty
                // string.
                NodeList links_entry = e.getElementsByTagName("link");
                if(links_entry == null || links_entry.getLength() == 0) {
                    links_entry = e.getElementsByTagName("atom:link");
                }
                if (links_entry != null && links_entry.getLength() > 0) {
                    for (int j = 0; j < links_entry.getLength(); j++) {
                        Element ee = (Element) links_entry.item(j);
                        Element link = (Element) links_entry.item(j);
                        if(ee == null) {
                            ee = (Element) link.getElementsByTagName("atom:link").item(0);
                        }                        
                        if (ee != null) {
                            String type = ee.getAttribute("type");
                            String rel = ee.getAttribute("rel");
                            String href = ee.getAttribute("href");
                            String displayString = ee.getAttribute("title");
                            entry.addAttribute(type, rel, href, displayString);
                        }
                    }
                }

                // Entries are added in document order.
                model.addEntry(entry);
            }
        }
        return model;
    }

    /**
     * Concatenates the data of text, CDATA and comment children directly, and the full text
     * content of any other child, such as a nested element. For example, a content element holding
     * "A", a child b with "B", then "C" gives "ABC"; an element with no children gives "".
     */
    public static String getTextContent(Element element){
    	String text="";
    	
    	for (int i=0;i<element.getChildNodes().getLength();i++) {
    		
    		Node childTemp = element.getChildNodes().item(i);
    		if (childTemp instanceof CharacterData) {
    			CharacterData cd = (CharacterData) childTemp;
    			text+=cd.getData();
    			
    		} else {
    			text +=childTemp.getTextContent();
    			
    		}
    		
    	}
    	    	
    	return text;
    }
}
