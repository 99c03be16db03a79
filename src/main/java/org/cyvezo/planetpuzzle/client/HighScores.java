/*
 * Shows the top ten high-score rows and lets the player wipe them. onCreate loads a serialized
 * HighScore from a private file, falling back to a fresh object if anything goes wrong, and
 * drawHighScores copies records 0 to 9 into fixed text views. The reset button asks for
 * confirmation, clears the shared highScore object, writes it back over the same file and redraws,
 * so the highScore field is the one state both paths read and write.
 */
package org.cyvezo.planetpuzzle.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.cyvezo.planetpuzzle.logic.Game;
import org.cyvezo.planetpuzzle.logic.HighScore;

public class HighScores extends Activity {

	private Game game;
	private HighScore highScore;

	private Button btnResetHighscores;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call below, otherwise those lookups
		// return null.
		setContentView(R.layout.highscoreslayout);

		btnResetHighscores = (Button) findViewById(R.id.button_reset_highscore);
		// Reset is guarded by a confirmation dialog; the listener is registered before highScore
		// is loaded, but it only runs on a later click, after onCreate has filled the field.
		btnResetHighscores.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				new AlertDialog.Builder(v.getContext())
						.setTitle("")
						.setMessage("Really reset highscores?")
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// write highscore
										highScore.resetHighScores();
										// Opening with MODE_PRIVATE replaces the existing file, so
										// the whole HighScore object is written again instead of
										// appended; HighScore must be Serializable for writeObject
										// to succeed.
										try {
											// open file for writing
											FileOutputStream fos = openFileOutput(
													GuiConstants.HIGHSCORE_FILENAME,
													MODE_PRIVATE);
											ObjectOutputStream oos = new ObjectOutputStream(
													fos);
											oos.writeObject(highScore);
											oos.close();
										} catch (FileNotFoundException e) {
											// Write errors are only logged; the handler then
											// carries on to the redraw.
											Log.d(getClass().getName(), e
													.toString());
										} catch (IOException ex) {
											Log.d(getClass().getName(), ex
													.toString());
										}
										// The redraw runs whether or not the write succeeded, so
										// the table shows the in-memory state.
										drawHighScores();
									}
								}).setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {

									// Nothing to do here: AlertDialog buttons dismiss the dialog
									// by themselves.
									public void onClick(DialogInterface dialog,
											int whichButton) {

									}
								}).show();

			}
		});

		// read high scores
		highScore = new HighScore();
		// The fresh object created just above stays in place whenever any step here throws,
		// because the field is only reassigned after readObject and the cast both succeed; a
		// missing file ends up on this path too.
		try {
			FileInputStream fis = openFileInput(GuiConstants.HIGHSCORE_FILENAME);
			ObjectInputStream ois = new ObjectInputStream(fis);
			// The cast throws ClassCastException if the file holds some other serialized type;
			// that case is caught below and logged like an unknown class.
			highScore = (HighScore) ois.readObject();
			ois.close();
		} catch (FileNotFoundException e) {
			Log.d(getClass().getName(), e.toString());
		} catch (IOException ex) {
			Log.d(getClass().getName(), ex.toString());
		} catch (ClassNotFoundException ex) {
			Log.d(getClass().getName(), "Class not found!" + ex.toString());
		} catch (ClassCastException ex) {
			Log.d(getClass().getName(), "Class not found!" + ex.toString());
		}
		// Draws whichever object survived, the loaded one or the default.
		drawHighScores();
	}

	public void setGame(Game game) {
		this.game = game;
	}

	/**
	 * Fills the ten rows by fixed index, so getHighScoreRecords() must return at least ten
	 * non-null records or this throws. Each row gets the name, the level shown as world and level
	 * joined by a hyphen, and the points as text; for example a record at world 2, level 5 with
	 * 1200 points shows "2-5" and "1200".
	 */
	private void drawHighScores() {
		TextView tv = (TextView) findViewById(R.id.highscore_textview_0_name);
		tv.setText(highScore.getHighScoreRecords()[0].getName());
		TextView tv1 = (TextView) findViewById(R.id.highscore_textview_0_level);
		String level = highScore.getHighScoreRecords()[0].getWorld() + "-"
				+ highScore.getHighScoreRecords()[0].getLevel();
		tv1.setText(level);
		TextView tv2 = (TextView) findViewById(R.id.highscore_textview_0_points);
		tv2.setText(new Integer(
				highScore.getHighScoreRecords()[0].getPoints()).toString());

		// Rows 1 to 9 repeat the row 0 pattern with their own text view ids; an eleventh row would
		// need both new ids in the layout and another block here.
		TextView tv3 = (TextView) findViewById(R.id.highscore_textview_1_name);
		tv3.setText(highScore.getHighScoreRecords()[1].getName());
		TextView tv4 = (TextView) findViewById(R.id.highscore_textview_1_level);
		level = highScore.getHighScoreRecords()[1].getWorld() + "-"
				+ highScore.getHighScoreRecords()[1].getLevel();
		tv4.setText(level);
		TextView tv5 = (TextView) findViewById(R.id.highscore_textview_1_points);
		tv5.setText(new Integer(
				highScore.getHighScoreRecords()[1].getPoints()).toString());

		TextView tv6 = (TextView) findViewById(R.id.highscore_textview_2_name);
		tv6.setText(highScore.getHighScoreRecords()[2].getName());
		TextView tv7 = (TextView) findViewById(R.id.highscore_textview_2_level);
		level = highScore.getHighScoreRecords()[2].getWorld() + "-"
				+ highScore.getHighScoreRecords()[2].getLevel();
		tv7.setText(level);
		TextView tv8 = (TextView) findViewById(R.id.highscore_textview_2_points);
		tv8.setText(new Integer(
				highScore.getHighScoreRecords()[2].getPoints()).toString());

		TextView tv9 = (TextView) findViewById(R.id.highscore_textview_3_name);
		tv9.setText(highScore.getHighScoreRecords()[3].getName());
		TextView tv10 = (TextView) findViewById(R.id.highscore_textview_3_level);
		level = highScore.getHighScoreRecords()[3].getWorld() + "-"
				+ highScore.getHighScoreRecords()[3].getLevel();
		tv10.setText(level);
		TextView tv11 = (TextView) findViewById(R.id.highscore_textview_3_points);
		tv11.setText(new Integer(
				highScore.getHighScoreRecords()[3].getPoints()).toString());

		TextView tv12 = (TextView) findViewById(R.id.highscore_textview_4_name);
		tv12.setText(highScore.getHighScoreRecords()[4].getName());
		TextView tv13 = (TextView) findViewById(R.id.highscore_textview_4_level);
		level = highScore.getHighScoreRecords()[4].getWorld() + "-"
				+ highScore.getHighScoreRecords()[4].getLevel();
		tv13.setText(level);
		TextView tv14 = (TextView) findViewById(R.id.highscore_textview_4_points);
		tv14.setText(new Integer(
				highScore.getHighScoreRecords()[4].getPoints()).toString());

		TextView tv15 = (TextView) findViewById(R.id.highscore_textview_5_name);
		tv15.setText(highScore.getHighScoreRecords()[5].getName());
		TextView tv16 = (TextView) findViewById(R.id.highscore_textview_5_level);
		level = highScore.getHighScoreRecords()[5].getWorld() + "-"
				+ highScore.getHighScoreRecords()[5].getLevel();
		tv16.setText(level);
		TextView tv17 = (TextView) findViewById(R.id.highscore_textview_5_points);
		tv17.setText(new Integer(
				highScore.getHighScoreRecords()[5].getPoints()).toString());

		TextView tv18 = (TextView) findViewById(R.id.highscore_textview_6_name);
		tv18.setText(highScore.getHighScoreRecords()[6].getName());
		TextView tv19 = (TextView) findViewById(R.id.highscore_textview_6_level);
		level = highScore.getHighScoreRecords()[6].getWorld() + "-"
				+ highScore.getHighScoreRecords()[6].getLevel();
		tv19.setText(level);
		TextView tv20 = (TextView) findViewById(R.id.highscore_textview_6_points);
		tv20.setText(new Integer(
				highScore.getHighScoreRecords()[6].getPoints()).toString());

		TextView tv21 = (TextView) findViewById(R.id.highscore_textview_7_name);
		tv21.setText(highScore.getHighScoreRecords()[7].getName());
		TextView tv22 = (TextView) findViewById(R.id.highscore_textview_7_level);
		level = highScore.getHighScoreRecords()[7].getWorld() + "-"
				+ highScore.getHighScoreRecords()[7].getLevel();
		tv22.setText(level);
		TextView tv23 = (TextView) findViewById(R.id.highscore_textview_7_points);
		tv23.setText(new Integer(
				highScore.getHighScoreRecords()[7].getPoints()).toString());

		TextView tv24 = (TextView) findViewById(R.id.highscore_textview_8_name);
		tv24.setText(highScore.getHighScoreRecords()[8].getName());
		TextView tv25 = (TextView) findViewById(R.id.highscore_textview_8_level);
		level = highScore.getHighScoreRecords()[8].getWorld() + "-"
				+ highScore.getHighScoreRecords()[8].getLevel();
		tv25.setText(level);
		TextView tv26 = (TextView) findViewById(R.id.highscore_textview_8_points);
		tv26.setText(new Integer(
				highScore.getHighScoreRecords()[8].getPoints()).toString());

		TextView tv27 = (TextView) findViewById(R.id.highscore_textview_9_name);
		tv27.setText(highScore.getHighScoreRecords()[9].getName());
		TextView tv28 = (TextView) findViewById(R.id.highscore_textview_9_level);
		level = highScore.getHighScoreRecords()[9].getWorld() + "-"
				+ highScore.getHighScoreRecords()[9].getLevel();
		tv28.setText(level);
		TextView tv29 = (TextView) findViewById(R.id.highscore_textview_9_points);
		tv29.setText(new Integer(
				highScore.getHighScoreRecords()[9].getPoints()).toString());
	}

	/**
	 * Only logs the change after the default handling; the score rows are not redrawn here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(getClass().getName(), "onConfigurationChanged");
	}
}
