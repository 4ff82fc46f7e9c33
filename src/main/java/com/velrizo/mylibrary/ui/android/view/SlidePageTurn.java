/*
 * Page animator with no motion of its own. drawPage paints only the current bitmap, an automatic
 * continueAnimation ends the turn on its first call, and dragging is not supported. calcCornerXY
 * ignores its arguments and puts start and end on opposite edges of the turn axis, and
 * getDirection compares the given point with that start.
 */
package com.velrizo.mylibrary.ui.android.view;

import android.graphics.Canvas;
import android.graphics.Paint;

class SlidePageTurn extends PageAnimator {
	private final Paint paint = new Paint();

	SlidePageTurn(MyAndroidWidget hostView) {
		super(hostView);
	}

	@Override
	protected void startAnimation(int speedSetting) {
	}

	@Override
	protected void calcCornerXY(Integer startX, Integer startY) {
		if (direction.isHorizontal) {
			// A negative speed starts at the far edge. Example: width 480 and negative speed give
			// startX 480 and endX 0; otherwise they are 0 and 480.
			int start = speed < 0 ? width : 0;
			this.startX = start;
			endX = width - start;
			this.startY = 0;
			endY = 0;
		} else {
			this.startX = 0;
			endX = 0;
			this.startY = speed < 0 ? height : 0;
			endY = height - this.startY;
		}
	}

	@Override
	protected boolean supportsDrag() {
		return false;
	}

	@Override
	void continueAnimation() {
		if (getMode().isAuto) {
			terminate();
		}
	}

	@Override
	protected void drawPage(Canvas canvas) {
		canvas.drawBitmap(getCurrentBitmap(), 0, 0, paint);
	}

	@Override
	com.velrizo.mylibrary.core.view.PageIndex getDirection(int x, int y) {
		com.velrizo.mylibrary.core.view.PageIndex res = com.velrizo.mylibrary.core.view.PageIndex.current;
		if (direction != null)
			switch (direction) {
			case leftToRight:

				// The given x is compared with startX, so for leftToRight a point right of the
				// start means next.
				if (startX < x)
					res = com.velrizo.mylibrary.core.view.PageIndex.next;
				else
					res = com.velrizo.mylibrary.core.view.PageIndex.previous;
				break;
			case rightToLeft:
				if (startX < x)
					res = com.velrizo.mylibrary.core.view.PageIndex.previous;
				else
					res = com.velrizo.mylibrary.core.view.PageIndex.next;
				break;
			case up:
				if (startY < y)
					res = com.velrizo.mylibrary.core.view.PageIndex.previous;
				else
					res = com.velrizo.mylibrary.core.view.PageIndex.next;
				break;
			case down:
				if (startY < y)
					res = com.velrizo.mylibrary.core.view.PageIndex.next;
				else
					res = com.velrizo.mylibrary.core.view.PageIndex.previous;
				break;
			default:
				break;
			}
		return res;
	}

	@Override
	void setViewSize(int x, int y) {
	}

	@Override
	protected void initPaints() {
	}

}
