package com.velrizo.mylibrary.text.view;

import com.velrizo.mylibrary.core.image.Image;

public class ImageContent extends RegionContent {
	public final String id;
	public final Image image;

	public ImageContent(String id, Image image) {
		this.id = id;
		this.image = image;
	}
}
