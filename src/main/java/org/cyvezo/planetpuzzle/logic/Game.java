/*
 * Holds the state of one game session and steps it through worlds and levels. The main constructor
 * resets the counters, links the view and calls nextLevel, which builds a new Board with settings
 * for that world and level. The move, rotate and bomb methods forward to the board only while no
 * bonus animation runs, and they set planetTimer.changed so the timer sees the update. setState,
 * moveUp and setPaused also notify the planetTimer monitor to wake a thread waiting on it. The
 * char getters render numbers into reused buffers, and the high-score methods delegate to a
 * HighScore instance.
 */
package org.cyvezo.planetpuzzle.logic;

import android.util.Log;

import org.cyvezo.planetpuzzle.client.PlanetGLSurfaceView;

public class Game {

	/**
	 * Replaced by a new Board on each nextLevel call that does not complete the game, so a
	 * reference to the old board does not follow level changes.
	 */
	public Board board;
	/**
	 * After nextLevel this is 1 or 2 in worlds 1 to 4, because reaching 3 moves to the next world,
	 * and 1 to 4 in world 5; it is 0 only before the first call.
	 */
	public int level;
	public int world;
	public int points;
	public int bonus;
	public boolean timerStarted = false;
	public boolean gameOver;
	public boolean paused;
	public int specialsState;
	public int bonusAnimState;
	public boolean bonusTimesTwo;
	public int bombs;
	public AnimCounter animCounter;
	public int bonusAnimFrame;
	public PlanetTimer planetTimer;
	public PlanetAudio planetAudio;
	public PlanetGLSurfaceView mGfx;
	/**
	 * While true, decreaseLives ignores further calls.
	 */
	public boolean lifeLost;
	public int lives;
	public boolean gameOverSequenceFinished;
	public boolean gameCompleted;
	public boolean highScoreDialog;
	public boolean worldChangeDialog;
	public boolean soundEffects;
	public boolean music;
	public boolean vibration;
	
	/**
	 * The main constructor never leaves this null; the no-arg constructor does not set it.
	 */
	private HighScore highScore;

	/**
	 * Buffers sized by the PlanetConstants CHARS_IN counts, reused on every getter call.
	 */
	private char[] pointChars, minusPointChars, worldChars, levelChars, bombChars;

	/**
	 * The order of steps matters here: the timer must exist before the default values are set, and
	 * the view must be linked before the first nextLevel.
	 */
	public Game(PlanetGLSurfaceView mGfx, HighScore highScore,
			PlanetAudio planetAudio, boolean soundEffects, boolean music, boolean vibration) {
		this.mGfx = mGfx;
		this.planetAudio = planetAudio;
		this.soundEffects = soundEffects;
		this.music = music;
		this.vibration = vibration;
		
		lives = PlanetConstants.LIVES;
		lifeLost = false;

		// Created before setUpDefaultValues, which writes planetTimer.changed and would otherwise
		// dereference a null timer.
		planetTimer = new PlanetTimer(this, mGfx);
		setUpDefaultValues();

		animCounter = new AnimCounter(this);

		setUpCharArrays();

		// Falls back to a new HighScore with the built-in table when null is passed.
		if (highScore != null) {
			this.highScore = highScore;
		}

		if (highScore == null) {
			this.highScore = new HighScore();
		}

		// Linked before nextLevel, because nextLevel calls mGfx.loadTextures on level 1.
		mGfx.setGame(this);
			
		// setUpDefaultValues left level 0 and world 1, so this lands on world 1, level 1.
		nextLevel(); // starting the first level
		
	}

	/**
	 * Decides between game over and a lost life from the current count. It does not change lives
	 * itself. The lifeLost guard makes repeated calls do nothing until something clears the flag.
	 */
	public void decreaseLives() {
		if (!lifeLost) {
			Log.d(getClass().getName(), "lives: " + lives);
			// With one life left the game ends and lifeLost is not set.
			if (lives == 1) {
				gameOver = true;
				if(vibration)
				planetAudio.playGameOver();
			}
			// With more than one life, sets lifeLost and restarts the life-lost timing.
			if (lives > 1) {
				lifeLost = true;
				planetTimer.resetLifeLostTime();
				if(vibration)
				planetAudio.playLifeLost();
				planetTimer.changed = true;
			}
		}
	}

	/**
	 * Builds a board with fixed parameters only; the timer gets no view and is not started, and
	 * mGfx and planetAudio stay null here.
	 */
	public Game() {
		planetTimer = new PlanetTimer(this, null);
		board = new Board(this, 20, 3000, 0.8, 3, 4, 6, 7, 2,
				PlanetConstants.BOARD_WIDTH_SMALL,
				PlanetConstants.BOARD_HEIGHT_SMALL);
		specialsState = PlanetConstants.GAME_STATE_SPECIALS_NONE;
		bonusAnimState = PlanetConstants.BONUS_ANIM_STATE_NONE;
		bombs = 50000;
	}

	private void setUpCharArrays() {
		pointChars = new char[PlanetConstants.CHARS_IN_POINTS];
		minusPointChars = new char[PlanetConstants.CHARS_IN_PENALTY_POINTS];
		worldChars = new char[PlanetConstants.CHARS_IN_WORLD];
		levelChars = new char[PlanetConstants.CHARS_IN_LEVEL];
		bombChars = new char[PlanetConstants.CHARS_IN_BOMBS];
	}

	/**
	 * Level starts at 0 because nextLevel increments before choosing a board. Paused and
	 * worldChangeDialog start true, so play waits for the world dialog.
	 */
	private void setUpDefaultValues() {
		gameOverSequenceFinished = false;
		gameCompleted = false;
		highScoreDialog = false;
		level = 0;
		world = 1;
		points = 0;
		bonus = 0;
		bombs = 0;
		paused = true;
		gameOver = false;
		bonusAnimState = PlanetConstants.BONUS_ANIM_STATE_NONE;
		specialsState = PlanetConstants.GAME_STATE_SPECIALS_NONE;
		bonusAnimFrame = 0;
		worldChangeDialog = true;
		planetTimer.changed = true;
		bonusTimesTwo = false;
	}

	/**
	 * The timerStarted flag means later calls never start planetTimer again.
	 */
	public void startGame() {
		// starting the timer
		if (!timerStarted) {
			planetTimer.start();
			timerStarted = true;
		}
	}

	/**
	 * The new specials state is always stored at the end and the timer is woken, whatever the old
	 * state was.
	 */
	public void setState(final int state) {
		// switching to TIMEDELAY: resets the time delay and finishes a
		// running reverse
		if (state == PlanetConstants.GAME_STATE_SPECIALS_TIMEDELAY) {
			planetTimer.timedelayIterations = 0;
			planetTimer.resetCpuDelay();
			// A reverse that is still running is finished on the board before the state switches
			// away from it.
			if (specialsState == PlanetConstants.GAME_STATE_SPECIALS_REVERSE)
				board.checkFullReverseFinished();
			if (specialsState == PlanetConstants.GAME_STATE_SPECIALS_TIMEDELAY)
				specialsState = state;
		}

		// switching to REVERSE / NONE: resets the specials and the time delay
		if (state == PlanetConstants.GAME_STATE_SPECIALS_REVERSE
				|| state == PlanetConstants.GAME_STATE_SPECIALS_NONE) {
			planetTimer.resetSpecials();
			planetTimer.timedelayIterations = 0;
			planetTimer.resetCpuDelay();
		}
		specialsState = state;
		// Java requires holding the monitor to call notify; this wakes a thread waiting on
		// planetTimer.
		synchronized (planetTimer) {
			planetTimer.notify();
		}
	}

	/**
	 * Returns null only for a Game built with the no-arg constructor.
	 */
	public HighScore getHighScore() {
		if (highScore == null)
			Log.d(getClass().getName(), "highscore is null!");
		return highScore;
	}

	/**
	 * Moves one level forward and builds that level's board. Example: world 1, level 2 becomes
	 * level 3, which triggers the world change to world 2, level 1. In world 5 the world never
	 * advances, so levels run from 1 to 4 and the next call completes the game.
	 */
	public void nextLevel() {
		level++;

		// Completing the game builds no new board; the last board stays in place.
		if ((world == 5) && (level == 5)) {
			// completing the game
			gameCompleted = true;
			mGfx.doGameCompleted();
		} else {
			// world features
			if ((level == 3) && (world < 5)) {
				// starting the next World
				world++;
				level = 1;
				worldChangeDialog = true;
				paused = true;
			}
			// level features
			if (level == 1)
				mGfx.loadTextures();
			// Drops the anim counter once past level 1.
			if (level > 1)
				animCounter = null; // the anim counter is only kept on the first level

			planetTimer.timedelayIterations = PlanetConstants.TIMEDELAY_ITERATIONS;

			planetTimer.minusShowing = false;

			// Deeper levels pass a larger NUM_FRAMES multiple and mostly a smaller FALLING_DELAY
			// multiple. World 5 uses the BIG board dimensions.
			switch (world) {
			case 1:
				switch (level) {
				case 1:
					board = new Board(this,
							PlanetConstants.NUM_FRAMES * 20,
							PlanetConstants.FALLING_DELAY * 110, 0.4, 0, 0, 0,
							3, 2, PlanetConstants.BOARD_WIDTH_SMALL,
							PlanetConstants.BOARD_HEIGHT_SMALL);
					break;
				case 2:
					board = new Board(this,
							PlanetConstants.NUM_FRAMES * 22,
							PlanetConstants.FALLING_DELAY * 105, 0.4, 0, 0, 0,
							3, 2, PlanetConstants.BOARD_WIDTH_SMALL,
							PlanetConstants.BOARD_HEIGHT_SMALL);
					break;
				case 3:
					board = new Board(this,
							PlanetConstants.NUM_FRAMES * 24,
							PlanetConstants.FALLING_DELAY * 100, 0.4, 0, 0, 0,
							4, 3, PlanetConstants.BOARD_WIDTH_SMALL,
							PlanetConstants.BOARD_HEIGHT_SMALL);
					break;
				case 4:
					board = new Board(this,
							PlanetConstants.NUM_FRAMES * 26,
							PlanetConstants.FALLING_DELAY * 95, 0.4, 0, 0, 0,
							4, 3, PlanetConstants.BOARD_WIDTH_SMALL,
							PlanetConstants.BOARD_HEIGHT_SMALL);
					break;
				}
				break;
			case 2:
				switch (level) {
				case 1:
					board = new Board(this,
							PlanetConstants.NUM_FRAMES * 30,
							PlanetConstants.FALLING_DELAY * 80, 0.5,
							PlanetConstants.WORLD_TO_PUT_BOMBS, 0, 0, 4, 2,
							PlanetConstants.BOARD_WIDTH_SMALL,
							PlanetConstants.BOARD_HEIGHT_SMALL);
					break;
				case 2:
					board = new Board(this,
							PlanetConstants.NUM_FRAMES * 32,
							PlanetConstants.FALLING_DELAY * 75, 0.5,
							PlanetConstants.WORLD_TO_PUT_BOMBS, 0, 0, 4, 3,
							PlanetConstants.BOARD_WIDTH_SMALL,
							PlanetConstants.BOARD_HEIGHT_SMALL);
					break;
				case 3:
					board = new Board(this,
							PlanetConstants.NUM_FRAMES * 34,
							PlanetConstants.FALLING_DELAY * 70, 0.5,
							PlanetConstants.WORLD_TO_PUT_BOMBS, 0, 0, 5, 3,
							PlanetConstants.BOARD_WIDTH_SMALL,
							PlanetConstants.BOARD_HEIGHT_SMALL);
					break;
				case 4:
					board = new Board(this,
							PlanetConstants.NUM_FRAMES * 36,
							PlanetConstants.FALLING_DELAY * 65, 0.5,
							PlanetConstants.WORLD_TO_PUT_BOMBS, 0, 0, 5, 3,
							PlanetConstants.BOARD_WIDTH_SMALL,
							PlanetConstants.BOARD_HEIGHT_SMALL);
					break;
				}
				break;
			case 3:
				switch (level) {
				case 1:
					board = new Board(this,
							PlanetConstants.NUM_FRAMES * 40,
							PlanetConstants.FALLING_DELAY * 70, 0.6, 1, 2, 0,
							5, 3, PlanetConstants.BOARD_WIDTH_SMALL,
							PlanetConstants.BOARD_HEIGHT_SMALL);
					break;
				case 2:
					board = new Board(this,
							PlanetConstants.NUM_FRAMES * 42,
							PlanetConstants.FALLING_DELAY * 68, 0.6, 1, 2, 0,
							5, 3, PlanetConstants.BOARD_WIDTH_SMALL,
							PlanetConstants.BOARD_HEIGHT_SMALL);
					break;
				case 3:
					board = new Board(this,
							PlanetConstants.NUM_FRAMES * 44,
							PlanetConstants.FALLING_DELAY * 66, 0.6, 1, 2, 0,
							5, 3, PlanetConstants.BOARD_WIDTH_SMALL,
							PlanetConstants.BOARD_HEIGHT_SMALL);
					break;
				case 4:
					board = new Board(this,
							PlanetConstants.NUM_FRAMES * 46,
							PlanetConstants.FALLING_DELAY * 64, 0.6, 1, 2, 0,
							5, 3, PlanetConstants.BOARD_WIDTH_SMALL,
							PlanetConstants.BOARD_HEIGHT_SMALL);
					break;
				}
				break;
			case 4:
				switch (level) {
				case 1:
					board = new Board(this,
							PlanetConstants.NUM_FRAMES * 50,
							PlanetConstants.FALLING_DELAY * 70, 0.8, 1, 1, 2,
							6, 4, PlanetConstants.BOARD_WIDTH_SMALL,
							PlanetConstants.BOARD_HEIGHT_SMALL);
					break;
				case 2:
					board = new Board(this,
							PlanetConstants.NUM_FRAMES * 52,
							PlanetConstants.FALLING_DELAY * 65, 0.8, 1, 1, 2,
							6, 4, PlanetConstants.BOARD_WIDTH_SMALL,
							PlanetConstants.BOARD_HEIGHT_SMALL);
					break;
				case 3:
					board = new Board(this,
							PlanetConstants.NUM_FRAMES * 54,
							PlanetConstants.FALLING_DELAY * 60, 0.8, 2, 1, 2,
							7, 5, PlanetConstants.BOARD_WIDTH_SMALL,
							PlanetConstants.BOARD_HEIGHT_SMALL);
					break;
				case 4:
					board = new Board(this,
							PlanetConstants.NUM_FRAMES * 56,
							PlanetConstants.FALLING_DELAY * 55, 0.8, 2, 1, 2,
							7, 5, PlanetConstants.BOARD_WIDTH_SMALL,
							PlanetConstants.BOARD_HEIGHT_SMALL);
					break;
				}
				break;

			case 5:
				switch (level) {
				case 1:
					board = new Board(this,
							PlanetConstants.NUM_FRAMES * 60,
							PlanetConstants.FALLING_DELAY * 70, 0.75, 3, 3, 3,
							6, 4, PlanetConstants.BOARD_WIDTH_BIG,
							PlanetConstants.BOARD_HEIGHT_BIG);
					break;
				case 2:
					board = new Board(this,
							PlanetConstants.NUM_FRAMES * 65,
							PlanetConstants.FALLING_DELAY * 65, 0.75, 3, 3, 3,
							7, 5, PlanetConstants.BOARD_WIDTH_BIG,
							PlanetConstants.BOARD_HEIGHT_BIG);
					break;
				case 3:
					board = new Board(this,
							PlanetConstants.NUM_FRAMES * 70,
							PlanetConstants.FALLING_DELAY * 55, 0.85, 3, 3, 3,
							8, 6, PlanetConstants.BOARD_WIDTH_BIG,
							PlanetConstants.BOARD_HEIGHT_BIG);
					break;
				case 4:
					board = new Board(this,
							PlanetConstants.NUM_FRAMES * 80,
							PlanetConstants.FALLING_DELAY * 50, 0.85, 3, 3, 3,
							9, 7, PlanetConstants.BOARD_WIDTH_BIG,
							PlanetConstants.BOARD_HEIGHT_BIG);
					break;
				}
			}
			// The new board gets its first CPU piece, and then its shadow piece, before play
			// resumes.
			board.cpuPieceadder.addCpuPiece();
			board.setShadowPiece();
		}
	}

	/**
	 * Returns the same buffer each time, rewritten in place, so a caller that keeps a value must
	 * copy it.
	 */
	public char[] getPointsChars() {
		PlanetConstants.getChars(points, PlanetConstants.CHARS_IN_POINTS,
				pointChars);
		return pointChars;
	}

	/**
	 * Penalty points come from the current board, not from this class.
	 */
	public char[] getMinusPointsChars() {
		PlanetConstants.getChars(board.penaltyPoints,
				PlanetConstants.CHARS_IN_PENALTY_POINTS, minusPointChars);
		return minusPointChars;
	}

	public char[] getBombsChars() {
		PlanetConstants.getChars(bombs, PlanetConstants.CHARS_IN_BOMBS,
				bombChars);
		return bombChars;
	}

	public char[] getWorld() {
		PlanetConstants.getChars(world, PlanetConstants.CHARS_IN_WORLD,
				worldChars);
		return worldChars;
	}

	public char[] getLevel() {
		PlanetConstants.getChars(level, PlanetConstants.CHARS_IN_LEVEL,
				levelChars);
		return levelChars;
	}

	/**
	 * The only move method that also wakes the timer thread.
	 */
	public void moveUp() {
		if (bonusAnimState == PlanetConstants.BONUS_ANIM_STATE_NONE) {
			board.moveUp();
			planetTimer.changed = true;
			synchronized (planetTimer) {
				planetTimer.notify();
			}
		}
	}

	public void moveDown() {
		if (bonusAnimState == PlanetConstants.BONUS_ANIM_STATE_NONE) {
			board.moveDown();
			planetTimer.changed = true;
		}
	}

	public void moveTo(int to) {
		if (bonusAnimState == PlanetConstants.BONUS_ANIM_STATE_NONE) {
			board.moveTo(to);
			planetTimer.changed = true;
		}
	}

	public void rotateUserPiece() {
		if (bonusAnimState == PlanetConstants.BONUS_ANIM_STATE_NONE) {
			board.rotateUserPiece();
			planetTimer.changed = true;
		}
	}

	public void shoot() {
		if (bonusAnimState == PlanetConstants.BONUS_ANIM_STATE_NONE)
			board.shoot();
	}

	/**
	 * Requires at least one bomb; the count drops only when the board shot was attempted.
	 */
	public void shootBomb() {
		if ((bonusAnimState == PlanetConstants.BONUS_ANIM_STATE_NONE)
				&& (bombs > 0)) {
			board.shootBomb();
			bombs--;
			planetTimer.changed = true;
		}
	}

	public boolean isHighscore(int points) {
		return highScore.isHighScore(points);
	}

	public void putHighScoreRecord(String name, int points, int world, int level) {
		highScore.putRecord(name, points, world, level);

	}

	public HighScoreRecord[] getHighScores() {
		return highScore.getHighScoreRecords();
	}

	/**
	 * Stops the timer loop through its running flag and sets the ending flags so no world dialog
	 * shows.
	 */
	public void quit() {
		planetTimer.running = false;
		worldChangeDialog = false;
		gameCompleted = true;
		gameOver = true;
		planetAudio.endMusic();
	}

	/**
	 * Music follows the pause state only when music is enabled. Unpausing also marks a change and
	 * wakes the timer thread.
	 */
	public void setPaused(boolean paused) {
		this.paused = paused;
		if (paused && music)
			planetAudio.pauseMusic();

		if (!paused && music)
			planetAudio.playMusic();
		if (!paused) {
			planetTimer.changed = true;
			synchronized (planetTimer) {
				planetTimer.notify();
			}
		}
	}
}
