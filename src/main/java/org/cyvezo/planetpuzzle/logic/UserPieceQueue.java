/*
 * Keeps a fixed-length queue of upcoming user pieces; getFirstTuple hands out the head, then
 * shiftLeft refills the tail with a new random type.
 */
package org.cyvezo.planetpuzzle.logic;

import android.graphics.Color;

import java.io.Serializable;

public class UserPieceQueue implements Serializable{
	private static final long serialVersionUID = 1L;
	public UserPieceTuple[] tupleQueue;
	private UserPieceTuple returnTuple;
	
	public UserPieceQueue(int size) {
		tupleQueue = new UserPieceTuple[size];
		returnTuple = new UserPieceTuple(0, 0);
		setUpQueue();
	}
	private void setUpQueue(){
		for(int i=0; i< tupleQueue.length; i++){
			// Math.round(random*3) gives 0 to 3, with 0 and 3 about half as likely as 1 or 2.
			tupleQueue[i] = new UserPieceTuple(Math.round((float)Math.random()*3), Color.YELLOW);
		}
	}
	public void shiftLeft(){
		for(int i=1; i< tupleQueue.length; i++){
			tupleQueue[i-1].type = tupleQueue[i].type;
			tupleQueue[i-1].color = tupleQueue[i].color;
		}
		tupleQueue[tupleQueue.length-1].type = Math.round((float)Math.random()*3);
		tupleQueue[tupleQueue.length-1].color = Color.YELLOW;
	}
	public UserPieceTuple getFirstTuple(){
		// The same returnTuple object comes back on every call, so callers must copy its fields
		// before the next call overwrites them.
		returnTuple.type = tupleQueue[0].type;
		returnTuple.color = tupleQueue[0].color;
		shiftLeft();
		return returnTuple;
	}
	private int decideColor(){
		int color = 	Color.YELLOW;
		if(Math.random() > 0.5){
			color = Color.GREEN;
		}
		return color;
	}
}
