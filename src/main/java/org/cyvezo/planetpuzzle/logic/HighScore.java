/*
 * Keeps a fixed-size table of high-score records sorted by descending points. isHighScore tests a
 * score against the last entry, and putRecord finds the insert position, shifts lower entries
 * down, and drops the last one.
 */
package org.cyvezo.planetpuzzle.logic;

import java.io.Serializable;

public class HighScore implements Serializable {

	private static final long serialVersionUID = 1L;
	private HighScoreRecord[] records;

	public HighScore() {
		records = new HighScoreRecord[PlanetConstants.HIGHSCORE_SIZE];
		resetHighScores();
	}

	public void resetHighScores() {
		// Fills all HIGHSCORE_SIZE slots with a built-in table in descending order, which the
		// insert logic relies on.
		records[0] = new HighScoreRecord("Orla", 134361, 4, 3);
		records[1] = new HighScoreRecord("Brin", 115170, 4, 1);
		records[2] = new HighScoreRecord("Cato", 109305, 4, 1);
		records[3] = new HighScoreRecord("Dara", 90166, 3, 3);
		records[4] = new HighScoreRecord("Emrys", 87020, 3, 3);
		records[5] = new HighScoreRecord("Fenn", 66470, 3, 1);
		records[6] = new HighScoreRecord("Gwyn", 49070, 2, 3);
		records[7] = new HighScoreRecord("Hale", 38608, 2, 2);
		records[8] = new HighScoreRecord("Ivo", 30019, 2, 1);
		records[9] = new HighScoreRecord("Juno", 15571, 1, 3);
	}

	public HighScore(HighScoreRecord[] records) {
		// Uses the given array as is.
		this.records = records;
	}

	public void putRecord(String name, int points, int world, int level) {
		if (isHighScore(points)) {
			// isHighScore passed, so points exceed the last entry and the search always finds a
			// slot. Example: 100000 gives index 3, entries 3 to 8 move to 4 to 9, and the old last
			// entry is lost.
			int index = highscoreIndex(points);
			shiftScores(index);
			records[index] = new HighScoreRecord(name, points, world, level);
		}
	}

	private int highscoreIndex(int points) {
		int index = 0;
		for (int i = 0; i < records.length; i++) {
			// Uses >=, so a tie is inserted ahead of the existing equal score.
			if (points >= records[i].getPoints()) {
				index = i;
				break;
			}
		}
		return index;
	}

	private void shiftScores(int index) {
		for (int i = records.length - 1; i > index; i--) {
			HighScoreRecord record = records[i - 1];
			records[i] = record;
		}
	}

	public HighScoreRecord[] getHighScoreRecords() {
		return records;
	}

	public boolean isHighScore(int points) {
		boolean isHighScore = true;

		// A score must be strictly above the last entry to qualify.
		if (points <= records[records.length - 1].getPoints()) {
			isHighScore = false;
		}
		return isHighScore;
	}
}
