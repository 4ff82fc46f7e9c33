/*
 * Region content for an audio clip on the shown page, holding its media entry.
 */
package com.velrizo.mylibrary.text.view;

import com.velrizo.mylibrary.model.media.MediaEntry;

public class AudioContent extends RegionContent {
	public final MediaEntry media;

	public AudioContent(MediaEntry media) {
		this.media = media;
	}
}
