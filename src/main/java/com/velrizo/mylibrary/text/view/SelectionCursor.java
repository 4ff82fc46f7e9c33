/*
 * Which end of a selection a cursor marks, or none.
 */
package com.velrizo.mylibrary.text.view;

public enum SelectionCursor {
	None, Left, Right
}
