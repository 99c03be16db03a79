/*
 * Holds every value needed to rebuild a game in one Serializable object, so a single writeObject
 * call stores the board, the user piece and its queue, the counters and the special-item arrays
 * together. Values enter only through the constructor and leave through one getter per field.
 * There are no setters, so a snapshot changes only through the arrays and objects it references.
 * Reading it back with ObjectInputStream needs Bit and UserPieceQueue, and everything they
 * reference, to be Serializable too.
 */
package org.cyvezo.planetpuzzle.client;

import java.io.Serializable;

import org.cyvezo.planetpuzzle.logic.Bit;
import org.cyvezo.planetpuzzle.logic.UserPieceQueue;

/**
 * Snapshot of a running game, written to the save-game file and to the instance state. The
 * constructor takes its values in the order PlanetActivity.generateSaveObject passes them.
 */
public class SaveObject implements Serializable {

	/**
	 * If fields are added or removed while this stays 1, streams written with the other field set
	 * still deserialize, and absent fields come back as 0, false or null. Changing the value makes
	 * ObjectInputStream reject every earlier stream with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * The grid is kept by reference, so changes the game makes to it show up here until the object
	 * is written to a stream.
	 */
	private Bit[][] bits;
	private int level;
	private int world;
	private int barrier;
	private int quota;
	private int points;
	private UserPieceQueue userPieceQueue;
	private int userPieceYPos;
	/**
	 * A second Bit grid. If it shares Bit objects with bits, ObjectOutputStream writes each shared
	 * object once per stream, and the sharing survives a reload.
	 */
	private Bit[][] userPieceCopy;
	private int userPieceType;
	private int cpuCloserDelay;
	private int bonusAnimState;
	private int bonusAnimFrame;
	private int bonus;
	private int bonusLine;
	private int reverseIteration;
	private int timedelayIteration;
	private int gameSpecialsState;
	private int boardWidth;
	private int boardHeight;
	private int maxQuota;
	private int cpuMaxHeight;
	private int cpuMinHeight;
	private double chanceOfNewCpuPiece;
	private boolean gameOver;
	private boolean gameCompleted;
	private int maxReverse;
	private int maxBombs;
	private int maxTimedelay;
	/**
	 * Each int array here (reverses, bombs, timedelays) comes with a boolean array of the same
	 * stem. Both are stored as passed, with no length check, so any pairing by index depends on
	 * the caller.
	 */
	private int[] reverses;
	private boolean[] reversesDone;
	private int[] bombs;
	private boolean[] bombsDone;
	private int[] timedelays;
	private boolean[] timedelaysDone;
	private int lives;

	/**
	 * There are 36 positional parameters, most of them int, so swapping two ints still compiles
	 * but mixes values silently; each call must match this order exactly.
	 */
	public SaveObject(Bit[][] bits,
			int level,
			int world,
			int barrier,
			int quota,
			int points,
			UserPieceQueue userPieceQueue,
			int userPieceYPos,
			Bit[][] userPieceCopy,
			int userPieceType,
			int cpuCloserDelay,
			int bonusAnimState,
			int bonusAnimFrame,
			int bonus,
			int bonusLine,
			int reverseIteration,
			int timedelayIteration,
			int gameSpecialsState,
			int boardWidth,
			int boardHeight,
			int maxQuota,
			int cpuMaxHeight,
			int cpuMinHeight,
			double chanceOfNewCpuPiece,
			boolean gameOver,
			boolean gameCompleted,
			int maxReverse,
			int maxBombs,
			int maxTimedelay,
			int[] reverses,
			boolean[] reversesDone,
			int[] bombs,
			boolean[] bombsDone,
			int[] timedelays,
			boolean[] timedelaysDone,
			int lives) {
		// Every argument is stored as it is: nulls are accepted, and arrays and objects are not
		// copied, so changes made to them after construction still reach the saved state.
		this.bits = bits;
		this.level = level;
		this.world = world;
		this.barrier = barrier;
		this.quota = quota;
		this.points = points;
		this.userPieceQueue = userPieceQueue;
		this.userPieceYPos = userPieceYPos;
		this.userPieceCopy = userPieceCopy;
		this.userPieceType = userPieceType;
		this.cpuCloserDelay = cpuCloserDelay;
		this.bonusAnimState = bonusAnimState;
		this.bonusAnimFrame = bonusAnimFrame;
		this.bonus = bonus;
		this.bonusLine = bonusLine;
		this.reverseIteration = reverseIteration;
		this.timedelayIteration = timedelayIteration;
		this.gameSpecialsState = gameSpecialsState;
		this.boardWidth = boardWidth;
		this.boardHeight = boardHeight;
		this.maxQuota = maxQuota;
		this.cpuMaxHeight = cpuMaxHeight;
		this.cpuMinHeight = cpuMinHeight;
		this.chanceOfNewCpuPiece = chanceOfNewCpuPiece;
		this.gameOver = gameOver;
		this.gameCompleted = gameCompleted;
		this.maxReverse = maxReverse;
		this.maxBombs = maxBombs;
		this.maxTimedelay = maxTimedelay;
		this.reverses = reverses;
		this.reversesDone = reversesDone;
		this.bombs = bombs;
		this.bombsDone = bombsDone;
		this.timedelays = timedelays;
		this.timedelaysDone = timedelaysDone;
		this.lives = lives;
	}

	/**
	 * Returns the stored array itself, so a caller that edits it edits the snapshot too.
	 */
	public Bit[][] getBits() {
		return bits;
	}

	public int getLevel() {
		return level;
	}

	public int getWorld() {
		return world;
	}

	public int getBarrier() {
		return barrier;
	}

	public int getQuota() {
		return quota;
	}

	public int getPoints() {
		return points;
	}

	public UserPieceQueue getUserPieceQueue() {
		return userPieceQueue;
	}

	public int getUserPieceYPos() {
		return userPieceYPos;
	}

	public Bit[][] getUserPieceCopy() {
		return userPieceCopy;
	}

	public int getUserPieceType() {
		return userPieceType;
	}

	public int getCpuCloserDelay() {
		return cpuCloserDelay;
	}

	public int getBonusAnimState() {
		return bonusAnimState;
	}

	public int getBonusAnimFrame() {
		return bonusAnimFrame;
	}

	public int getBonus() {
		return bonus;
	}

	public int getBonusLine() {
		return bonusLine;
	}

	public int getReverseIteration() {
		return reverseIteration;
	}

	public int getTimedelayIteration() {
		return timedelayIteration;
	}

	public int getGameSpecialsState() {
		return gameSpecialsState;
	}

	public int getBoardWidth() {
		return boardWidth;
	}

	public int getBoardHeight() {
		return boardHeight;
	}

	public int getMaxQuota() {
		return maxQuota;
	}

	public int getCpuMaxHeight() {
		return cpuMaxHeight;
	}

	public int getCpuMinHeight() {
		return cpuMinHeight;
	}

	public double getChanceOfNewCpuPiece() {
		return chanceOfNewCpuPiece;
	}

	public boolean getGameOver() {
		return gameOver;
	}

	public boolean getGameCompleted() {
		return gameCompleted;
	}

	public int getMaxReverse() {
		return maxReverse;
	}

	public int getMaxBombs() {
		return maxBombs;
	}

	public int getMaxTimedelay() {
		return maxTimedelay;
	}

	public int[] getReverses() {
		return reverses;
	}

	public boolean[] getReversesDone() {
		return reversesDone;
	}

	public int[] getBombs() {
		return bombs;
	}

	public boolean[] getBombsDone() {
		return bombsDone;
	}

	public int[] getTimedelays() {
		return timedelays;
	}

	public boolean[] getTimedelaysDone() {
		return timedelaysDone;
	}

	public int getLives() {
		return lives;
	}
}
