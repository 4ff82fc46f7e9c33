/*
 * Four directions, each flagged as horizontal or not.
 */
package com.velrizo.mylibrary.core.view;

public enum Direction {
	leftToRight(true), rightToLeft(true), up(false), down(false);

	public final boolean isHorizontal;

	Direction(boolean isHorizontal) {
		this.isHorizontal = isHorizontal;
	}
}
