/*
 * Tracks an inclusive row range on the board, reset to cover rows 0 to boardHeight.
 */
package org.cyvezo.planetpuzzle.logic;

import java.io.Serializable;

class Interval implements Serializable {

	int start = 0, end;
	private int boardHeight;
	boolean enabled;

	Interval(int boardHeight) {
		this.boardHeight = boardHeight;
		end = boardHeight;
		enabled = false;
	}

	public int getHeight() {
		// Inclusive range: a fresh interval spans boardHeight + 1 rows.
		return end - start + 1;
	}

	public void reset() {
		start = 0;
		end = boardHeight;
		enabled = false;
	}
}
