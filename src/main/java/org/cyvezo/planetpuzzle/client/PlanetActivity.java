/*
 * Hosts a running puzzle game: it builds an OpenGL surface view, creates a Game wired to that
 * view, a stored high-score table and an audio object, and routes key presses, menu choices and
 * results from other screens into that Game. Game state travels through SaveObject both ways:
 * generateSaveObject copies fields out of Game and its board, and setUpLoadedGame copies them back
 * only after setupGame has built a fresh Game, so setupGame must run first. The same SaveObject
 * goes to a private file in saveGame and loadGame, and into the instance-state Bundle when the
 * activity is recreated. High scores are read and written as one serialized HighScore in private
 * storage.
 */
package org.cyvezo.planetpuzzle.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.cyvezo.planetpuzzle.logic.CpuPieceAdder;
import org.cyvezo.planetpuzzle.logic.Game;
import org.cyvezo.planetpuzzle.logic.HighScore;
import org.cyvezo.planetpuzzle.logic.PlanetAudio;

public class PlanetActivity extends Activity {

	/**
	 * The GL view the Game draws into; it redraws only on requestRender, except during the short
	 * continuous phase in onPause.
	 */
	private PlanetGLSurfaceView mGfx;

	/**
	 * Replaced by each setupGame call and null until the first one, yet most handlers below
	 * dereference it directly.
	 */
	public Game game;

	/**
	 * Spinner created by showProgressDialog; it stays null until a message with code 123 arrives,
	 * which is why dismissal checks it first.
	 */
	private ProgressDialog pd;

	/**
	 * Taken from the launching intent and used in onCreate to choose between restoring the saved
	 * file and starting fresh; setupGame clears it.
	 */
	private boolean loadGame;

	/**
	 * These three flags are first read from the intent, but setupGame overwrites them from shared
	 * preferences before the Game receives them.
	 */
	private boolean soundEffects;

	private boolean music;

	private boolean vibration;

	MenuItem miMainMenu, miNewGame, miSave, miNextLevel;

	private Dialog dialogInstructions;

	/**
	 * Lets other code request the loading spinner by message code: 123 shows a new spinner and 321
	 * dismisses the current one. It uses the no-argument constructor, so it is bound to the looper
	 * of the thread that constructs the activity.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 123) {
				showProgressDialog();
			}
			if (msg.what == 321) {
				if (pd != null) {
					pd.dismiss();
				}
			}
		}
	};

	/**
	 * Each call creates a new dialog and overwrites pd, so only the latest spinner can be
	 * dismissed through the handler.
	 */
	private void showProgressDialog() {
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("Loading");
		pd.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		pd.show();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each extra defaults to false when the intent does not carry it.
		loadGame = getIntent().getBooleanExtra("loadGame", false); // Load previous savegame

		soundEffects = getIntent().getBooleanExtra("soundEffects", false); // Receive soundEffects parameter from incoming Intent.

		music = getIntent().getBooleanExtra("music", false); // Receive music parameter from incoming Intent.

		vibration = getIntent().getBooleanExtra("vibration", false); // Receive vibration parameter from incoming Intent.

		// Built once here and only shown again later from the Instructions menu item.
		dialogInstructions = new Dialog(this);
		dialogInstructions.setTitle("Instructions");
		dialogInstructions.setCanceledOnTouchOutside(true);
		dialogInstructions.setContentView(R.layout.instructionslayout);
		Button buttonI = (Button) dialogInstructions.findViewById(R.id.button_close_instructions);
		buttonI.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogInstructions.dismiss();
			}
		});

		mGfx = new PlanetGLSurfaceView(this);
		// With this mode a frame is drawn only when requestRender is called.
		mGfx.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		setContentView(mGfx);

		// Exactly one of these two branches runs, because loadGame does not change between the
		// checks.
		if (!loadGame) {
			setupGame();
		}
		if (loadGame) {
			loadGame();
		}

	}

	/**
	 * Stops and drops any existing Game before building a new one, so two games never run at once.
	 * Each preference defaults to true when it has never been saved. The new Game is started
	 * before returning.
	 */
	public void setupGame() {
		if (game != null) {
			game.quit();
			game = null;
			System.gc();
		}
		// Null when the file is missing or unreadable; the Game is then built with a null table.
		HighScore highScore = loadHighScore(); // Load the highscorefile, if it exist.
		PlanetAudio muzzleAudio = new PlanetAudioImpl(this); // Create new default audio.

		// Read the sound and vibration preferences.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		soundEffects = settings.getBoolean("sound_effects", true);
		music = settings.getBoolean("music", true);
		vibration = settings.getBoolean("vibration", true);

		game = new Game(mGfx, highScore, muzzleAudio, soundEffects, music, vibration);

		loadGame = false; // Always reset it, so we don't loadGame

		game.startGame();
	}

	/**
	 * Every failure is only logged and yields null, so a damaged high-score file never stops a
	 * game from starting.
	 */
	private HighScore loadHighScore() {
		// Load highscores of the planet puzzle from file
		HighScore highScore = null;
		try {
			FileInputStream fis = openFileInput(GuiConstants.HIGHSCORE_FILENAME);
			ObjectInputStream ois = new ObjectInputStream(fis);
			highScore = (HighScore) ois.readObject();
			ois.close();
		} catch (FileNotFoundException e) {
			Log.d(getClass().getName(), e.toString());
		} catch (IOException f) {
			Log.d(getClass().getName(), f.toString());
		} catch (ClassNotFoundException f) {
			Log.d(getClass().getName(), "Class not found!" + f.toString());
		} catch (ClassCastException c) {
			Log.d(getClass().getName(), "Class not found!" + c.toString());
		}
		return highScore;
	}

	/**
	 * The game is stopped before the activity finishes.
	 */
	private void quit() {
		game.quit();
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {

		// HighscoreDialog
		case GuiConstants.REQUEST_CODE_HIGHSCOREENTRY:

			game.highScoreDialog = false; // User must have entered his name and saved.
			if (resultCode == RESULT_OK) {

				// The name comes from the returned intent and is stored with the current points,
				// world and level; the points are then zeroed and the whole table is rewritten to
				// disk.
				game.getHighScore().putRecord(data.getStringExtra("name").toString(), game.points, game.world,
						game.level); // Add the user and his score to the archive
				game.points = 0; // Reset the points for new game
				// Replace current archive on disk, with the updated one.
				try {
					FileOutputStream fos = openFileOutput(GuiConstants.HIGHSCORE_FILENAME, Context.MODE_PRIVATE);
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					oos.writeObject(game.getHighScore());
					oos.close();
				} catch (FileNotFoundException e) {
					Log.d(getClass().getName(), e.toString());
				} catch (IOException f) {
					Log.d(getClass().getName(), f.toString());
				}
			}

			break;

		// GameOverDialog - event OK, Cancel, Main Menu
		case GuiConstants.REQUEST_CODE_GAMEOVERMENU:

			// A new game rebuilds the Game here; Main menu ends the activity through quit.
			if (resultCode == GuiConstants.RESULT_CODE_NEWGAME) { // User selected new game
				setupGame();
			}

			if (resultCode == GuiConstants.RESULT_CODE_MAINMENU) { // Main menu
				quit();
			}

		// WorldChangeDialog - event OK
		case GuiConstants.REQUEST_CODE_WORLDCHANGEDIALOG:
			if (resultCode == GuiConstants.RESULT_CODE_WORLDCHANGEDIALOG) {
				Log.d(getClass().getName(), "worldchange ok");
				// Acknowledging the world-change screen unpauses the game and clears its dialog
				// flag.
				game.setPaused(false);
				game.worldChangeDialog = false;
			}

		// LifeRemovedDialog - event OK
		case GuiConstants.REQUEST_CODE_GAMECOMPLETEDDIALOG:
			if (resultCode == GuiConstants.RESULT_CODE_GAMECOMPLETEDDIALOG) { // Life
				// The game-completed screen leads straight to the game-over menu, whose result
				// arrives in the REQUEST_CODE_GAMEOVERMENU case.
				startActivityForResult(new Intent("org.cyvezo.planetpuzzle.GAMEOVERMENU"),
						GuiConstants.REQUEST_CODE_GAMEOVERMENU);
			}

		// Options screen closed. Read the saved values.
		case GuiConstants.REQUEST_CODE_OPTIONS:
			// The preferences are copied straight onto the running Game, so option changes take
			// effect without rebuilding it.
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			game.soundEffects = settings.getBoolean("sound_effects", true);
			game.music = settings.getBoolean("music", true);
			game.vibration = settings.getBoolean("vibration", true);

			break;

		}

	}

	@Override
	public void onPause() {
		// The view renders continuously for 60 ms before it is paused, and the game is paused
		// last.
		mGfx.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		SystemClock.sleep(60);
		super.onPause();
		mGfx.onPause();
		game.setPaused(true);
	}

	@Override
	public void onResume() {
		// Rendering returns to on-demand mode and one frame is requested so the surface is drawn
		// again; the game itself is not unpaused here.
		super.onResume();
		mGfx.onResume();
		mGfx.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		mGfx.requestRender();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	// Restore the state of the app.
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// A fresh Game is built and then overwritten with the state stored by onSaveInstanceState.
		super.onRestoreInstanceState(savedInstanceState);

		Log.d(this.getClass().getName(), "onRestoreInstanceState");

		SaveObject so = (SaveObject) savedInstanceState.getSerializable("saveObject");
		setupGame();
		setUpLoadedGame(so);
	}

	// Save the state of the app.
	@Override
	public void onSaveInstanceState(Bundle outState) {

		Log.d(this.getClass().getName(), "onSaveInstanceState");

		// Stores a snapshot of the current game under the key that onRestoreInstanceState reads
		// back.
		SaveObject so = generateSaveObject();

		outState.putSerializable("saveObject", so);

	}

	// Creates the options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		miMainMenu = menu.add(0, GuiConstants.MENU_MAIN_MENU, 0, "Main menu");
		menu.add(0, GuiConstants.MENU_OPTIONS, 0, "Options");
		menu.add(0, GuiConstants.MENU_INSTRUCTIONS, 0, "Instructions");
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Opening the menu pauses the game, and the redraw lets the paused state show behind the
		// menu.
		if (!game.paused) {
			game.setPaused(true);
		}

		mGfx.requestRender();

		return true;
	}

	// Handle the choice from the options menu
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Choices that end the game first ask for confirmation; Cancel does nothing.
		switch (item.getItemId()) {
		case GuiConstants.MENU_NEW_GAME:
			// Really quit old game, cancel, and start new? message
			new AlertDialog.Builder(this)
					.setTitle("")
					.setMessage("Really quit this game?")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							setupGame();
							game.startGame();
						}

					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show();
			return true;
		case GuiConstants.MENU_MAIN_MENU:
			// A prompt that confirms if you want to end the game
			new AlertDialog.Builder(this)
					.setTitle("")
					.setMessage("Really quit this game?")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							quit();
						}

					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show();
			return true;
		case GuiConstants.MENU_OPTIONS:
			// The options screen returns with REQUEST_CODE_OPTIONS, and onActivityResult then
			// re-reads the preferences.
			startActivityForResult(new Intent("org.cyvezo.planetpuzzle.OPTIONS"),
					GuiConstants.REQUEST_CODE_OPTIONS);
			return true;
		case GuiConstants.MENU_INSTRUCTIONS:
			dialogInstructions.show();
			return true;

		}

		return false;
	}

	/**
	 * Reads a SaveObject from the private save file, builds a fresh Game and applies the saved
	 * state to it. Any exception, such as a missing file or a class mismatch, is logged and
	 * reported in an error dialog.
	 */
	public void loadGame() {
		try {

			FileInputStream fis = openFileInput(GuiConstants.SAVEGAME_FILENAME);
			ObjectInputStream ois = new ObjectInputStream(fis);

			SaveObject so = (SaveObject) ois.readObject();
			ois.close();

			setupGame();
			setUpLoadedGame(so);

		} catch (Exception e) {
			Log.d(this.getClass().getName(), e.toString());

			new AlertDialog.Builder(this).setTitle("Error").setMessage("Unable to load game!")
					.setPositiveButton(android.R.string.ok, null).show();
			// At start-up there is no game yet, so the player gets a fresh one behind the dialog.
			if (game == null) {
				setupGame();
			}
		}

	}

	/**
	 * Copies every saved field back onto the Game, its board and its timer. The piece adder is
	 * rebuilt from the saved limits before its counters are set, because the setters act on the
	 * new instance. A loaded game always ends up paused, with its world-change flag cleared and
	 * its timer reset.
	 */
	private void setUpLoadedGame(SaveObject so) {

		game.board.bits = so.getBits();
		game.level = so.getLevel();
		game.world = so.getWorld();
		game.board.barrier = so.getBarrier();
		game.board.quota = so.getQuota();
		game.points = so.getPoints();
		game.board.userPieceQueue = so.getUserPieceQueue();
		game.board.userPieceYPos = so.getUserPieceYPos();
		game.board.userPieceCopy = so.getUserPieceCopy();
		game.board.userPieceType = so.getUserPieceType();
		game.board.cpuCloserDelay = so.getCpuCloserDelay();
		game.bonusAnimState = so.getBonusAnimState();
		game.bonusAnimFrame = so.getBonusAnimFrame();
		game.bonus = so.getBonus();
		game.board.bonusLine = so.getBonusLine();

		game.planetTimer.reverseIterations = so.getReverseIteration();
		game.planetTimer.timedelayIterations = so.getTimedelayIteration();

		game.specialsState = so.getGameSpecialsState();
		game.board.boardWidth = so.getBoardWidth();
		game.board.boardHeight = so.getBoardHeight();
		game.board.maxQuota = so.getMaxQuota();

		game.board.setChanceOfNewCpuPiece(so.getChanceOfNewCpuPiece());
		game.gameOver = so.getGameOver();
		game.gameCompleted = so.getGameCompleted();

		// The new adder is bound to the board of the Game that setupGame just created.
		game.board.cpuPieceadder = new CpuPieceAdder(game.board, so.getCpuMaxHeight(), so.getCpuMinHeight(),
				so.getMaxReverse(), so.getMaxBombs(), so.getMaxTimedelay());

		game.board.cpuPieceadder.setBombs(so.getBombs());
		game.board.cpuPieceadder.setBombsDone(so.getBombsDone());
		game.board.cpuPieceadder.setReverses(so.getReverses());
		game.board.cpuPieceadder.setReversesDone(so.getReversesDone());
		game.board.cpuPieceadder.setTimedelays(so.getTimedelays());
		game.board.cpuPieceadder.setTimedelaysDone(so.getTimedelaysDone());

		game.lives = so.getLives();

		game.setPaused(true);
		game.worldChangeDialog = false;

		// Resetting the times and marking the timer changed lets time measurement resume from now
		// rather than from when the game was saved.
		game.planetTimer.resetTimes();
		game.planetTimer.changed = true;

	}

	private SaveObject generateSaveObject() {
		// The argument order must match the SaveObject constructor, and the getters used in
		// setUpLoadedGame must read the same fields back.
		return new SaveObject(game.board.bits, game.level, game.world, game.board.barrier, game.board.quota, game.points,
				game.board.userPieceQueue, game.board.userPieceYPos, game.board.userPieceCopy,
				game.board.userPieceType, game.board.cpuCloserDelay, game.bonusAnimState, game.bonusAnimFrame,
				game.bonus, game.board.bonusLine, game.planetTimer.reverseIterations,
				game.planetTimer.timedelayIterations, game.specialsState, game.board.boardWidth, game.board.boardHeight,
				game.board.maxQuota, game.board.cpuPieceadder.cpuPieceMaxHeight,
				game.board.cpuPieceadder.cpuPieceMinHeight, game.board.getChanceOfNewCpuPiece(), game.gameOver,
				game.gameCompleted, game.board.cpuPieceadder.getMaxReverse(), game.board.cpuPieceadder.getMaxBombs(),
				game.board.cpuPieceadder.getMaxTimedelay(), game.board.cpuPieceadder.getReverses(),
				game.board.cpuPieceadder.getReversesDone(), game.board.cpuPieceadder.getBombs(),
				game.board.cpuPieceadder.getBombsDone(), game.board.cpuPieceadder.getTimedelays(),
				game.board.cpuPieceadder.getTimedelaysDone(), game.lives);
	}

	/**
	 * Writes the current snapshot to the private save file that loadGame reads; write errors are
	 * only logged.
	 */
	private void saveGame() {

		SaveObject so = generateSaveObject();

		try {
			FileOutputStream fos = openFileOutput(GuiConstants.SAVEGAME_FILENAME, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);

			oos.writeObject(so);
			oos.close();

		} catch (FileNotFoundException e) {
			Log.d(this.getClass().getName(), e.toString());
		} catch (IOException f) {
			Log.d(this.getClass().getName(), f.toString());
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Left and right call moveUp and moveDown, up and down both rotate the piece, center and
		// space shoot, B fires a bomb and Y is swallowed. Back pauses the game and opens a choice
		// menu. Any other key returns false, so the platform handles it.
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			game.moveUp();
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			game.moveDown();
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			game.rotateUserPiece();
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			game.rotateUserPiece();
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			game.shoot();
			break;
		case KeyEvent.KEYCODE_SPACE:
			game.shoot();
			break;
		case KeyEvent.KEYCODE_B:
			game.shootBomb();
			break;
		case KeyEvent.KEYCODE_Y:
			break;
		case KeyEvent.KEYCODE_BACK:

			if (!game.paused) {
				game.setPaused(true);
			}

			// Index 0 and 1 of this array select the matching case in the item listener below.
			final CharSequence[] items = { "New game", "Main Menu" };

			AlertDialog.Builder dialogBackButton = new AlertDialog.Builder(this);
			dialogBackButton.setTitle("");

			// Really quit old game, cancel, and start new? message
			final AlertDialog.Builder confirmDialogNewGame = new AlertDialog.Builder(this)
					.setTitle("")
					.setMessage("Really quit this game?")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							setupGame();
							game.startGame();
							mGfx.requestRender();
						}

					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});

			// Really quit the game and return to the main menu? message
			final AlertDialog.Builder confirmDialogMainMenu = new AlertDialog.Builder(this)
					.setTitle("")
					.setMessage("Really quit this game?")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							quit();
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});

			dialogBackButton.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0:
						confirmDialogNewGame.show();
						break;
					case 1:
						confirmDialogMainMenu.show();
						break;
					default:
						// Inside the listener, this is the anonymous listener, so the log tag is
						// the listener's class name.
						Log.d(this.getClass().getName(), "Invalid item");
						break;
					}
				}
			});

			// Offers "New game" and "Main Menu"; each choice is confirmed before it acts.
			dialogBackButton.show();
			break;

		default:
			return false;
		}
		// Returning true marks the key event as consumed.
		return true;
	}

}
