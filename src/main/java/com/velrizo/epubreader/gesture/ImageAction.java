/*
 * Enum of two choices for images: doNothing or openImageView.
 */
package com.velrizo.epubreader.gesture;

public enum ImageAction {
	doNothing, openImageView
}
