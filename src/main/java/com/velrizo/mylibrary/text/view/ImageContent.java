/*
 * Region content for a tapped image, holding the image's id string.
 */
package com.velrizo.mylibrary.text.view;

public class ImageContent extends RegionContent {
	public final String id;

	public ImageContent(String id) {
		this.id = id;
	}
}
