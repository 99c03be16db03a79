package org.cyvezo.planetpuzzle.logic;

/**
 * Shared tuning numbers, state codes and helpers for the game logic.
 */
public class PlanetConstants {

	// size of board / WxH
	public static final int BOARD_WIDTH_SMALL = 24;
	public static final int BOARD_HEIGHT_SMALL = 13;
	public static final int BOARD_WIDTH_BIG = 16;
	public static final int BOARD_HEIGHT_BIG = 13;

	// width of user piece
	public static final int USER_PIECE_SIZE = 2;

	public static final int USER_PIECE_TYPE_A = 0, USER_PIECE_TYPE_B = 1,
			USER_PIECE_TYPE_C = 2, USER_PIECE_TYPE_D = 3;

	// cpu piece max
	public static final int CPU_PIECE_MAX_WIDTH = 4;

	public static final int LIVES = 3;

	public static final int CHARS_IN_LEVEL = 3;
	public static final int CHARS_IN_WORLD = 3;
	/**
	 * Sizes of Game's digit buffers; values with more digits lose their leading digits.
	 */
	public static final int CHARS_IN_POINTS = 15;
	public static final int CHARS_IN_PENALTY_POINTS = 3;
	public static final int BONUS_LINE_RATE = 85;
	public static final int CLEAR_ANIM_DELAY = 150;

	public static final int BONUS_COUNTDOWN_DELAY = 10;

	public static final int BONUS_SHOWING_DELAY = 3000;
	public static final int PENALTY_SHOWING_DELAY = 2000;

	public static final int FLING_LONG_DELAY = 25;

	/**
	 * Base unit for per-level falling delays, e.g. 50 * 110 = 5500 in world 1, level 1.
	 */
	public static final int FALLING_DELAY = 50;

	public static final int REVERSE_DELAY = 750;

	public static final int SCORE_RATIO = 15;

	/**
	 * The default high score table fills exactly this many slots, indices 0 to 9.
	 */
	public static final int HIGHSCORE_SIZE = 10;

	// States of board's bits
	public static final int BIT_STATE_EMPTY = 200;

	/**
	 * Bit, game and bonus-animation state codes use separate number ranges, so a code from one
	 * group never equals one from another.
	 */
	public static final int BIT_STATE_CPU_NORMAL = 201;

	public static final int BIT_STATE_CPU_TIMEDELAY = 202;

	public static final int BIT_STATE_CPU_REVERSE = 203;

	public static final int BIT_STATE_CPU_BOMB = 204;

	public static final int BIT_STATE_USER = 205;

	public static final int BIT_STATE_SHADOW = 206;

	public static final int BIT_STATE_FALLING = 207;

	public static final int BIT_STATE_BOMB = 208;

	// States of game
	public static final int GAME_STATE_SPECIALS_NONE = 33100;

	public static final int GAME_STATE_SPECIALS_TIMEDELAY = 33101;

	public static final int GAME_STATE_SPECIALS_REVERSE = 33102;

	// bonus animation states
	public static final int BONUS_ANIM_STATE_NONE = 22101;
	public static final int BONUS_ANIM_STATE_COUNTDOWN = 22102;
	public static final int BONUS_ANIM_STATE_SHOWING = 22103;
	public static final int BONUS_ANIM_STATE_ANIMATING = 22104;

	// delay durning showing bonus animations
	public static final int BONUS_ANIM_DELAY = 100;

	// worlds where new special bits can appear:
	public static final int WORLD_TO_PUT_REVERSE = 2;

	public static final int WORLD_TO_PUT_TIMEDELAY = 4;

	public static final int WORLD_TO_PUT_BOMBS = 3;

	public static final int WORLD_TO_PUT_SPECIALS = 2;

	public static final int WORLD_TO_INCREASE_NUMBER_OF_BITS = 5;

	// Points you lose if you miss a bit:
	public static final int MISSED_BIT_PENALTY = 200;

	// Time delays of CPU bits
	public static final int TIMEDELAY_ITERATIONS = 5;

	public static final int REVERSE_ITERATIONS = 5;

	/**
	 * Base unit Game multiplies per level, e.g. 5 * 20 = 100 in world 1, level 1.
	 */
	public static final int NUM_FRAMES = 5;

	// constants for int2char conversion:
	public static final int CHARS_IN_BOMBS = 10;

	/**
	 * Return a random number between min and max, including both endpoints.
	 * 
	 * @param from
	 *            the minimun value
	 * @param to
	 *            the max value
	 * @return a random value between from and to
	 */
	public static int randomNumber(int from, int to) {
		// For example randomNumber(1, 3) scales into [1, 3) and rounds, giving 1, 2 or 3.
		long n = Math.round(Math.random() * (to - from) + from);
		return (int) n;
	}

	private static final char[] digits = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9' };

	/**
	 * Stores the digits of an int right-aligned in the first num positions of
	 * a char array, with a leading '-' for negative values
	 * 
	 * @param val
	 *            the int number to make char[] of
	 * @param num
	 *            number of digit positions in resulting char[]
	 * @param buf
	 *            the char[]
	 */
	public static void getChars(int val, int num, char[] buf) {

		if (val == Integer.MIN_VALUE) {
			System.arraycopy("-2147483648".toCharArray(), 0, buf, 0, buf.length);
		}

		// Digits are written backwards from position num - 1, padded with zeros. For example, 42
		// in 5 positions gives "00042" and -42 gives "-0042". Digits that don't fit are dropped,
		// so 1234 in 3 gives "234".
		int charPos = num;
		char next = '\0'; // the character that is resulting
						// from the negation

		if (val < 0) {
			next = '-';
			val = -val;
			// The sign takes one position, leaving one fewer for digits.
			num--;
		}

		int rest, quot;
		while (num > 0) {
			quot = val / 10;
			// Same as val % 10.
			rest = val - quot * 10;
			buf[--charPos] = digits[rest];
			val = quot;
			num--;
		}

		if (next != '\0') {
			buf[--charPos] = next;
		}
	}
}
