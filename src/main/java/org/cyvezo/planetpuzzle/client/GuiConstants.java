/*
 * Shared integer codes and file names used across the client screens: request and result codes for
 * activities started for a result, menu item ids, and the names of private files and preferences.
 */
package org.cyvezo.planetpuzzle.client;

public class GuiConstants {

	public static final int REQUEST_CODE_HIGHSCOREENTRY = 1000;
	public static final int REQUEST_CODE_GAMEOVERMENU = 1001;
	public static final int REQUEST_CODE_WORLDCHANGEDIALOG = 1002;
	public static final int REQUEST_CODE_GAMECOMPLETEDDIALOG = 1003;
	public static final int REQUEST_CODE_OPTIONS = 1023;
	
	public static final int RESULT_CODE_MAINMENU = 1004;
	public static final int RESULT_CODE_NEWGAME = 1005;
	public static final int RESULT_CODE_WORLDCHANGEDIALOG = 1006;
	public static final int RESULT_CODE_GAMECOMPLETEDDIALOG = 1010;
	/**
	 * Despite sitting among the result codes, MainMenu passes this one as the request code when
	 * starting the game.
	 */
	public static final int REQUEST_CODE_GAMETERMINATED = 1011;

	public static final int MENU_NEW_GAME = 1007;
	public static final int MENU_SAVE_PROGRESS = 1008;
	public static final int MENU_MAIN_MENU = 1009;
	public static final int MENU_NEXTLEVEL = 1012;
	public static final int MENU_INSTRUCTIONS = 20012;
	public static final int MENU_OPTIONS = 1022;
	
	public static final String SAVEGAME_FILENAME = "savegame";
	public static final String HIGHSCORE_FILENAME = "highscores";
	public static final String PREFS_FILENAME = "preferences";
	
}
