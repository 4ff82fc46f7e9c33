package com.velrizo.mylibrary.core.view;

/**
 * Drawn by the text view over each page after the text.
 */
public interface FooterArea {
	/**
	 * Called once for each page that is drawn, with that page's index.
	 */
	void paint(Painter painter, PageIndex page);
}
