package org.cyvezo.planetpuzzle.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cyvezo.planetpuzzle.logic.Game;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts games the way the app does (MainMenu's GAME intent) and stops every game timer after a
 * test, since nothing in the app stops it when an activity goes away.
 */
public abstract class GameTestBase {

	protected final Context context = RuntimeEnvironment.getApplication();
	protected ActivityController<PlanetActivity> controller;
	protected PlanetActivity activity;
	protected final List<PlanetActivity> started = new ArrayList<>();

	@Before
	public void knowTheMedia() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void stopTimers() {
		for (PlanetActivity a : started) {
			if (a.game != null) {
				a.game.planetTimer.running = false;
			}
		}
	}

	protected void setPreference(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
	}

	/** The intent MainMenu's "Start game" fires. */
	protected Intent newGameIntent() {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		menu.findViewById(R.id.button_startgame).performClick();
		return shadowOf(menu).getNextStartedActivityForResult().intent;
	}

	protected PlanetActivity startGame(Intent intent) {
		controller = Robolectric.buildActivity(PlanetActivity.class, intent).setup();
		activity = controller.get();
		started.add(activity);
		return activity;
	}

	protected Game game() {
		return activity.game;
	}

	protected View view() {
		return activity.game.mGfx;
	}

	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Finger down and up at one spot; the tap is confirmed once the double-tap time is over. */
	protected void tap() {
		gesture(100, 100, 100, 100);
	}

	/**
	 * Finger down at (x1, y1), moved in two steps to (x2, y2) within 20 ms, and lifted there; then
	 * the double-tap time passes.
	 */
	protected void gesture(float x1, float y1, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		send(view(), t, t, MotionEvent.ACTION_DOWN, x1, y1);
		if (x1 != x2 || y1 != y2) {
			send(view(), t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
			send(view(), t, t + 20, MotionEvent.ACTION_MOVE, x2, y2);
		}
		send(view(), t, t + 30, MotionEvent.ACTION_UP, x2, y2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	protected static void send(View target, long down, long at, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
		target.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Leaves the world screen with a tap and waits until the timer plays. */
	protected void play() {
		tap();
		waitFor("the game to run", () -> !game().paused);
	}

	protected int countState(int state, int fromColumn, int toColumn) {
		int count = 0;
		for (int i = fromColumn; i <= toColumn; i++) {
			for (int j = 0; j < game().board.bits[0].length; j++) {
				if (game().board.bits[i][j].state == state) {
					count++;
				}
			}
		}
		return count;
	}
}
