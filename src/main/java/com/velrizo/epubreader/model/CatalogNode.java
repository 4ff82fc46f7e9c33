/*
 * A plain holder for one catalog row: index, URL, title, subtitle, image URL, description and an
 * integer type. The constructor turns null strings into "", so the getters return "" rather than
 * null unless a setter stores null. The title cannot change after construction.
 */
package com.velrizo.epubreader.model;

/**
 * One row of an online catalog.
 */
public class CatalogNode {
	private int index;
	private String url;
	private final String title;
	private String subtitle;
	private String imageUrl;
	private String description = "";
	/**
	 * Stays 0 until setType is called; getItemType reads it.
	 */
	private int type;

	public CatalogNode(int index, String url, String title, String subtitle, String imageUrl) {
		this.index = index;
		this.url = url == null ? "" : url;
		this.title = title == null ? "" : title;
		this.subtitle = subtitle == null ? "" : subtitle;
		this.imageUrl = imageUrl == null ? "" : imageUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	/**
	 * Returns the text stored by setDescription, or "" until that is called.
	 */
	public String getRecommend() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getItemType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
