/*
 * Page-turn phases. isAuto is true only for the two animated scrolling states.
 */
package com.velrizo.mylibrary.ui.android.view;

enum AnimationState {
	NoScrolling(false), ManualScrolling(false), AnimatedScrollingForward(true), AnimatedScrollingBackward(true);

	final boolean isAuto;

	AnimationState(boolean isAuto) {
		this.isAuto = isAuto;
	}
}
