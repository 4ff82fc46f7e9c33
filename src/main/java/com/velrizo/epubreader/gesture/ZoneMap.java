/*
 * Maps a tap position to an action name through a 3x3 grid. The constructor loads a nine-entry
 * comma-separated string from the horizontal or vertical preference and stores it keyed by
 * GridCell. actionFor turns pixels into a cell and picks the table by TapType; saveZoneMap stores
 * a new string, which GestureHandler.currentZoneMap picks up.
 */
package com.velrizo.epubreader.gesture;

import com.velrizo.mylibrary.core.options.PreferenceKey;

import java.util.HashMap;

public class ZoneMap {
	private int columns;
	private int rows;
	private final HashMap singleTapZones;
	private final HashMap doubleTapZones;
	private PreferenceKey horizontalOptions;
	private PreferenceKey verticalOptions;

	public ZoneMap(String direction) {
		columns = 3;
		rows = 3;
		singleTapZones = new HashMap();
		doubleTapZones = new HashMap();
		// The direction is lower-cased first; only right_to_left and up select a preference, and
		// any other value leaves both tables empty.
		buildZones(direction.toLowerCase());
	}

	private void buildZones(String direction) {
		String saved = "";
		if (direction.equals("right_to_left")) {
			horizontalOptions = new PreferenceKey(
					"Options",
					"horizontalZoneMap",
					"previousPage,previousPage,previousPage,menu,menu,menu,nextPage,nextPage,nextPage");
			saved = horizontalOptions.getValue();
			String vals[] = saved.split(",");
			// A stored string that does not split into exactly nine entries is replaced by the
			// default, so the loop below has nine actions.
			if (vals.length != 9)
				saved = "previousPage,previousPage,previousPage,menu,menu,menu,nextPage,nextPage,nextPage";
		} else if (direction.equals("up")) {
			verticalOptions = new PreferenceKey(
					"Options",
					"verticalZoneMap",
					"previousPage,menu,nextPage,previousPage,menu,nextPage,previousPage,menu,nextPage");
			saved = verticalOptions.getValue();
			String vals[] = saved.split(",");
			if (vals.length != 9)
				saved = "previousPage,menu,nextPage,previousPage,menu,nextPage,previousPage,menu,nextPage";
		}
		String actions[] = saved.split(",");
		singleTapZones.clear();
		if (saved.equals(""))
			return;

		int arrayPos = 0;

		// Entries fill column by column: the horizontal default makes the left column
		// previousPage, the middle menu and the right nextPage, while the vertical default puts
		// previousPage on the top row and nextPage on the bottom.
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				singleTapZones.put(new GridCell(i, j), actions[arrayPos]);
				arrayPos += 1;
			}
		}
	}

	public String singleTapActionAt(int x, int y) {
		GridCell currentCell = new GridCell(x, y);
		return (String) singleTapZones.get(currentCell);
	}

    public String actionFor(int x, int y, int screenWidth, int screenHeight, TapType tapType) {
		String action = null;

		// A zero-sized view would divide by zero, so no action is returned.
		if (screenWidth == 0 || screenHeight == 0)
			return null;

		// Integer scaling maps each coordinate inside the view to 0..2: y=700 on a 1920-tall view
		// gives 3*700/1920 = 1, while a coordinate equal to the size gives 3 and finds no entry.
		GridCell currentCell = new GridCell((columns * x) / screenWidth,
				(rows * y) / screenHeight);

		switch (tapType) {
		case singleTap:
			action = (String) singleTapZones.get(currentCell);
			if (action == null) {
				action = (String) doubleTapZones.get(currentCell);
			}
			break;
		case singleNotDoubleTap:
			action = (String) singleTapZones.get(currentCell);
			break;
		case doubleTap:
			action = (String) doubleTapZones.get(currentCell);
			break;
		}
		return action;
	}

	/**
	 * Only the preference is written; this instance keeps its tables until a new ZoneMap is built.
	 */
	public void saveZoneMap(String direction, String zoneMap) {
		if (direction.equals("right_to_left")) {
			horizontalOptions = new PreferenceKey(
					"Options",
					"horizontalZoneMap",
					"previousPage,previousPage,previousPage,menu,menu,menu,nextPage,nextPage,nextPage");
			horizontalOptions.setValue(zoneMap);
		} else if (direction.equals("up")) {
			verticalOptions = new PreferenceKey(
					"Options",
					"verticalZoneMap",
					"previousPage,menu,nextPage,previousPage,menu,nextPage,previousPage,menu,nextPage");
			verticalOptions.setValue(zoneMap);
		}

	}
}
