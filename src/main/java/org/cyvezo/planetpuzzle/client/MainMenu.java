/*
 * Entry menu that wires five buttons to the game, the options and high-score screens, and two
 * in-place dialogs, and requests a banner ad. The instructions and about dialogs are built once in
 * onCreate and reused on each click. Starting a game reads three boolean settings from the default
 * shared preferences and passes them as extras to the game activity, with loadGame set to false.
 */
package org.cyvezo.planetpuzzle.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;

public class MainMenu extends Activity {

	private Button btnStartGame;
	private Button btnOptions;
	private Button btnHighscore;
	private Button btnInstructions;
	private Button btnAbout;
	
	private Dialog dialogInstructions;
	private Dialog dialogAbout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//setup about and instructions
		dialogInstructions = new Dialog(this);
		dialogInstructions.setTitle("Instructions");
		// Tapping outside either dialog closes it, as does its close button.
		dialogInstructions.setCanceledOnTouchOutside(true);
		// The dialog has its own content view, so its button is looked up on the dialog, not on
		// the activity.
		dialogInstructions.setContentView(R.layout.instructionslayout);
		Button buttonI = (Button) dialogInstructions.findViewById(R.id.button_close_instructions);
		buttonI.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		dialogInstructions.dismiss();
        	}
        });
		
		dialogAbout = new Dialog(this);
		dialogAbout.setTitle("About");
		dialogAbout.setCanceledOnTouchOutside(true);
		dialogAbout.setContentView(R.layout.aboutlayout);
		Button buttonA = (Button) dialogAbout.findViewById(R.id.button_close_about);
		buttonA.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		dialogAbout.dismiss();
        	}
        });
		
		// The menu layout is set after the dialogs are built; the findViewById calls for the
		// buttons and the ad view below depend on it.
		setContentView(R.layout.mainmenulayout);   
		
		// Registers the emulator as an AdMob test device before the ad request below.
		AdManager.setTestDevices( new String[] {    
				"emulator"
		});            
		
		AdView adView = (AdView)findViewById(R.id.ad);  
		adView.requestFreshAd(); 
		
		
		btnStartGame = (Button) findViewById(R.id.button_startgame);
		btnStartGame.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				
				// Preferences are read on each click, so changes made in Options take effect on
				// the next game; a missing key defaults to true.
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainMenu.this);
				boolean prefsSoundFx = settings.getBoolean("sound_effects", true);
				boolean prefsMusic = settings.getBoolean("music", true);
				boolean prefsVibration = settings.getBoolean("vibration", true);
				
				// The game screen is reached by its action string, with loadGame fixed to false
				// for this button.
				Intent intent = new Intent("org.cyvezo.planetpuzzle.GAME");
				intent.putExtra("loadGame", false);
				intent.putExtra("soundEffects", prefsSoundFx);
				intent.putExtra("music", prefsMusic);
				intent.putExtra("vibration", prefsVibration);
				// Started for a result with REQUEST_CODE_GAMETERMINATED, but onActivityResult
				// ignores whatever comes back.
				startActivityForResult(intent,
						GuiConstants.REQUEST_CODE_GAMETERMINATED);
			}
		});

		btnOptions = (Button) findViewById(R.id.button_options);
		btnOptions.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		Intent intent = new Intent("org.cyvezo.planetpuzzle.OPTIONS");
        		startActivity(intent);
        	}
        });
		
		btnHighscore = (Button) findViewById(R.id.button_highscore);
		btnHighscore.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent("org.cyvezo.planetpuzzle.HIGHSCORES");
				startActivity(intent);
			}
		});
		
		btnInstructions = (Button) findViewById(R.id.button_instructions);
		btnInstructions.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		MainMenu.this.dialogInstructions.show();
        	}
        });
		btnAbout = (Button) findViewById(R.id.button_about);
		btnAbout.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		MainMenu.this.dialogAbout.show();
        	}
        });
	}

	/**
	 * Ignores every request and result code; nothing here reacts to the game ending.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(getClass().getName(), "onConfigurationChanged");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.finish();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
