/*
 * Drives a real PlanetActivity to game over by planting a CPU bit and shortening its delay, then
 * watches what follows: the for-result start of the name entry, the stored table as a freshly
 * built HighScores screen shows it, and mails caught by an in-process SMTP server. The mail test
 * points GMailSender at that server through the mail.smtp.host and mail.smtp.port system
 * properties, and clears them in finally.
 */
package org.cyvezo.planetpuzzle.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import org.cyvezo.planetpuzzle.logic.Board;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 8, 9 and 10: game over, the high-score entry and the score mail. */
@RunWith(RobolectricTestRunner.class)
public class GameEndTest extends GameTestBase {

	/** Plays with the given points and one life left until a CPU bit reaches the user zone. */
	private void loseLastLife(int points) {
		startGame(newGameIntent());
		play();
		Board board = game().board;
		// Points are set after play(), so the score that reaches game over is exactly this value.
		game().points = points;
		game().lives = 1;
		// Puts a CPU bit (state 201, the value cpuBits in PlanetActivityTest writes) in column 2,
		// the first column the test helpers count as game zone. A cpuCloserDelay of 50 makes it
		// move on soon, and with one life left that loss ends the game.
		board.bits[2][0].state = 201;
		board.cpuCloserDelay = 50;
		waitFor("game over", () -> game().gameOver);
	}

	private ShadowActivity.IntentForResult awaitHighScoreEntry() {
		// Polls because the game's timer runs on its own thread. peek leaves the recorded start in
		// place for getNextStartedActivityForResult to take.
		waitFor("the high-score entry", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@Test
	public void gameOverWithAHighScoreAsksForTheName() {
		setPreference("emailscores", false);
		loseLastLife(20000);
		ShadowActivity.IntentForResult entry = awaitHighScoreEntry();
		assertEquals("org.cyvezo.planetpuzzle.HIGHSCOREENTRY", entry.intent.getAction());
		assertEquals(GuiConstants.REQUEST_CODE_HIGHSCOREENTRY, entry.requestCode);
		assertEquals(HighScoreEntry.class.getName(),
				context.getPackageManager().resolveActivity(entry.intent, 0).activityInfo.name);

		// Delivering the result runs the activity's onActivityResult. The screen built next then
		// shows the stored table, with the new record in row 9, the last of the ten.
		shadowOf(activity).receiveResult(entry.intent, Activity.RESULT_OK, new Intent().putExtra("name", "Kim"));
		HighScores table = Robolectric.buildActivity(HighScores.class,
				new Intent("org.cyvezo.planetpuzzle.HIGHSCORES")).setup().get();
		assertEquals("Kim", ((TextView) table.findViewById(R.id.highscore_textview_9_name)).getText());
		// The level column reads world-level, here 1-1 because the game ended in world 1, level 1.
		assertEquals("1-1", ((TextView) table.findViewById(R.id.highscore_textview_9_level)).getText());
		assertEquals("20000", ((TextView) table.findViewById(R.id.highscore_textview_9_points)).getText());
		assertEquals("Ivo", ((TextView) table.findViewById(R.id.highscore_textview_8_name)).getText());

		// Points not above the table's last entry start nothing.
		loseLastLife(15571);
		// Waiting for the whole game-over sequence, not just the flag, means a late start of the
		// entry screen would already be recorded when the next line checks; 15571 is below the
		// 20000 now in row 9.
		waitFor("the game-over sequence", () -> game().gameOverSequenceFinished);
		assertNull(shadowOf(activity).peekNextStartedActivityForResult());
	}

	@Test
	public void highScoreEntryReturnsTheName() {
		// Built on its own, with no caller, since setResult and finish can be observed on the
		// entry's own shadow.
		HighScoreEntry entry = Robolectric.buildActivity(HighScoreEntry.class,
				new Intent("org.cyvezo.planetpuzzle.HIGHSCOREENTRY")).setup().get();
		((EditText) entry.findViewById(R.id.highscoreentry_name)).setText("Ada");
		entry.findViewById(R.id.button_highscoreentry_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
		assertEquals("Ada", shadowOf(entry).getResultIntent().getStringExtra("name"));
		assertTrue(entry.isFinishing());
	}

	@Test
	public void scoresAreMailedAtGameOverAndCompletion() throws Exception {
		// ServerSetupTest.SMTP listens on a test port offset from the standard one, so no outside
		// server is contacted.
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);
		smtp.setUser("scores@planetpuzzle.example", "PASSWORD_PLACEHOLDER");
		smtp.start();
		// GMailSender reads these properties only in its constructor, so they must be set before
		// the game creates a sender.
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
		try {
			String subject = "[PUZZLE] Stats " + context.getString(R.string.app_version);
			loseLastLife(300);
			// The wait, up to 15 s, covers the game-over sequence running on the timer thread
			// before the first mail arrives.
			assertTrue(smtp.waitForIncomingEmail(15000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals(subject, mail.getSubject());
			assertTrue(GreenMailUtil.getBody(mail).contains("points: 300 world: 1 level: 1"));

			// World 5, level 4 followed by nextLevel reaches level 5 of world 5. The test expects
			// this to complete the game and send a second mail that reports level 5.
			game().world = 5;
			game().level = 4;
			game().points = 900;
			game().nextLevel();
			assertTrue(game().gameCompleted);
			assertTrue(smtp.waitForIncomingEmail(5000, 2));
			assertTrue(GreenMailUtil.getBody(smtp.getReceivedMessages()[1]).contains("points: 900 world: 5 level: 5"));

			// With mailing off, reaching the end again still advances the level to 5, but the
			// count of received messages stays at 2.
			setPreference("emailscores", false);
			game().level = 4;
			game().nextLevel();
			assertEquals(5, game().level);
			assertEquals(2, smtp.getReceivedMessages().length);
		} finally {
			// These lines run even when an assertion fails, because system properties are
			// process-wide and would otherwise redirect mail in later tests.
			System.clearProperty("mail.smtp.host");
			System.clearProperty("mail.smtp.port");
			smtp.stop();
		}
	}
}
