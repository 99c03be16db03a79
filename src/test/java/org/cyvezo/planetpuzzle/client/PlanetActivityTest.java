/*
 * Runs PlanetActivity under Robolectric with its real game timer thread and checks play by
 * reaching into the game's public fields. The tests plant bits on the board and adjust counters
 * and delays, then poll with waitFor until the timer thread has acted. Input arrives as key
 * events, touch gestures on the game view, direct presses on a separately built PlanetSurfaceView,
 * the options menu and dialogs. Because the timer keeps moving things, most checks first wait
 * until nothing fired is still flying, and delays are shortened to make a step happen or raised to
 * freeze it.
 */
package org.cyvezo.planetpuzzle.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;

import java.io.ObjectOutputStream;

import org.cyvezo.planetpuzzle.logic.Board;
import org.cyvezo.planetpuzzle.logic.Game;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 2-7, 14, 15 and 16: a started game and what the player does with it. */
@RunWith(RobolectricTestRunner.class)
public class PlanetActivityTest extends GameTestBase {

	/**
	 * -256 is 0xFFFFFF00, which android.graphics.Color defines as YELLOW; bits join a block only
	 * when their colours match.
	 */
	private static final int YELLOW = -256;

	private boolean key(int keyCode) {
		// Calls onKeyDown directly, without dispatch, and returns its result, which tells whether
		// the activity consumed the key.
		return activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	private void waitUntilShotCanFly() {
		// After a shot the tests find state 207 in columns 2 to 7, and after a bomb state 208.
		// Waiting until both counts are zero means nothing fired earlier is still in that range.
		waitFor("falling bits to clear the way",
				() -> countState(207, 2, 7) + countState(208, 2, 7) == 0);
	}

	private static int leftmostCpuColumn(Board board) {
		// Columns 0 and 1 are skipped: the rotate checks read the user piece from column 1, and
		// the game zone starts at column 2.
		for (int i = 2; i < board.bits.length; i++) {
			for (int j = 0; j < board.bits[0].length; j++) {
				if (board.bits[i][j].state == 201) {
					return i;
				}
			}
		}
		// -1 means there is no CPU bit anywhere in the game zone.
		return -1;
	}

	/** Clears the game zone and puts yellow CPU bits at the given column, row pairs. */
	private void cpuBits(int... columnRows) {
		Board board = game().board;
		for (int i = 2; i < board.bits.length; i++) {
			for (int j = 0; j < board.bits[0].length; j++) {
				// Every game-zone cell is first set to 200, the state a cell shows after its block
				// is cleared, so only the listed bits remain.
				board.bits[i][j].state = 200;
			}
		}
		// Arguments come as column, row pairs; an odd count reads past the end and throws
		// ArrayIndexOutOfBoundsException. For example, cpuBits(8, 5, 9, 5) places bits at [8][5]
		// and [9][5].
		for (int k = 0; k < columnRows.length; k += 2) {
			board.bits[columnRows[k]][columnRows[k + 1]].state = 201;
			board.bits[columnRows[k]][columnRows[k + 1]].color = YELLOW;
		}
	}

	@Test
	public void newGameStartsAtWorldOneBehindTheWorldScreen() {
		startGame(newGameIntent());
		assertEquals(1, game().world);
		assertEquals(1, game().level);
		// This also fails when there is no CPU bit at all, since -1 is not above 1.
		assertTrue(leftmostCpuColumn(game().board) > 1);
		assertTrue(game().paused);
		assertTrue(game().worldChangeDialog);
		// The timer thread is already alive while the game waits paused behind the world screen.
		assertTrue(game().planetTimer.isAlive());
	}

	@Test
	public void timerPlaysLevelsAndWorlds() {
		startGame(newGameIntent());
		play();

		// CPU pieces come one column closer each cpuCloserDelay.
		// A piece added on the way may reach further out, so one bit is followed.
		Board board = game().board;
		cpuBits(15, 5);
		board.cpuCloserDelay = 300;
		waitFor("the CPU piece to move", () -> board.bits[15][5].state != 201);
		// Raising the delay right after the first step blocks further moves, so the bit is still
		// in column 14 when it is checked.
		board.cpuCloserDelay = 10000000;
		assertEquals(201, board.bits[14][5].state);

		// A single yellow bit shot into the gap in front of a 1x2 block completes a 1x3 block.
		waitUntilShotCanFly();
		// The bits at [8][5] and [9][5] form the 1x2 block; the one at [3][10] lies in another row
		// and takes no part in it.
		cpuBits(8, 5, 9, 5, 3, 10);
		board.quota = 10;
		// The piece goes in row 5, the block's row, so the shot flies along that row and stops in
		// column 7, in front of column 8.
		board.addUserPiece(5, 0, YELLOW);
		game().shoot();
		waitFor("the block to clear", () -> board.quota != 10);
		// Quota falls by one per cleared bit: 10 to 7 for three bits here, and 7 to 5 for the
		// two-bit block in the next case. The points are 3 plus 63, the sum the test expects for a
		// three-bit block.
		assertEquals(7, board.quota);
		assertEquals(3 + 63, game().points);
		// A cleared block leaves its cells at 200.
		assertEquals(200, board.bits[9][5].state);

		// The row 1 bit of a shot lands while its row 0 neighbour still flies, so only the row 0
		// block that it completes later is scored.
		waitUntilShotCanFly();
		cpuBits(9, 1, 10, 1, 14, 0);
		board.addUserPiece(0, 1, YELLOW);
		game().shoot();
		waitFor("a block to clear", () -> board.quota != 7);
		assertEquals(5, board.quota);
		// The row 1 bit stays as a CPU bit in column 8, beside the bits at 9 and 10, without being
		// cleared.
		assertEquals(201, board.bits[8][1].state);
		int points = game().points;

		// Quota at 0: the bonus is counted into the points, then the next level starts.
		board.bonusLine = 1;
		board.quota = 0;
		// Waiting for a new Board object as well as the level counter makes the points check run
		// after the board has been replaced too.
		waitFor("level 2 and its board", () -> game().level == 2 && game().board != board);
		assertEquals(points + 85, game().points);
		assertFalse(game().paused);

		// After level 2 of world 1 comes world 2, behind its world screen.
		game().board.quota = 0;
		waitFor("world 2", () -> game().world == 2);
		assertEquals(1, game().level);
		assertTrue(game().worldChangeDialog);
		assertTrue(game().paused);
	}

	@Test
	public void completedGameStaysDoneUntilATap() throws InterruptedException {
		// Mailing is switched off, so completing the game sends nothing.
		setPreference("emailscores", false);
		startGame(newGameIntent());
		play();
		Game done = game();
		// World 5, level 4 with quota 0 makes the next level the end of the game, and bonusLine 2
		// adds 2 * 85 = 170 points, so 1000 becomes 1170.
		done.world = 5;
		done.level = 4;
		done.points = 1000;
		done.board.bonusLine = 2;
		done.board.quota = 0;
		waitFor("the game to be completed", () -> done.gameCompleted);
		assertEquals(1000 + 2 * 85, done.points);
		int points = done.points;

		// Longer than a bonus countdown plus the 3 s the board is shown before the next level.
		Thread.sleep(5000);
		assertEquals(5, done.level);
		assertEquals(points, done.points);
		assertFalse(done.gameOver);

		// A tap on a completed game replaces it with a new Game at level 1 whose timer is alive.
		tap();
		assertNotSame(done, game());
		assertEquals(1, game().level);
		assertTrue(game().planetTimer.isAlive());
	}

	@Test
	public void keysMoveRotateShootAndBomb() {
		startGame(newGameIntent());
		play();
		Board board = game().board;
		// Leaves only one CPU bit, far out in column 20, so nothing near the user piece gets in
		// the way of moves or shots.
		cpuBits(20, 0);
		int row = board.userPieceYPos;
		// LEFT lowers userPieceYPos by one and RIGHT raises it back; the true return shows the key
		// was consumed.
		assertTrue(key(KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals(row - 1, board.userPieceYPos);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(row, board.userPieceYPos);

		// A piece built with 2 as the second argument is rotated with DPAD_UP. Afterwards [1][row]
		// is empty (200) and [1][row + 1] holds state 205.
		board.addUserPiece(row, 2, YELLOW);
		key(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(200, board.bits[1][row].state);
		assertEquals(205, board.bits[1][row + 1].state);

		// Both DPAD_CENTER and SPACE shoot, and each waits for the previous shot to clear first.
		for (int shootKey : new int[] { KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_SPACE }) {
			waitUntilShotCanFly();
			key(shootKey);
			assertTrue(countState(207, 2, 7) > 0);
		}

		waitUntilShotCanFly();
		// One bomb is granted. B uses it up and a bomb (state 208) appears; the second B, with no
		// bombs left, fires nothing.
		game().bombs = 1;
		key(KeyEvent.KEYCODE_B);
		assertEquals(0, game().bombs);
		assertTrue(countState(208, 2, 7) > 0);
		waitUntilShotCanFly();
		key(KeyEvent.KEYCODE_B);
		assertEquals(0, countState(208, 2, 7));

		// Y returns true and A false, so onKeyDown reports handling only for the keys the game
		// claims.
		assertTrue(key(KeyEvent.KEYCODE_Y));
		assertFalse(key(KeyEvent.KEYCODE_A));
	}

	/**
	 * Back pauses the game and offers two items, each confirmed by a second dialog whose OK button
	 * is pressed here.
	 */
	private void chooseFromBackMenu(int item) {
		assertTrue(key(KeyEvent.KEYCODE_BACK));
		assertTrue(game().paused);
		ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("New game", choice.getItems()[0].toString());
		assertEquals("Main Menu", choice.getItems()[1].toString());
		choice.clickOnItem(item);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Really quit this game?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the confirm button posts to the main looper before the caller
		// checks the outcome.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void backOffersNewGameAndMainMenu() {
		startGame(newGameIntent());
		Game first = game();
		chooseFromBackMenu(0);
		assertNotSame(first, game());
		// The replaced game's timer is stopped while the new game's timer runs.
		assertFalse(first.planetTimer.running);
		assertTrue(game().planetTimer.isAlive());
		assertFalse(activity.isFinishing());

		chooseFromBackMenu(1);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void touchMovesShootsRotatesAndResumes() {
		setPreference("emailscores", false);
		startGame(newGameIntent());
		// A single tap dismisses the world screen and starts play.
		tap();
		assertFalse(game().worldChangeDialog);
		assertFalse(game().paused);
		Board board = game().board;
		cpuBits(20, 0);

		int row = board.userPieceYPos;
		// A 40 px leftward drag (200 to 160) at the same height lowers userPieceYPos by one.
		gesture(200, 100, 160, 100);
		waitFor("the piece to move up", () -> board.userPieceYPos == row - 1);

		waitUntilShotCanFly();
		// Swiping down 200 px fires a shot, while the upward swipe below rotates, as the state 205
		// check shows.
		gesture(100, 100, 100, 300);
		assertTrue(countState(207, 2, 7) > 0);

		board.addUserPiece(row, 2, YELLOW);
		gesture(100, 300, 100, 100);
		assertEquals(205, board.bits[1][row + 1].state);

		game().setPaused(true);
		tap();
		assertFalse(game().paused);

		Game over = game();
		// Setting gameOver by hand and then tapping replaces the game, as it would after a real
		// loss.
		over.gameOver = true;
		tap();
		assertNotSame(over, game());
		assertFalse(game().gameOver);
		assertTrue(game().planetTimer.isAlive());
	}

	@Test
	public void canvasViewButtonsActOnTheirWholeArea() {
		startGame(newGameIntent());
		play();
		Board board = game().board;
		cpuBits(20, 0);
		// A second surface view, built on its own and bound to the running game, takes the presses
		// directly, without the layout's view.
		PlanetSurfaceView canvasView = new PlanetSurfaceView(activity, null);
		canvasView.setGame(game());
		int row = board.userPieceYPos;

		// At y 452, presses at x 35, 297, 98, 241 and 167 act as move (row - 1), move back (row +
		// 1), rotate, shoot and bomb, as the assertions after each one show.
		press(canvasView, 35, 452);
		assertEquals(row - 1, board.userPieceYPos);
		press(canvasView, 297, 452);
		assertEquals(row, board.userPieceYPos);

		board.addUserPiece(row, 2, YELLOW);
		press(canvasView, 98, 452);
		assertEquals(205, board.bits[1][row + 1].state);

		waitUntilShotCanFly();
		press(canvasView, 241, 452);
		assertTrue(countState(207, 2, 7) > 0);
		waitUntilShotCanFly();
		game().bombs = 1;
		press(canvasView, 167, 452);
		assertEquals(0, game().bombs);
	}

	private static void press(PlanetSurfaceView view, float x, float y) {
		// Only ACTION_DOWN is sent, so each button has to act on the press itself, with no up
		// event to follow.
		send(view, 0, 0, MotionEvent.ACTION_DOWN, x, y);
	}

	@Test
	public void optionsMenuPausesAndOffersMainMenuOptionsInstructions() {
		startGame(newGameIntent());
		play();
		// RoboMenu lets the activity fill a menu without a real window. After the create and
		// prepare calls Android makes before showing a menu, the game is paused.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(game().paused);

		activity.onOptionsItemSelected(menu.findItem(GuiConstants.MENU_INSTRUCTIONS));
		Dialog instructions = ShadowDialog.getLatestDialog();
		assertTrue(instructions.isShowing());
		instructions.findViewById(R.id.button_close_instructions).performClick();

		activity.onOptionsItemSelected(menu.findItem(GuiConstants.MENU_OPTIONS));
		ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
		Intent options = forResult.intent;
		assertEquals("org.cyvezo.planetpuzzle.OPTIONS", options.getAction());
		assertEquals(GuiConstants.REQUEST_CODE_OPTIONS, forResult.requestCode);
		// The preferences are changed while the options screen counts as open, and a cancelled
		// result is then delivered; the game still picks up the new values, so it rereads
		// preferences even on RESULT_CANCELED.
		setPreference("music", false);
		setPreference("sound_effects", false);
		shadowOf(activity).receiveResult(options, android.app.Activity.RESULT_CANCELED, null);
		assertFalse(game().music);
		assertFalse(game().soundEffects);
		assertTrue(game().vibration);

		activity.onOptionsItemSelected(menu.findItem(GuiConstants.MENU_MAIN_MENU));
		// Main Menu asks for confirmation, and OK finishes the activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void activityPauseAndResume() {
		startGame(newGameIntent());
		play();
		// Pausing the activity pauses the game; after a resume, a tap brings play back.
		controller.pause();
		assertTrue(game().paused);
		controller.resume();
		tap();
		assertFalse(game().paused);
	}

	@Test
	public void recreationBringsTheGameBack() {
		startGame(newGameIntent());
		play();
		Game before = game();
		before.points = 4321;
		before.lives = 2;
		before.level = 2;
		before.board.bits[7][4].state = 201;
		before.board.quota = 55;
		// recreate saves instance state, destroys the activity and builds a new one from that
		// state, as a configuration change would.
		controller.recreate();
		// Nothing stops the old game's timer when its activity goes away, so it is stopped here to
		// keep it from playing on next to the new one.
		before.planetTimer.running = false;
		activity = controller.get();
		// The new activity is recorded so that stopTimers ends its timer after the test.
		started.add(activity);
		assertNotSame(before, game());
		assertEquals(4321, game().points);
		assertEquals(2, game().lives);
		assertEquals(2, game().level);
		assertEquals(1, game().world);
		assertEquals(55, game().board.quota);
		assertEquals(201, game().board.bits[7][4].state);
		// A game restored from instance state starts paused.
		assertTrue(game().paused);
	}

	@Test
	public void savedGameIsLoadedAndAMissingOneLeavesAFreshGame() throws Exception {
		Intent load = newGameIntent().putExtra("loadGame", true);
		startGame(load);
		// With no savegame file yet, loading shows an error dialog and a fresh level 1 game runs
		// instead.
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unable to load game!", shadowOf(error).getMessage().toString());
		assertEquals(1, game().level);
		controller.pause();
		assertTrue(game().paused);

		game().points = 777;
		game().world = 3;
		game().board.bits[9][2].state = 202;
		Bundle state = new Bundle();
		// The SaveObject that onSaveInstanceState stores under "saveObject" is written to the
		// savegame file with ObjectOutputStream, in the form a later load reads.
		activity.onSaveInstanceState(state);
		try (ObjectOutputStream out = new ObjectOutputStream(activity.openFileOutput("savegame", 0))) {
			out.writeObject(state.getSerializable("saveObject"));
		}

		// Clearing the dialog record lets the null check below prove that the second start showed
		// no error.
		ShadowAlertDialog.reset();
		startGame(load);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(777, game().points);
		assertEquals(3, game().world);
		assertEquals(202, game().board.bits[9][2].state);
		// A loaded game also starts paused, with its timer thread already running.
		assertTrue(game().paused);
		assertTrue(game().planetTimer.isAlive());
	}

	@Test
	public void soundAndVibrationFollowThePreferences() {
		// Runs once with all three preferences off and once with them on, each time with a fresh
		// game that reads them at start.
		for (boolean on : new boolean[] { false, true }) {
			setPreference("music", on);
			setPreference("sound_effects", on);
			setPreference("vibration", on);
			startGame(newGameIntent());
			// The players are read by field name from the game's audio object, so renaming mpMusic
			// or mSoundPool breaks this test.
			MediaPlayer music = ReflectionHelpers.getField(game().planetAudio, "mpMusic");
			SoundPool sounds = ReflectionHelpers.getField(game().planetAudio, "mSoundPool");
			Vibrator vibrator = (Vibrator) activity.getSystemService(android.content.Context.VIBRATOR_SERVICE);
			play();
			assertEquals(on, music.isPlaying());
			// The music is set to loop whether or not it plays.
			assertTrue(music.isLooping());
			game().setPaused(true);
			assertFalse(music.isPlaying());
			game().setPaused(false);

			cpuBits(20, 0);
			waitUntilShotCanFly();
			game().shoot();
			assertEquals(on, shadowOf(sounds).wasResourcePlayed(R.raw.shoot));

			game().decreaseLives();
			// A lost life vibrates for 500 ms when vibration is on, and not at all when it is off.
			assertEquals(on ? 500 : 0, shadowOf(vibrator).getMilliseconds());
		}
	}
}
