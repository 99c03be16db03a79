/*
 * Holds one queued piece's type and color as mutable fields that the queue copies in place.
 */
package org.cyvezo.planetpuzzle.logic;

import java.io.Serializable;

public class UserPieceTuple implements Serializable{
	private static final long serialVersionUID = 1L;
	public int type;
	public int color;
    public UserPieceTuple(int type, int color){
    	this.type = type;
    	this.color = color;
    } 
}
