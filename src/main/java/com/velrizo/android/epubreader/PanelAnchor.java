package com.velrizo.android.epubreader;

/**
 * Where a panel sits in the reader: along the top or bottom edge, or floating in the middle.
 */
enum PanelAnchor {
	/**
	 * Floating panels wrap their width and are centred; Top and Bottom span the full width.
	 */
	Top, Bottom, Floating
}
