package com.velrizo.mylibrary.text.view;

/**
 * Current page and page count, both counted from 1.
 */
public class PagePosition {
	public final int current;
	public final int total;

	/**
	 * Stored as given; nothing checks that current is at most total.
	 */
	public PagePosition(int current, int total) {
		this.current = current;
		this.total = total;
	}
}
