/*
 * Column and row pair used as the HashMap key for ZoneMap's tap zones; equals compares both
 * fields.
 */
package com.velrizo.epubreader.gesture;

class GridCell {
	int column;

	int row;

	GridCell(int column, int row) {
		this.column = column;
		this.row = row;
	}

	@Override
	public boolean equals(Object o) {
		boolean result;
		if (o == this)
			result = true;
		else if (!(o instanceof GridCell))
			result = false;
		else {
			GridCell gridCell = (GridCell) o;
			result = column == gridCell.column && row == gridCell.row;
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Shifts the column by 5 bits, so (1,2) hashes to 34; equal cells hash alike.
		return (column << 5) + row;
	}
}
