package com.velrizo.mylibrary.ui.android.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.widget.Scroller;

import com.velrizo.mylibrary.core.view.Direction;
import com.velrizo.mylibrary.core.view.PageIndex;

/**
 * A page turn drawn by the widget: a drag that follows the finger, or an automatic turn toward a
 * page. speed is in pixels per step; a negative speed moves toward smaller x or y.
 */
abstract class PageAnimator {
	private static final int BASE_SPEED = 15;

	final MyAndroidWidget host;
	int width;
	int height;
	Direction direction;
	float speed;
	int startX;
	int startY;
	int endX;
	int endY;
	final PointF touchPoint = new PointF();
	Scroller scroller;
	private AnimationState mode = AnimationState.NoScrolling;
	private PageIndex target = PageIndex.current;

	PageAnimator(MyAndroidWidget host) {
		this.host = host;
		scroller = new Scroller(host.getContext());
	}

	protected abstract void startAnimation(int speedSetting);

	/**
	 * Chooses the start point of the turn; null means none was given.
	 */
	protected abstract void calcCornerXY(Integer x, Integer y);

	protected abstract void drawPage(Canvas canvas);

	abstract void setViewSize(int width, int height);

	abstract PageIndex getDirection(int x, int y);

	protected abstract boolean supportsDrag();

	abstract void continueAnimation();

	protected abstract void initPaints();

	AnimationState getMode() {
		return mode;
	}

	boolean inProgress() {
		return mode != AnimationState.NoScrolling;
	}

	Bitmap getCurrentBitmap() {
		return host.getPageBitmap(PageIndex.current);
	}

	Bitmap getNextBitmap() {
		// During a drag, the page under the turn follows where the finger is now rather than the
		// last target.
		return host.getPageBitmap(mode == AnimationState.ManualScrolling ? getDirection(endX, endY) : target);
	}

	void setup(Direction direction, int width, int height) {
		this.direction = direction;
		this.width = width;
		this.height = height;
		setViewSize(width, height);
		initPaints();
	}

	void startManualScrolling(int x, int y) {
		mode = AnimationState.ManualScrolling;
		startX = endX = x;
		startY = endY = y;
		if (supportsDrag()) {
			calcCornerXY(x, y);
		}
		touchPoint.set(x, y);
	}

	void scrollTo(int x, int y) {
		if (mode == AnimationState.ManualScrolling) {
			endX = x;
			endY = y;
			touchPoint.set(x, y);
		}
	}

	/**
	 * Ends a drag: the page the drag points at is turned to, or the turn ends at once when the
	 * view has no such page.
	 */
	void startAnimatedScrolling(int x, int y, int speedSetting) {
		target = getDirection(x, y);
		// Turning back to the current page needs no check. A page the view cannot reach ends the
		// turn with no animation.
		if (target != PageIndex.current && !host.getCurrentView().canScroll(target)) {
			terminate();
			return;
		}
		// A drag released toward no page runs backward and brings the page back to its place.
		mode = target != PageIndex.current ? AnimationState.AnimatedScrollingForward : AnimationState.AnimatedScrollingBackward;
		speed = signedSpeed(target);
		startAnimation(speedSetting);
	}

	void startAnimatedScrolling(PageIndex page, Integer x, Integer y, int speedSetting) {
		target = page;
		mode = AnimationState.AnimatedScrollingForward;
		speed = signedSpeed(page);
		calcCornerXY(x, y);
		// The turn starts from the point calcCornerXY has just chosen, so this must follow that
		// call.
		touchPoint.set(startX, startY);
		startAnimation(speedSetting);
	}

	private float signedSpeed(PageIndex page) {
		final boolean towardNext = direction == Direction.rightToLeft || direction == Direction.up;
		// Example: with rightToLeft or up, a turn to the next page runs at -15 and one to the
		// previous page at +15. With the other directions the signs swap. A turn back to the
		// current page always gets +15.
		return page != PageIndex.current && (page == PageIndex.next) == towardNext ? -BASE_SPEED : BASE_SPEED;
	}

	void draw(Canvas canvas) {
		if (mode.isAuto) {
			if (scroller.computeScrollOffset()) {
				touchPoint.set(scroller.getCurrX(), scroller.getCurrY());
			}
			continueAnimation();
		}
		// A widget without drag keeps showing the unchanged current page until the drag is let go.
		if (mode == AnimationState.NoScrolling || (mode == AnimationState.ManualScrolling && !supportsDrag())) {
			canvas.drawBitmap(getCurrentBitmap(), 0, 0, null);
		} else {
			drawPage(canvas);
		}
	}

	/**
	 * Ends the turn; a finished forward turn makes its page the current one.
	 */
	void terminate() {
		// The mode is read before it is cleared, so only a turn that was still going forward makes
		// its target the current page.
		final AnimationState finished = mode;
		mode = AnimationState.NoScrolling;
		speed = 0;
		if (finished == AnimationState.AnimatedScrollingForward && target != PageIndex.current) {
			host.getCurrentView().onScrollingFinished(target);
		}
		host.reset();
		host.repaint();
	}

	void terminateVertical() {
		if (!direction.isHorizontal) {
			terminate();
		}
	}
}
