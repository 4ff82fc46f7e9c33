/*
 * Lists four fixed reading directions plus a custom value.
 */
package com.velrizo.epubreader.gesture;

public enum ReadingDirection {
	left_to_right, right_to_left, up, down, custom
}
