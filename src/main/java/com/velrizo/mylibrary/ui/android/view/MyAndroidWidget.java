/*
 * Custom View that paints the current BaseTextView's pages into cached bitmaps. It draws either
 * the current page or a running page-turn animation. It also turns raw touches into press, move,
 * tap, double-tap, long-press and release calls on that view. Bitmaps are painted lazily, marked
 * stale by reset and dropped by clearCache. A single PageAnimator is created on first use and set
 * up again for each turn.
 */
package com.velrizo.mylibrary.ui.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.velrizo.mylibrary.core.application.ServiceLocator;
import com.velrizo.mylibrary.core.view.Direction;
import com.velrizo.mylibrary.core.view.PageIndex;
import com.velrizo.mylibrary.core.view.Painter;
import com.velrizo.mylibrary.text.view.BaseTextView;

/**
 * The page view: it draws the pages of the locator's current view, sends touches to it and runs
 * the page turns.
 */
public class MyAndroidWidget extends View implements View.OnLongClickListener {
	final View targetView = this;
	/**
	 * Read only when the animator is first created; later changes do not swap the animator.
	 */
	boolean softwareLayerEnabled;
	int pressedX;
	int pressedY;
	/**
	 * True from a down until the finger leaves the touch slop or lifts. While it is set, moves are
	 * not forwarded to the view.
	 */
	boolean pendingPress;
	/**
	 * Posted on a tap when the view supports double tap. A second down before it runs cancels it
	 * and marks a double tap.
	 */
	PageTurnFinisher pendingShortClick;
	boolean longClickPerformed;
	private boolean pendingDoubleTap;
	private LongClickChecker pendingLongClick;
	private PageAnimator animator;
	/**
	 * One bitmap per PageIndex ordinal, created at the widget's size on first use.
	 */
	private final Bitmap[] pageBitmaps = new Bitmap[3];
	private final boolean[] pageBitmapValid = new boolean[3];

	public MyAndroidWidget(Context context, AttributeSet attributes) {
		super(context, attributes);
		setFocusableInTouchMode(true);
		setOnLongClickListener(this);
		post(new HardwareLayerTask(this));
	}

	BaseTextView getCurrentView() {
		return ServiceLocator.getInstance().getCurrentView();
	}

	/**
	 * The page drawn into a bitmap of the widget's size, kept until reset.
	 */
	Bitmap getPageBitmap(PageIndex page) {
		final int i = page.ordinal();
		// A newly created bitmap is blank, so it is marked stale and painted right below.
		if (pageBitmaps[i] == null) {
			pageBitmaps[i] = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			pageBitmapValid[i] = false;
		}
		if (!pageBitmapValid[i]) {
			getCurrentView().paint(new Painter(new Canvas(pageBitmaps[i]), getWidth(), getHeight()), page);
			pageBitmapValid[i] = true;
		}
		return pageBitmaps[i];
	}

	/**
	 * Marks every page for repainting but keeps the bitmaps for reuse.
	 */
	public void reset() {
		for (int i = 0; i < pageBitmapValid.length; ++i) {
			pageBitmapValid[i] = false;
		}
	}

	public void repaint() {
		postInvalidate();
	}

	/**
	 * Dropping the bitmaps makes the next use allocate new ones at the current size. This is
	 * needed after a resize, because cached bitmaps keep the old dimensions.
	 */
	public void clearCache() {
		for (int i = 0; i < pageBitmaps.length; ++i) {
			pageBitmaps[i] = null;
		}
		reset();
	}

	/**
	 * The curl, or the slide when the view draws through hardware that could not be switched to a
	 * software layer (the curl's clips need one).
	 */
	private PageAnimator getAnimator(Direction direction) {
		if (animator == null) {
			animator = isHardwareAccelerated() && !softwareLayerEnabled ? new SlidePageTurn(this) : new CurlPageTurn(this);
		}
		// A turn that is still running is ended before the animator is set up for the new
		// direction.
		if (animator.inProgress()) {
			animator.terminate();
		}
		animator.setup(direction, getWidth(), getHeight());
		return animator;
	}

	public void startManualScrolling(int x, int y, Direction direction) {
		getAnimator(direction).startManualScrolling(x, y);
		postInvalidate();
	}

	public void scrollManuallyTo(int x, int y) {
		// Ignored unless a manual drag is currently in progress.
		if (animator != null && animator.getMode() == AnimationState.ManualScrolling) {
			animator.scrollTo(x, y);
			postInvalidate();
		}
	}

	public void startAnimatedScrolling(int x, int y, int speed) {
		// Only turns a running manual drag into an animation. With no drag, nothing happens.
		if (animator != null && animator.getMode() == AnimationState.ManualScrolling) {
			animator.startAnimatedScrolling(x, y, speed);
			postInvalidate();
		}
	}

	public void turnPage(PageIndex page, Direction direction, int speed) {
		// Nothing happens when the view reports it cannot move to that page.
		if (getCurrentView().canScroll(page)) {
			getAnimator(direction).startAnimatedScrolling(page, null, null, speed);
			postInvalidate();
		}
	}

	public void turnPageFrom(PageIndex page, int x, int y, Direction direction, int speed) {
		if (getCurrentView().canScroll(page)) {
			getAnimator(direction).startAnimatedScrolling(page, x, y, speed);
			postInvalidate();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		clearCache();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// While a turn runs, each frame schedules the next one. After it ends, the next draw shows
		// the cached current page.
		if (animator != null && animator.inProgress()) {
			animator.draw(canvas);
			if (animator.inProgress()) {
				postInvalidate();
			}
		} else {
			canvas.drawBitmap(getPageBitmap(PageIndex.current), 0, 0, null);
		}
		// Called after every frame, whether animated or not.
		ServiceLocator.getInstance().onRepaintFinished();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		final BaseTextView view = getCurrentView();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A down while a short-tap callback is pending is a second tap. The single tap is
				// cancelled, the up will report a double tap, and no long-press check is posted.
				if (pendingShortClick != null) {
					removeCallbacks(pendingShortClick);
					pendingShortClick = null;
					pendingDoubleTap = true;
				} else {
					if (pendingLongClick == null) {
						pendingLongClick = new LongClickChecker(this);
					}
					longClickPerformed = false;
					postDelayed(pendingLongClick, ViewConfiguration.getLongPressTimeout());
					pendingPress = true;
				}
				pressedX = x;
				pressedY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				if (longClickPerformed) {
					view.onFingerMoveAfterLongPress(x, y);
					break;
				}
				if (pendingPress) {
					// With a slop of 16 px, a press at (100,100) stays a press until x reaches 117
					// or y reaches 83. Then the press is reported at its original point and the
					// moves follow.
					final int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
					if (Math.abs(pressedX - x) > slop || Math.abs(pressedY - y) > slop) {
						removeCallbacks(pendingLongClick);
						view.onFingerPress(pressedX, pressedY);
						pendingPress = false;
					}
				}
				if (!pendingPress) {
					view.onFingerMove(x, y);
				}
				break;
			case MotionEvent.ACTION_UP:
				// A double tap wins over a long press, which wins over a plain tap. An up after a
				// drag becomes a release.
				if (pendingDoubleTap) {
					view.onFingerDoubleTap(x, y);
				} else if (longClickPerformed) {
					view.onFingerReleaseAfterLongPress(x, y);
				} else if (pendingPress) {
					// The single tap waits for the double-tap timeout, so a second down can cancel
					// it.
					if (view.isDoubleTapSupported()) {
						pendingShortClick = new PageTurnFinisher(this);
						postDelayed(pendingShortClick, ViewConfiguration.getDoubleTapTimeout());
					} else {
						view.onFingerSingleTap(x, y);
					}
				} else {
					view.onFingerRelease(x, y);
				}
				if (pendingLongClick != null) {
					removeCallbacks(pendingLongClick);
				}
				// Gesture flags are cleared so the next down starts fresh. pendingShortClick is
				// kept so that down can detect a double tap.
				pendingDoubleTap = false;
				longClickPerformed = false;
				pendingPress = false;
				break;
		}
		return true;
	}

	public boolean onLongClick(View v) {
		// Uses the point of the last down, since the long-click callback carries no coordinates.
		return getCurrentView().onFingerLongPress(pressedX, pressedY);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// Trackball deltas are scaled by 10 and truncated, so 0.35 becomes 3.
		getCurrentView().onTrackballRotated((int) (10 * event.getX()), (int) (10 * event.getY()));
		return true;
	}
}
