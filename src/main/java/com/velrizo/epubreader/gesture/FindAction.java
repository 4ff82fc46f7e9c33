package com.velrizo.epubreader.gesture;

/**
 * Moves to the next (1) or previous (-1) search match, or clears the matches (0).
 */
class FindAction extends TouchAction {
	private final int direction;

	FindAction(BookState reader, int direction) {
		super(reader);
		this.direction = direction;
	}

	@Override
	public void run() {
		if (direction > 0) {
			reader.getTextView().findNext();
		} else if (direction < 0) {
			reader.getTextView().findPrevious();
		} else {
			reader.getTextView().clearFindResults();
		}
		// Repaints in all three cases, so a moved or cleared highlight shows at once.
		reader.getTextView().repaintWidget();
	}
}
