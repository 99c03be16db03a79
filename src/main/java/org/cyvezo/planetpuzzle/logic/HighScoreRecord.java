package org.cyvezo.planetpuzzle.logic;

import java.io.Serializable;

/**
 * One row of the high score table: who reached how many points, and in which world and level.
 */
public class HighScoreRecord implements Serializable {

	private static final long serialVersionUID = 1L;
	private String name;
	private int points;
	private int world;
	private int level;

	public HighScoreRecord(String name, int points, int world, int level) {
		this.name = name;
		this.points = points;
		this.world = world;
		this.level = level;
	}

	public String getName() {
		return name;
	}

	public int getPoints() {
		return points;
	}

	public int getWorld() {
		return world;
	}

	public int getLevel() {
		return level;
	}
}
