/*
 * Enum of two choices for video: doNothing or openVideoView.
 */
package com.velrizo.epubreader.gesture;

public enum VideoAction {
	doNothing, openVideoView
}
