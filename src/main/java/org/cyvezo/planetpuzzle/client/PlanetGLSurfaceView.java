/*
 * Turns touch gestures on an OpenGL view into puzzle moves and handles the end of a game. The
 * constructor builds the renderer. setGame must then give the same Game to this view and the
 * renderer before any touch or end-of-game call, because the game field starts null. Horizontal
 * drags step the user piece, vertical flings shoot or rotate, and a confirmed single tap resumes,
 * closes the world change dialog or restarts. When a game ends, a score report may be mailed,
 * under a preference that defaults to on, and high score entry opens if the points qualify.
 */
package org.cyvezo.planetpuzzle.client;

import android.content.Intent;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import org.cyvezo.planetpuzzle.logic.Game;

public class PlanetGLSurfaceView extends GLSurfaceView implements
		GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

	/**
	 * This is the drag anchor, reset by onDown and after each horizontal step; moving stays true
	 * from a down event until the next up.
	 */
	float startPointX = 0.0f;
	float startPointY = 0.0f;
	boolean moving = false;
	protected PlanetGLRenderer planetRenderer;
	private GestureDetector gestureScanner;
	private PlanetActivity planetActivity;
	private Game game;

	public PlanetGLSurfaceView(PlanetActivity context) {
		super(context);
		planetActivity = context;
		gestureScanner = new GestureDetector(this);
		planetRenderer = new PlanetGLRenderer(planetActivity);
		setRenderer(planetRenderer);
	}

	/**
	 * Mails points, world, level and app version; any exception is logged, not thrown.
	 */
	private void emailScores() {
		GMailSender sender = new GMailSender("scores@planetpuzzle.example",
				"PASSWORD_PLACEHOLDER");

		try {
			sender.sendMail("[PUZZLE] Stats "
					+ planetActivity.getString(R.string.app_version),
					"points: " + game.points + " world: " + game.world
							+ " level: " + game.level + " version: "
							+ planetActivity.getString(R.string.app_version),
					"scores@planetpuzzle.example", "scores@planetpuzzle.example");
		} catch (Exception e) {
			Log.e("SendMail", e.getMessage(), e);
		}
	}

	public void setGame(Game g) {
		game = g;
		planetRenderer.setGame(game);
	}

	/**
	 * Clears the renderer's flag and requests a frame; getTexturesLoaded reports that same flag.
	 */
	public void loadTextures() {
		planetRenderer.texturesLoaded = false;
		requestRender();
	}

	public boolean getTexturesLoaded() {
		return planetRenderer.texturesLoaded;
	}

	public void doGameOver() {
		SharedPreferences p = PreferenceManager
				.getDefaultSharedPreferences(planetActivity);
		if (p.getBoolean("emailscores", true)) {
			// Sent on a new thread, so this method returns without waiting for the mail.
			Thread emailThread = new Thread(new Runnable() {
				public void run() {

					try {
						emailScores();
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}
			});

			emailThread.start();

		}
		if (planetRenderer.game.getHighScore().isHighScore(
				planetRenderer.game.points)) {
			// high score dialog is being shown
			game.highScoreDialog = true;
			// The entry screen is resolved by this action string, and its result comes back to the
			// activity under the high score request code.
			Intent i = new Intent("org.cyvezo.planetpuzzle.HIGHSCOREENTRY");
			planetActivity.startActivityForResult(i, GuiConstants.REQUEST_CODE_HIGHSCOREENTRY);
		}
	}

	public void doGameCompleted() {
		SharedPreferences p = PreferenceManager
				.getDefaultSharedPreferences(planetActivity);
		if (p.getBoolean("emailscores", true)) {
			// Unlike doGameOver, the mail is sent on the calling thread.
			emailScores();
		}
		if (planetRenderer.game.getHighScore().isHighScore(
				planetRenderer.game.points)) {
			// high score dialog is being shown
			game.highScoreDialog = true;
			Intent i = new Intent("org.cyvezo.planetpuzzle.HIGHSCOREENTRY");
			planetActivity.startActivityForResult(i, GuiConstants.REQUEST_CODE_HIGHSCOREENTRY);
		}
	}

	public boolean onTouchEvent(MotionEvent me) {

		float currentX = me.getX();
		float currentY = me.getY();

		float deltaX = startPointX - currentX;
		float deltaY = startPointY - currentY;

		if (me.getAction() == MotionEvent.ACTION_UP)
			moving = false;

		if (moving) {
			// this is a horizontal move
			if (Math.abs(deltaX) > 34 && Math.abs(deltaY) < Math.abs(deltaX)) {
				if (deltaX > 0)
					game.planetTimer.moveUserPiece(1, true);
				if (deltaX < 0)
					game.planetTimer.moveUserPiece(1, false);
				startPointX = currentX;
				startPointY = currentY;
			}
		}

		// The detector runs after the drag check, so on a down event onDown sets the anchor only
		// after this method used the old one; moving is still false from the last up, so no step
		// fires.
		return gestureScanner.onTouchEvent(me);
	}

	public boolean onDown(MotionEvent me) {

		startPointX = me.getX();
		startPointY = me.getY();

		moving = true;

		return true;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		// Flings are ignored while any dialog, pause or end state is active; a downward fling
		// shoots and an upward one rotates, both under the game's monitor.
		if (!game.worldChangeDialog && !game.paused && !game.gameCompleted
				&& !game.gameOver && !game.lifeLost) {
			if (Math.abs(velocityY) > Math.abs(velocityX)) {
				if (velocityY > 0)
					synchronized (game) {
						game.shoot();
					}
				if (velocityY < 0)
					synchronized (game) {
						game.rotateUserPiece();
					}
			}
		}
		return true;
	}

	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}

	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	/**
	 * Checked in order: resume a pause, close the world change dialog, or restart after game over
	 * or completion.
	 */
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if (!game.worldChangeDialog && !game.gameOver && !game.gameCompleted
				&& game.paused) {
			// tapped to resume
			game.setPaused(false);
			requestRender();
			return true;
		} else if (game.worldChangeDialog) {
			game.worldChangeDialog = false;
			game.setPaused(false);
			requestRender();
			return true;
		} else if (game.gameOver || game.gameCompleted) {
			planetActivity.setupGame();
			game.startGame();
			game.planetTimer.changed = true;
			return false;
		}

		return false;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}

	public void onLongPress(MotionEvent e) {
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}
}
