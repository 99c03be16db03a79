/*
 * Starts MainMenu through the launcher intent the package manager resolves, then follows each
 * button: the game intent with its preference extras, the instructions and about dialogs, the
 * options preference list, and the high score screen with its file-backed table and reset dialog.
 * Robolectric records started activities instead of launching them, so each test takes the
 * recorded intent from the menu's shadow and builds the target activity itself. Preferences and
 * the highscores file sit in the application context, so what one step writes is visible to
 * screens built later in the same test.
 */
package org.cyvezo.planetpuzzle.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.cyvezo.planetpuzzle.logic.HighScore;
import org.cyvezo.planetpuzzle.logic.HighScoreRecord;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 1, 11, 12 and 13: the main menu and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private MainMenu startLauncher() {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Checking the launcher class first makes a manifest change fail here with a clear
		// message, not in a later lookup.
		assertEquals(MainMenu.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(MainMenu.class, launch).setup().get();
	}

	@Test
	public void launcherShowsMenuAndStartGameSendsPreferences() {
		// Music is switched off before the menu is built, so the false extra asserted below can
		// only come from the stored preference. The other two extras are expected to be true
		// without being set.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("music", false).commit();
		MainMenu menu = startLauncher();
		assertEquals("Start game", ((TextView) menu.findViewById(R.id.button_startgame)).getText());
		assertEquals("About", ((TextView) menu.findViewById(R.id.button_about)).getText());
		assertTrue(menu.findViewById(R.id.ad).isShown());

		menu.findViewById(R.id.button_startgame).performClick();
		Intent game = shadowOf(menu).getNextStartedActivityForResult().intent;
		assertEquals("org.cyvezo.planetpuzzle.GAME", game.getAction());
		// Each default is the opposite of the expected value, so a missing extra fails the check
		// instead of passing by default.
		assertFalse(game.getBooleanExtra("loadGame", true));
		assertFalse(game.getBooleanExtra("music", true));
		assertTrue(game.getBooleanExtra("soundEffects", false));
		assertTrue(game.getBooleanExtra("vibration", false));
		// Resolving through the package manager checks that the manifest's intent filter maps the
		// action to the activity, not just that the action string matches.
		assertEquals(PlanetActivity.class.getName(),
				context.getPackageManager().resolveActivity(game, 0).activityInfo.name);
	}

	@Test
	public void instructionsAndAboutOpenAndClose() {
		MainMenu menu = startLauncher();
		// Each pair is a menu button that opens a dialog and the button inside that dialog that
		// closes it.
		int[][] buttons = { { R.id.button_instructions, R.id.button_close_instructions },
				{ R.id.button_about, R.id.button_close_about } };
		for (int[] pair : buttons) {
			menu.findViewById(pair[0]).performClick();
			// getLatestDialog gives the most recently shown dialog, so it has to be read right
			// after each click.
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			dialog.findViewById(pair[1]).performClick();
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void optionsCheckBoxIsSavedInDefaultPreferences() {
		MainMenu menu = startLauncher();
		menu.findViewById(R.id.button_options).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		Options options = Robolectric.buildActivity(Options.class, intent).setup().get();
		ListView list = options.getListView();
		// The list is searched by preference key, so the test does not depend on where the
		// vibration entry sits. A click on it toggles the stored value from its default true to
		// false.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if ("vibration".equals(((android.preference.Preference) list.getAdapter().getItem(i)).getKey())) {
				shadowOf(list).performItemClick(i);
			}
		}
		assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("vibration", true));
		// Music was not touched in this test, so it reads true; Robolectric resets preferences
		// between tests, so the false written in the first test does not carry over.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("music", false));
	}

	private HighScores openHighScores() {
		MainMenu menu = startLauncher();
		menu.findViewById(R.id.button_highscore).performClick();
		// The intent the menu recorded is handed to buildActivity, so the screen is built from
		// what the button actually sent.
		return Robolectric.buildActivity(HighScores.class, shadowOf(menu).getNextStartedActivity()).setup().get();
	}

	/**
	 * Joins name, level and points as they are displayed, separated by spaces, for a one-line
	 * comparison; a record for world 4, level 3 shows its level as 4-3.
	 */
	private static String row(HighScores screen, int nameId, int levelId, int pointsId) {
		return ((TextView) screen.findViewById(nameId)).getText() + " "
				+ ((TextView) screen.findViewById(levelId)).getText() + " "
				+ ((TextView) screen.findViewById(pointsId)).getText();
	}

	private HighScore readFile() throws Exception {
		// Reads the highscores file straight from app storage, so checks cover what was persisted
		// and not only what is on screen.
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput("highscores"))) {
			return (HighScore) in.readObject();
		}
	}

	@Test
	public void highScoresShowFileOrDefaultAndReset() throws Exception {
		HighScores screen = openHighScores();
		// With no file written yet, row 0 shows the built-in default table.
		assertEquals("Orla 4-3 134361", row(screen, R.id.highscore_textview_0_name,
				R.id.highscore_textview_0_level, R.id.highscore_textview_0_points));

		HighScore stored = new HighScore();
		stored.putRecord("Zed", 200000, 5, 2);
		// Mode 0 is Context.MODE_PRIVATE, which replaces any existing file of that name.
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("highscores", 0))) {
			out.writeObject(stored);
		}
		screen = openHighScores();
		assertEquals("Zed 5-2 200000", row(screen, R.id.highscore_textview_0_name,
				R.id.highscore_textview_0_level, R.id.highscore_textview_0_points));
		// Row 9 is checked to show that the inserted record pushed the other rows down and the
		// table still ends at index 9.
		assertEquals("Ivo 2-1 30019", row(screen, R.id.highscore_textview_9_name,
				R.id.highscore_textview_9_level, R.id.highscore_textview_9_points));

		// Cancel leaves screen and file as they were.
		screen.findViewById(R.id.button_reset_highscore).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Really reset highscores?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs whatever the click posted before the screen and the file are
		// checked.
		ShadowLooper.idleMainLooper();
		assertEquals("Zed", ((TextView) screen.findViewById(R.id.highscore_textview_0_name)).getText());
		assertEquals("Zed", readFile().getHighScoreRecords()[0].getName());

		// OK resets both.
		screen.findViewById(R.id.button_reset_highscore).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Orla 4-3 134361", row(screen, R.id.highscore_textview_0_name,
				R.id.highscore_textview_0_level, R.id.highscore_textview_0_points));
		// After OK the stored file holds the default table again; both its first and its last
		// record are checked.
		HighScoreRecord[] records = readFile().getHighScoreRecords();
		assertEquals("Orla", records[0].getName());
		assertEquals("Juno", records[9].getName());
	}
}
