/*
 * Runs a looping demo animation that only world 1 uses. The constructor precomputes frame tables
 * for a thumb, the CPU bits and the user bits, and it builds small Bit grids. Callers advance the
 * demo with incFrameNr and read the tables and grids at the public frameNr. At scripted frames the
 * counter rewrites Bit states. At 400 it wraps to 0 and rebuilds both grids. For any other world
 * the tables and grids stay null.
 */
package org.cyvezo.planetpuzzle.logic;

public class AnimCounter {
	
	/**
	 * Shared x origin for both bit tables. The user table shifts it by 17, to 153.
	 */
	private int marginLeft = 136;
	
	
	/**
	 * Index into every AnimTable for world 1. After the first wrap it stays in 0..399.
	 */
	public int frameNr;
	private int delay = 0;
	
	// instructions variables
	public static final int INSTRUCTIONS_ANIM_DELAY = 3 + 22;
	/**
	 * Length of each table and the loop period. Valid frames are 0..399.
	 */
	public static final int INSTRUCTIONS_WORLD_ONE_FRAMES = 400; 
	
	// instructions world one
	public Bit[][] worldOneCpuBits;
	public Bit[][] worldOneUserBits;
	public AnimTable tableCpuBitsWorldOne;
	public AnimTable tableUserBitsWorldOne;
	public AnimTable tableThumb;
	
	
	private Game game;
	
	public AnimCounter(Game g){
		game = g;
		// Starting at 261 puts the first call at 262. That is inside the tail where the user table
		// is hidden and the CPU position is held. The counter reaches 0 on the 139th call.
		frameNr = 261;
		
		// Only world 1 builds data. incFrameNr also skips every world except 1, so the null fields
		// are never touched there.
		switch(game.world){
		case 1:
			setUpWorldOne();
			break;
		case 2:
			break;
		case 3:
			break;
		case 4:
			break;
		case 5:
			break;
		default:
			delay = 0;
			break;
		}
	}
	
	private void setUpWorldOne() {
		setupTableThumb();
		
		// The grid must exist before setupWorldOneCpuBits runs, because that method only updates
		// cells that already exist. The grid is 3 rows by 4 columns.
		worldOneCpuBits = new Bit[3][4];
		for (int row = 0; row < this.worldOneCpuBits.length;row++){
			for (int col = 0; col < this.worldOneCpuBits[0].length;col++){
				this.worldOneCpuBits[row][col] = new Bit();
			}
		}
		setupWorldOneCpuBits();
		setupWorldOneUserBits();
		
		setupTableCpuBitsWorldOne();
		setupTableUserBitsWorldOne();
	}
	
	private void setupTableUserBitsWorldOne() {
		// marginTop is 303. The bit climbs up from there in 17-pixel steps.
		tableUserBitsWorldOne = new AnimTable(INSTRUCTIONS_WORLD_ONE_FRAMES);
		
		//20 frames
		int marginTop = 380-77;
		
		for (int i = 0;i < 20; i++){
			tableUserBitsWorldOne.setX(i,marginLeft);
			tableUserBitsWorldOne.setY(i,marginTop);
			tableUserBitsWorldOne.setVisible(i, true);
		}
		
		//180 frames
		for (int i = 20;i < 200; i++){
			// Frames 20..199 shift 17 pixels right, to x=153.
			tableUserBitsWorldOne.setX(i,marginLeft+17);
			tableUserBitsWorldOne.setY(i,marginTop);
			tableUserBitsWorldOne.setVisible(i, true);
		}
		
		// Frames 200..259 rise 17 pixels every 10 frames: y = 286, 269, 252, 235, 218, then 201.
		for (int i = 200;i < 210; i++){
			tableUserBitsWorldOne.setX(i,marginLeft+17);
			tableUserBitsWorldOne.setY(i,marginTop-17);
			tableUserBitsWorldOne.setVisible(i, true);
		}
		for (int i = 210;i < 220; i++){
			tableUserBitsWorldOne.setX(i,marginLeft+17);
			tableUserBitsWorldOne.setY(i,marginTop-17-17);
			tableUserBitsWorldOne.setVisible(i, true);
		}
		for (int i = 220;i < 230; i++){
			tableUserBitsWorldOne.setX(i,marginLeft+17);
			tableUserBitsWorldOne.setY(i,marginTop-17-17-17);
			tableUserBitsWorldOne.setVisible(i, true);
		}
		for (int i = 230;i < 240; i++){
			tableUserBitsWorldOne.setX(i,marginLeft+17);
			tableUserBitsWorldOne.setY(i,marginTop-17-17-17-17);
			tableUserBitsWorldOne.setVisible(i, true);
		}
		for (int i = 240;i < 250; i++){
			tableUserBitsWorldOne.setX(i,marginLeft+17);
			tableUserBitsWorldOne.setY(i,marginTop-17-17-17-17-17);
			tableUserBitsWorldOne.setVisible(i, true);
		}
		for (int i = 250;i < 260; i++){
			tableUserBitsWorldOne.setX(i,marginLeft+17);
			tableUserBitsWorldOne.setY(i,marginTop-17-17-17-17-17-17);
			tableUserBitsWorldOne.setVisible(i, true);
		}
		
		// 140 frames ending
		for (int i = 260;i < 400; i++){
			// These frames are only hidden. Their x and y keep the array default of 0.
			tableUserBitsWorldOne.setVisible(i, false);
		}
	}

	private void setupTableCpuBitsWorldOne() {
		// Position steps down 17 pixels every 80 frames: y=133, 150, 167, 184. Visibility is never
		// written, so getVis returns false for every frame of this table.
		tableCpuBitsWorldOne = new AnimTable(INSTRUCTIONS_WORLD_ONE_FRAMES);
		
		int marginTop = 133;
		
		// 16*5 frames
		for (int i = 0;i < 16*5; i++){
			tableCpuBitsWorldOne.setX(i,marginLeft);
			tableCpuBitsWorldOne.setY(i,marginTop);
		}
		
		// 16*5 frames
		for (int i = 16*5;i < 16*5*2; i++){
			tableCpuBitsWorldOne.setX(i,marginLeft);
			tableCpuBitsWorldOne.setY(i,marginTop+17);
		}

		for (int i = 16*5*2;i < 16*5*3; i++){
			tableCpuBitsWorldOne.setX(i,marginLeft);
			tableCpuBitsWorldOne.setY(i,marginTop+17+17);
		}

		for (int i = 16*5*3;i < 16*5*4; i++){
			tableCpuBitsWorldOne.setX(i,marginLeft);
			tableCpuBitsWorldOne.setY(i,marginTop+17+17+17);
		}
		
		// paused
		for (int i = 16*5*4;i < INSTRUCTIONS_WORLD_ONE_FRAMES; i++){
			// Frames 320..399 hold y=184. These are the frames in which incFrameNr runs the clear
			// sequence.
			tableCpuBitsWorldOne.setX(i,marginLeft);
			tableCpuBitsWorldOne.setY(i,marginTop+17+17+17);
		}
	}
	
	private void setupTableThumb() {
		// Frames 240..399 are never written, so they read as (0,0) and hidden.
		tableThumb = new AnimTable(INSTRUCTIONS_WORLD_ONE_FRAMES);
		
		//38 frames
		double tmp = 0;
		// Accelerating slide right, x = 40 + round(i²/7.5). For i=0 this gives 40. For i=37 it
		// gives 40 + round(182.5) = 223.
		for (int i = 0;i < 38; i++){
			tableThumb.setY(i,100);
			tmp = Math.pow(i, 2);
			tmp = tmp/7.5;
			int pixX = (int) Math.round(tmp);
			tableThumb.setX(i,40+pixX);
			tableThumb.setVisible(i, true);
		}
		// 52 frames
		for (int i = 38;i < 90; i++){
			// Hidden pause, parked at (100,100).
			tableThumb.setY(i,100);
			
			tableThumb.setX(i,100);
			tableThumb.setVisible(i, false);
		}
		
		//35 frames
		int cnt = 0;
		// Accelerating drop, y = 100 + round(cnt²/8.5). At frame 124 (cnt=35) this is 100 + 144 =
		// 244.
		for (int i = 90;i < 125; i++){
			cnt++;
			tmp = Math.pow(cnt, 2);
			tmp = tmp/8.5;
			int pixY = (int) Math.round(tmp);
			tableThumb.setY(i,100+pixY);
			
			tableThumb.setX(i,100);
			tableThumb.setVisible(i, true);
		}

		// 53 frames
		for (int i = 125;i < 178; i++){
			tableThumb.setY(i,100);
			tableThumb.setX(i,100);
			tableThumb.setVisible(i, false);
		}
		
		//62 frames
		cnt = 0;
		// Accelerating rise, y = 100 - round(cnt²/8.5). At frame 239 (cnt=62) this is 100 - 452 =
		// -352.
		for (int i = 178;i < 240; i++){
			cnt++;
			tmp = Math.pow(cnt, 2);
			tmp = tmp/8.5;
			int pixY = (int) Math.round(tmp);
			tableThumb.setY(i,100-pixY);
			
			int pixX = 0;
			tableThumb.setX(i,100+pixX);
			tableThumb.setVisible(i, true);
		}
	}
	
	private void setupWorldOneUserBits() {
		// A fresh 2x2 grid is built on every call. The wrap in incFrameNr therefore replaces the
		// Bit objects, and references taken earlier no longer track the live grid.
		worldOneUserBits = new Bit[2][2];
		for (int row = 0; row < this.worldOneUserBits.length;row++){
			for (int col = 0; col < this.worldOneUserBits[0].length;col++){
				this.worldOneUserBits[row][col] = new Bit();
			}
		}
		worldOneUserBits[0][0].state = PlanetConstants.BIT_STATE_USER;
		worldOneUserBits[0][1].state = PlanetConstants.BIT_STATE_USER;
	}

	private void setupWorldOneCpuBits() {
		for (int row = 0; row < this.worldOneCpuBits.length;row++){
			for (int col = 0; col < this.worldOneCpuBits[0].length;col++){
				worldOneCpuBits[0][0].state = PlanetConstants.BIT_STATE_EMPTY;
				
				// Clears the clear-animation flag and frame on each cell. The next loop then
				// starts with no bit animating after the 320..360 sequence.
				this.worldOneCpuBits[row][col].clearAnimating = false;
				this.worldOneCpuBits[row][col].frameNr = 0;
			}
		}
		
		// Ten cells get the CPU state: all of row 0, plus columns 1..3 of rows 1 and 2.
		worldOneCpuBits[0][0].state = PlanetConstants.BIT_STATE_CPU_NORMAL;
		worldOneCpuBits[0][1].state = PlanetConstants.BIT_STATE_CPU_NORMAL;
		worldOneCpuBits[0][2].state = PlanetConstants.BIT_STATE_CPU_NORMAL;
		worldOneCpuBits[0][3].state = PlanetConstants.BIT_STATE_CPU_NORMAL;
		worldOneCpuBits[1][1].state = PlanetConstants.BIT_STATE_CPU_NORMAL;
		worldOneCpuBits[1][2].state = PlanetConstants.BIT_STATE_CPU_NORMAL;
		worldOneCpuBits[1][3].state = PlanetConstants.BIT_STATE_CPU_NORMAL;
		worldOneCpuBits[2][1].state = PlanetConstants.BIT_STATE_CPU_NORMAL;
		worldOneCpuBits[2][2].state = PlanetConstants.BIT_STATE_CPU_NORMAL;
		worldOneCpuBits[2][3].state = PlanetConstants.BIT_STATE_CPU_NORMAL;
	}
	
	public int getDelay(){
		return delay;
	}
	
	/**
	 * Advances one frame. For world 1 it then applies any event scheduled for the new frame.
	 */
	public void incFrameNr(){
		
		frameNr++;
		
		if (game.world == 1){
			
			// Checked first, so frame 400 never reaches the tables. After the reset, frameNr is 0,
			// and none of the later checks match on this call.
			if (frameNr == INSTRUCTIONS_WORLD_ONE_FRAMES){
				frameNr = 0;
				setupWorldOneCpuBits();
				setupWorldOneUserBits();
			}
			
			// The net effect at frame 110 is that cells [0][0] and [1][0] hold the user state and
			// [0][1] is empty. The user pair turns from a row into a column.
			if (frameNr == 110){
				worldOneUserBits[0][0].state = PlanetConstants.BIT_STATE_EMPTY;
				worldOneUserBits[0][1].state = PlanetConstants.BIT_STATE_EMPTY;
				worldOneUserBits[0][0].state = PlanetConstants.BIT_STATE_USER;
				worldOneUserBits[1][0].state = PlanetConstants.BIT_STATE_USER;
			}
			
			/* animation of red bits */
			
			if (frameNr == 16*5*4){
				// CLEAR ANIMATING
				for (int i = 0; i < this.worldOneCpuBits.length;i++){
					for (int j = 0; j < this.worldOneCpuBits[0].length;j++){
						this.worldOneCpuBits[i][j].state = PlanetConstants.BIT_STATE_EMPTY;
						this.worldOneCpuBits[i][j].clearAnimating = true;
						this.worldOneCpuBits[i][j].frameNr = 0;
					}
				}
			}
			
			// This block and its neighbours fire at frames 320, 330, 340, 350 and 360. Each one
			// empties every CPU cell, sets clearAnimating, and sets the Bit frame directly to 0,
			// 1, 2, 3 or 4. The clear animation therefore steps once every 10 counter frames,
			// without using Bit.incClearAnimFrameNr. Nothing changes again until the wrap at 400.
			if (frameNr == 16*5*4+10){
				// CLEAR ANIMATING
				for (int i = 0; i < this.worldOneCpuBits.length;i++){
					for (int j = 0; j < this.worldOneCpuBits[0].length;j++){
						this.worldOneCpuBits[i][j].state = PlanetConstants.BIT_STATE_EMPTY;
						this.worldOneCpuBits[i][j].clearAnimating = true;
						this.worldOneCpuBits[i][j].frameNr = 1;
					}
				}
			}
			
			if (frameNr == 16*5*4+10+10){
				// CLEAR ANIMATING
				for (int i = 0; i < this.worldOneCpuBits.length;i++){
					for (int j = 0; j < this.worldOneCpuBits[0].length;j++){
						this.worldOneCpuBits[i][j].state = PlanetConstants.BIT_STATE_EMPTY;
						this.worldOneCpuBits[i][j].clearAnimating = true;
						this.worldOneCpuBits[i][j].frameNr = 2;
					}
				}
			}
			
			if (frameNr == 16*5*4+10+10+10){
				// CLEAR ANIMATING
				for (int i = 0; i < this.worldOneCpuBits.length;i++){
					for (int j = 0; j < this.worldOneCpuBits[0].length;j++){
						this.worldOneCpuBits[i][j].state = PlanetConstants.BIT_STATE_EMPTY;
						this.worldOneCpuBits[i][j].clearAnimating = true;
						this.worldOneCpuBits[i][j].frameNr = 3;
					}
				}
			}
			
			if (frameNr == 16*5*4+10+10+10+10){
				// CLEAR ANIMATING
				for (int i = 0; i < this.worldOneCpuBits.length;i++){
					for (int j = 0; j < this.worldOneCpuBits[0].length;j++){
						this.worldOneCpuBits[i][j].state = PlanetConstants.BIT_STATE_EMPTY;
						this.worldOneCpuBits[i][j].clearAnimating = true;
						this.worldOneCpuBits[i][j].frameNr = 4;
					}
				}
			}


		}
	}

}
