/*
 * Holds one grid cell's state plus the bookkeeping for its clear animation. setAnimating starts
 * the animation and copies state into animState. incClearAnimFrameNr steps it, and the fifth step
 * ends it.
 */
package org.cyvezo.planetpuzzle.logic;

import java.io.Serializable;

public class Bit implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public int state;
	public int animState;
	public int frameNr;
	public boolean clearAnimating;
	public int achievedPoints;
	public int color;
	
	public Bit(){
		state = PlanetConstants.BIT_STATE_EMPTY;
		animState = state;
		frameNr = 0;
		clearAnimating = false;
		achievedPoints = 0;
		color = 0;
	}
	
	public void setAnimating(boolean val){
		// Re-enabling while already clearing keeps the animState captured earlier. Turning it off
		// resets animState to BIT_STATE_EMPTY.
		if ((val == true) && (clearAnimating == false)){
			animState = state;
		}
		if (val == false){
			animState = PlanetConstants.BIT_STATE_EMPTY;
		}
		frameNr = 0;
		clearAnimating = val;
	}
	
	/**
	 * After setAnimating(true), the first four calls move frameNr through 1..4. The fifth call
	 * wraps it to 0, clears the flag, zeroes the points and empties animState.
	 */
	public void incClearAnimFrameNr(){
		frameNr++;
		
		if (frameNr == 5){
			frameNr = 0;
			clearAnimating = false;
			achievedPoints = 0;
			animState = PlanetConstants.BIT_STATE_EMPTY;
		}
	}
	
	/**
	 * Returns a new 4-char buffer filled from achievedPoints by PlanetConstants.getChars.
	 */
	public char[] getAchievedPoints(){
		char[] tmp = new char[4];
		
		PlanetConstants.getChars(achievedPoints, 4, tmp);
		
		return tmp;
	}
	
	public void resetFrame(){
		frameNr = 0;
	}
	
	public int getFrameNr(){
		return frameNr;
	}
	
}
