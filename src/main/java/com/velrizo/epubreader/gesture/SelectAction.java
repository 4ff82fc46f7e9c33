/*
 * Enum of four choices: doNothing, selectSingleWord, startSelecting and openDictionary.
 */
package com.velrizo.epubreader.gesture;

public enum SelectAction {
	doNothing, selectSingleWord, startSelecting, openDictionary
}
