/*
 * Choices for what tapping an audio entry does: nothing, or opening the audio view.
 */
package com.velrizo.epubreader.gesture;

public enum AudioAction {
	doNothing, openAudioView
}
