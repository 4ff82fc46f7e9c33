/*
 * Region content holding the Hyperlink of a tapped link region.
 */
package com.velrizo.mylibrary.text.view;

public class HyperlinkContent extends RegionContent {
	public final Hyperlink hyperlink;

	public HyperlinkContent(Hyperlink hyperlink) {
		this.hyperlink = hyperlink;
	}
}
