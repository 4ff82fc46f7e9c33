/*
 * Touch action that turns one page forward or back. runWithCoordinates animates the turn from the
 * touch point, and run turns without one. Both read orientation and animation speed from Settings
 * on every call, so setting changes apply at once.
 */
package com.velrizo.epubreader.gesture;

import com.velrizo.mylibrary.core.view.Direction;
import com.velrizo.mylibrary.core.view.PageIndex;

class PageTurnAction extends TouchAction {
	private final boolean forward;

	PageTurnAction(BookState bookState, boolean forward) {
		super(bookState);
		this.forward = forward;
	}

	@Override
    public void runWithCoordinates(int startX, int startY) {
        Settings settings = Settings.getInstance();
        reader.getViewWidget().turnPageFrom(
                forward ? PageIndex.next : PageIndex.previous,
                startX,
                startY,
                settings.horizontalOption.getValue() ? Direction.rightToLeft : Direction.up,
                settings.animationSpeedOption.getValue());
	}

	@Override
	public boolean isEnabled() {
        TouchMode touchMode = (TouchMode) Settings.getInstance().touchModeOption.getValue();
        return touchMode == TouchMode.byTap || touchMode == TouchMode.byTapAndFlick;
	}

	@Override
	public void run() {
		Settings settings = Settings.getInstance();
		reader.getViewWidget().turnPage(
                forward ? PageIndex.next : PageIndex.previous,
				settings.horizontalOption.getValue() ? Direction.rightToLeft : Direction.up,
				settings.animationSpeedOption.getValue());
    }
}
