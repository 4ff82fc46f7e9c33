package com.velrizo.epubreader.gesture;

/**
 * Base of every action the reader registers by id; runAction runs it only while it is enabled.
 */
public abstract class TouchAction {
	protected final BookState reader;

	protected TouchAction(BookState reader) {
		this.reader = reader;
	}

	public abstract void run();

	/**
	 * The coordinates are ignored unless a subclass overrides this.
	 */
	public void runWithCoordinates(int x, int y) {
		run();
	}

	public boolean isVisible() {
		return true;
	}

	/**
	 * A hidden action is disabled unless a subclass overrides isEnabled.
	 */
	public boolean isEnabled() {
		return isVisible();
	}
}
