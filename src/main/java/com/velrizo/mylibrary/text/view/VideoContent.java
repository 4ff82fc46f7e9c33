/*
 * Region content for a tapped video marker, holding its media entry.
 */
package com.velrizo.mylibrary.text.view;

import com.velrizo.mylibrary.model.media.MediaEntry;

public class VideoContent extends RegionContent {
	public final MediaEntry media;

	public VideoContent(MediaEntry media) {
		this.media = media;
	}
}
