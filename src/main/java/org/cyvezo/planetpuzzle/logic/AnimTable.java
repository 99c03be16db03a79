/*
 * Stores x, y and visibility per frame in three parallel arrays, sized once by the constructor.
 * Frames that were never set read back as 0 and false. An index outside 0..numFrames-1 throws
 * ArrayIndexOutOfBoundsException.
 */
package org.cyvezo.planetpuzzle.logic;

public class AnimTable {

	private int[] tabX;
	private int[] tabY;
	private boolean[] tabVis;
	
	
	public AnimTable(int numFrames){
		tabX = new int[numFrames];
		tabY = new int[numFrames];
		tabVis = new boolean[numFrames];
	}
	
	public void setX(int frameNr, int pixX){
		tabX[frameNr] = pixX;
	}
	
	public void setY(int frameNr, int pixY){
		tabY[frameNr] = pixY;
	}
	
	public void setVisible(int frameNr, boolean val){
		tabVis[frameNr] = val;
	}
	
	public int getX(int frameNr){
		return tabX[frameNr];
	}
	
	public int getY(int frameNr){
		return tabY[frameNr];
	}
	
	public boolean getVis(int frameNr){
		return tabVis[frameNr];
	}
}
