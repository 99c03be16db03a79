/*
 * Drawing and game-over callbacks, plus setGame to link the Game.
 */
package org.cyvezo.planetpuzzle.logic;

public interface PlanetGfx {

	public void doDraw();
	
	public void increaseLightningFrameNr();
	
	public void doGameOver();

	public void setGame(Game game);
	
	public boolean getCreated();

}
