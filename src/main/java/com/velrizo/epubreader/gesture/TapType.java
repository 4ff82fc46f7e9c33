/*
 * Tap kinds that ZoneMap.actionFor uses to choose which zone table to consult.
 */
package com.velrizo.epubreader.gesture;

public enum TapType {
    singleTap, singleNotDoubleTap, doubleTap
}
