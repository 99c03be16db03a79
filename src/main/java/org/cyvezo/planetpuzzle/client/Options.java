/*
 * Settings screen inflated from the options layout; changes persist to the default shared
 * preferences that MainMenu reads.
 */
package org.cyvezo.planetpuzzle.client;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Options extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    addPreferencesFromResource(R.layout.optionslayout);
	}
}
