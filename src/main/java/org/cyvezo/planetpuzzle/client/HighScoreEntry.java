/*
 * Shows a name field and, when OK is pressed, hands the typed text back to whichever activity
 * started this one for a result, then closes.
 */
package org.cyvezo.planetpuzzle.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Asks for the player's name after a high score. OK returns it to PlanetActivity under "name".
 */
public class HighScoreEntry extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.highscoreentrylayout);

		final EditText name = (EditText) findViewById(R.id.highscoreentry_name);
		Button btnOk = (Button) findViewById(R.id.button_highscoreentry_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent data = new Intent();
				// The text is read at click time, not when the screen is built; an empty field
				// gives an empty string, not null.
				data.putExtra("name", name.getText().toString());
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
