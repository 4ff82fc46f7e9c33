/*
 * Page-turn input modes; byTapAndFlick enables both tapping and flicking.
 */
package com.velrizo.epubreader.gesture;

public enum TouchMode {
	byTap, byFlick, byTapAndFlick,
}
