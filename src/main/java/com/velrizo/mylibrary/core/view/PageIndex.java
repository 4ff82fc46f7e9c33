/*
 * Names the pages before, at and after the current one.
 */
package com.velrizo.mylibrary.core.view;

public enum PageIndex {
	previous, current, next
}
