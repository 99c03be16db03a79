package org.cyvezo.planetpuzzle.logic;

import android.util.Log;

import org.cyvezo.planetpuzzle.client.PlanetGLSurfaceView;

/**
 * Game loop thread: each pass measures elapsed time per timer and runs as many catch-up steps as
 * fit, then sleeps SLEEP_DELAY ms. Stops when running is false or the game is over or completed.
 */
public class PlanetTimer extends Thread{
	private static final int LOST_LIFE_DELAY = 3000;
	private static final int SLEEP_DELAY = 5;
	/**
	 * 30/5*100 = 600 passes, so at least 600*5 ms = 3 s of showing the board before the next
	 * level.
	 */
	private static final int SHOW_ANIM_ITERATIONS = Math.round(30/SLEEP_DELAY*100); //run x seconds in this state before bonus board is going to the background
	private Game game;
	private PlanetGLSurfaceView mGfx;
	private long timePrevFalling; //time of falling bits
	private long timePrevCpu; //time of CPU closer
	private long timePrevReverse; //time of CPU closer (reverse)
	private long timeNow;   //temp var
	private int timeDeltaFalling;
	private int timeDeltaCpu;
	private int timeDeltaClearAnim;
	private int timeDeltaInstructionsAnim;
	private int timeDeltaReverse;
	private int timeDeltaCpuDelay;
	private int timeDeltaMoveUpDelay;
	private int timeDeltaShowMinus;
	private int timeDeltaLifeLost;
	private long timePrevClearAnim;
	/**
	 * Capped at 5 when the delay special ends.
	 */
	public int timedelayIterations; //if we reach desired nr of iteration -> go to GAME_STATE_SPECIALS_NONE
	public int reverseIterations; //if we reach desired nr of iteration -> go to GAME_STATE_SPECIALS_NONE
	private int timeDeltaBonusAnim;
	private int timeDeltaBonusCountDown;
	private long timePrevBonusAnim;
	private int timePrevBonusCountDown;
	private long timePrevBonusShowing;
	private long timePrevInstructionsAnim;
	private long timePrevCpuDelay;
	private long timePrevMoveUpDelay;
	private long timePrevShowPenalty;
	private long timePrevLifeLost;
	private int animShowIterator;
	public int moveUserPieceIterations; //if we reach desired nr of iteration -> release
	private boolean lifeLossShown;
	private boolean moveUp;
	int count = 0;
	public boolean running;
	public boolean changed;
	private boolean firstFling;
	public boolean minusShowing;

	public PlanetTimer(Game game,  PlanetGLSurfaceView mGfx){
		this.game = game;
		this.mGfx = mGfx;
		
		timedelayIterations = 0;
		reverseIterations = 0;
		animShowIterator = 0;
		moveUserPieceIterations = 0;
		lifeLossShown = false;
		moveUp = true;
		firstFling = false;
		minusShowing = false;
		
		// Every time stamp starts at the same instant, so no timer fires on the first pass.
		resetTimes();
		changed = false;
		running = true;
	}
	
	public void resetSpecials(){
		reverseIterations = 0;
	}
	public void resetMove(){	
		moveUserPieceIterations = 0;
	}
	/**
	 * times is the number of single-row steps, spread one per 25 ms.
	 */
	public void moveUserPiece(int times, boolean moveUp){ //"fling"
		//only fling while no bonus animation is running
		if(game.bonusAnimState == PlanetConstants.BONUS_ANIM_STATE_NONE){
			moveUserPieceIterations = times;
		 	this.moveUp = moveUp;
			firstFling = true;
			// The first step reads its delta from this stamp, which is near zero, so the first
			// step is forced in run.
			timePrevMoveUpDelay = System.currentTimeMillis();
		}
	}
	private void printBoard(){
		for (int i=0; i<game.board.bits.length; i++){
		    for (int j=0; j<game.board.bits[0].length; j++){
		    	if(game.board.bits[i][j].state == PlanetConstants.BIT_STATE_EMPTY){
		    		System.out.print("-");
		    	}
		    	if(game.board.bits[i][j].state == PlanetConstants.BIT_STATE_CPU_NORMAL){
		    		System.out.print("o");
		    	}
		    	if(game.board.bits[i][j].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY){
		    		System.out.print("ø");
		    	}
		    	if(game.board.bits[i][j].state == PlanetConstants.BIT_STATE_CPU_REVERSE){
		    		System.out.print("!");
		    	}
		    	if(game.board.bits[i][j].state == PlanetConstants.BIT_STATE_CPU_BOMB){
		    		System.out.print("+");
		    	}
		    	if(game.board.bits[i][j].state == PlanetConstants.BIT_STATE_BOMB){
		    		System.out.print("x");
		    	}
		    	if(game.board.bits[i][j].state == PlanetConstants.BIT_STATE_FALLING){
		    		System.out.print("*");
		    	}
		    	if(game.board.bits[i][j].state == PlanetConstants.BIT_STATE_USER){
		    		System.out.print("#");
		    	}
		    	if(game.board.bits[i][j].state == PlanetConstants.BIT_STATE_SHADOW){
		    		System.out.print("¤");
		    	}
		    }
		    System.out.println(i);
		}
		System.out.println("+++++++++++++++++++++++++++++++++");	
	}
	
    @Override
    public void run() {
    	while(!game.gameOver && !game.gameCompleted && running){  //only do this if we aren't in game over or completed state
    		synchronized (this) {
	    		// The pause is handled under this thread's own lock; the game loop below is not.
	    		if(game.paused && running){
	    			while(game.paused && running){
	    				if(game.worldChangeDialog && game.world == 1 && mGfx.getTexturesLoaded()){ //initialize OpenGL stuff first!
	    					timeNow = System.currentTimeMillis();
	    					timeDeltaInstructionsAnim = (int)(timeNow - timePrevInstructionsAnim);
							// Instruction animation advances one frame per 25 ms of elapsed time,
							// e.g. 60 ms gives 2 frames.
							int iterations = timeDeltaInstructionsAnim >= AnimCounter.INSTRUCTIONS_ANIM_DELAY ? Math.round((float)timeDeltaInstructionsAnim/AnimCounter.INSTRUCTIONS_ANIM_DELAY) : 0;
							for(int h=0; h< iterations; h++){
		   						game.animCounter.incFrameNr();
		   						changed = true;
	    					}
							if(iterations >= 1){
								timePrevInstructionsAnim = timeNow;
							}
	    				}
	    				if(changed){
							synchronized (mGfx) {
								mGfx.requestRender();
								changed = false;
							}
	    				}
	    				if(game.worldChangeDialog){
		    				try {
								// Short sleep keeps the instruction animation at its 25 ms frame
								// rate.
								sleep(SLEEP_DELAY);
							} catch (InterruptedException e) {
								 Log.d(getClass().getName(), "Exception: "+e.toString());
							}
	    				}
	    				if(!game.worldChangeDialog){
		    				try {
								// Outside the dialog, the screen is just redrawn every 750 ms
								// while paused.
								sleep(750);
								changed = true;
							} catch (InterruptedException e) {
								 Log.d(getClass().getName(), "Exception: "+e.toString());
							}
	    				}
	    			}			
	    			//reset all counters before we continue...
					resetTimes();
	    		}
    		}
	    		
				timeNow = System.currentTimeMillis();
				timeDeltaFalling = (int)(timeNow - timePrevFalling);
				timeDeltaCpu = (int)(timeNow - timePrevCpu);
				timeDeltaClearAnim = (int)(timeNow - timePrevClearAnim);
				timeDeltaReverse = (int)(timeNow - timePrevReverse);
				timeDeltaCpuDelay = (int)(timeNow - timePrevCpuDelay);
				timeDeltaMoveUpDelay = (int)(timeNow - timePrevMoveUpDelay);
				timeDeltaShowMinus = (int)(timeNow - timePrevShowPenalty);
				timeDeltaLifeLost = (int)(timeNow - timePrevLifeLost);
				if(!game.lifeLost && game.bonusAnimState == PlanetConstants.BONUS_ANIM_STATE_NONE){ //dont do this while we show bonus screen...	
					if((timeDeltaMoveUpDelay >= PlanetConstants.FLING_LONG_DELAY && moveUserPieceIterations > 0) || firstFling){
						int iterations = 0;
						if(!firstFling){
							iterations = Math.round((float)timeDeltaMoveUpDelay/PlanetConstants.FLING_LONG_DELAY);
						}
						if(firstFling){ //the first fling step always moves at least once
							// Round alone could give 0 steps for a fresh fling; Math.max
							// guarantees one.
							iterations = Math.max(Math.round((float)timeDeltaMoveUpDelay/PlanetConstants.FLING_LONG_DELAY), 1);
							firstFling = false;
						}
						// Never moves more steps than remain queued, however long the gap was.
						for (int i = 0; i < Math.min(iterations, moveUserPieceIterations); i++){
							if(!game.lifeLost && moveUp){
								game.board.moveUp();
							}
							if(!game.lifeLost && !moveUp){
								game.board.moveDown();
							}
							moveUserPieceIterations--; 	
						}
						timePrevMoveUpDelay = timeNow;
						changed = true;
					}
					if(!game.lifeLost && timeDeltaReverse >= PlanetConstants.REVERSE_DELAY && game.specialsState == PlanetConstants.GAME_STATE_SPECIALS_REVERSE){
						changed = true;
						if(reverseIterations < PlanetConstants.REVERSE_ITERATIONS){
							// The last of the reverse steps passes true.
							if(reverseIterations == PlanetConstants.REVERSE_ITERATIONS - 1){
								game.board.bringCpuCloserReverse(true);
							}
							if(reverseIterations != PlanetConstants.REVERSE_ITERATIONS - 1){
								game.board.bringCpuCloserReverse(false);
							}
							reverseIterations++;
						}
						// Reverse ends after REVERSE_ITERATIONS steps or as soon as the board is empty.
						if(reverseIterations == PlanetConstants.REVERSE_ITERATIONS || game.board.isEmpty()){
							reverseIterations = 0;
							game.setState(PlanetConstants.GAME_STATE_SPECIALS_NONE); //quits reverse!
						}
						timePrevReverse = timeNow;
						// Restarts the normal approach timer so it cannot fire right after the
						// special ends.
						timePrevCpu = timeNow; //so that it wouldnt start to move immediately because timer is at zero...
						timeDeltaCpu = (int)(timeNow - timePrevCpu);
					}
					if(!game.lifeLost && timeDeltaCpuDelay >= game.board.cpuCloserDelay && game.specialsState == PlanetConstants.GAME_STATE_SPECIALS_TIMEDELAY){
						// Counts whole cpuCloserDelay intervals elapsed, e.g. 2.4 intervals rounds
						// to 2.
						int iterations = Math.round((float)timeDeltaCpuDelay/game.board.cpuCloserDelay); 
						for (int i = 0; i < iterations; i++){
							timedelayIterations++;
						}
						if(timedelayIterations >= PlanetConstants.TIMEDELAY_ITERATIONS){
							game.setState(PlanetConstants.GAME_STATE_SPECIALS_NONE); //quits delay!
							timedelayIterations = PlanetConstants.TIMEDELAY_ITERATIONS;
						}
						timePrevCpu = timeNow; //so that it wouldnt start to move immediately because timer is at zero...
						timeDeltaCpu = (int)(timeNow - timePrevCpu);
						timePrevCpuDelay = timeNow;
						changed = true;
					}
					if(!game.lifeLost && timeDeltaCpu >= game.board.cpuCloserDelay && game.specialsState == PlanetConstants.GAME_STATE_SPECIALS_NONE){
						changed = true;
						game.board.bringCpuCloser(true);
						timePrevCpu = timeNow;
					}
					if(!game.lifeLost && !game.paused && timeDeltaFalling >= PlanetConstants.FALLING_DELAY){
						// One falling step per 50 ms, e.g. 130 ms gives 3 steps (2.6 rounded).
						int iterations = Math.round((float)timeDeltaFalling/PlanetConstants.FALLING_DELAY); 
						for (int i=0; i<iterations; i++){
							if(game.board.bringFallingCloser()){
									changed = true;
							}
						}
						timePrevFalling = timeNow;				
					}		
					// Handled later in this same pass by the BONUS_ANIM_STATE_ANIMATING block below.
					if(game.board.quota <= 0){
						game.bonusAnimState = PlanetConstants.BONUS_ANIM_STATE_ANIMATING;
						changed = true;
					}
				}
				// The penalty display lasts 2000 ms from resetPenalty.
				if(!game.paused && timeDeltaShowMinus >= PlanetConstants.PENALTY_SHOWING_DELAY && minusShowing){
					minusShowing = false;
					game.board.penaltyPoints = 0;
					changed = true;
				}
				if(timeDeltaClearAnim >= PlanetConstants.CLEAR_ANIM_DELAY){
					// Clear animation frames advance once per 150 ms, e.g. 340 ms gives 2 frames.
					int iterations = Math.round((float)timeDeltaClearAnim/PlanetConstants.CLEAR_ANIM_DELAY); 
					for(int h=0; h<iterations; h++){
						for (int i=0; i<game.board.bits.length; i++){
							for (int j=0; j<game.board.bits[0].length; j++){
								if(game.board.bits[i][j].clearAnimating){			
					   					game.board.bits[i][j].incClearAnimFrameNr();	
					   					changed = true;
								}
							}
						}	  	
					}
					timePrevClearAnim = timeNow;
				}
				if(game.bonusAnimState == PlanetConstants.BONUS_ANIM_STATE_ANIMATING){ //quota reached, run the bonus animation
					game.setState(PlanetConstants.GAME_STATE_SPECIALS_NONE); //quits everything!
					moveUserPieceIterations = 0;
					// With no bonus line, the frame animation is skipped and the countdown starts
					// at once.
					if(game.board.bonusLine == 0){
						game.bonusAnimState = PlanetConstants.BONUS_ANIM_STATE_COUNTDOWN;
					}
					if(game.bonusAnimFrame < game.board.bonusLine - 1){
						// Both stamps are cut to int the same way, so the difference stays right
						// while the real gap fits in an int.
						timeDeltaBonusAnim = (int)timeNow - (int)timePrevBonusAnim;
						if(timeDeltaBonusAnim >= PlanetConstants.BONUS_ANIM_DELAY){
							game.bonusAnimFrame++;
							timePrevBonusAnim = (int)timeNow;	
		   					changed = true;
						}
					}
					if(game.bonusAnimFrame == game.board.bonusLine - 1){ 
	    				game.bonusAnimState = PlanetConstants.BONUS_ANIM_STATE_COUNTDOWN; //count down bonus points
	    				timePrevBonusCountDown =  (int)timeNow;  //anim is finishing, stamp time for countdown
	    				// E.g. bonusLine 4 gives 340 points, doubled to 680 when it spans
	    				// boardWidth - 2.
	    				game.bonus = game.board.bonusLine * PlanetConstants.BONUS_LINE_RATE;
						if(game.board.bonusLine == game.board.boardWidth - 2){ //double bonus
							game.bonus *= 2;
							game.bonusTimesTwo = true;
						}
					}
				}				
				if(game.bonusAnimState == PlanetConstants.BONUS_ANIM_STATE_COUNTDOWN){ //special case for counting down bonus points
					timeDeltaBonusCountDown = (int)timeNow - timePrevBonusCountDown;
					if(timeDeltaBonusCountDown >= PlanetConstants.BONUS_COUNTDOWN_DELAY && game.bonus > 0){ //TODO: this is a little too fast, but looks nice like this...
	    				// The bonus is always a multiple of 5, so it reaches exactly 0.
	    				game.bonus -= 5;
	    				game.points += 5;
	    				timePrevBonusCountDown =  (int)timeNow;
					}
					if(game.bonus <= 0){ //anim finishing...
	    				game.bonusAnimState = PlanetConstants.BONUS_ANIM_STATE_SHOWING;
	    				timePrevBonusShowing = timeNow; //stamp time when we are showing board
					}
					changed = true;	 
				}
				if(game.bonusAnimState == PlanetConstants.BONUS_ANIM_STATE_SHOWING){ //show the board for a while before the next level
					animShowIterator++;
					if(animShowIterator >= SHOW_ANIM_ITERATIONS){
						game.bonusAnimState = PlanetConstants.BONUS_ANIM_STATE_NONE;
						game.bonusAnimFrame = 0;
						game.bonusTimesTwo = false;
	    				animShowIterator = 0;
						resetTimes(); //begin nextLevel animation without loss or gain of any time
						game.nextLevel();
    					changed = true;
					}
				}
				// A life is taken halfway through LOST_LIFE_DELAY; lifeLossShown allows one
				// decrement per resetLifeLostTime.
				if(!lifeLossShown && game.lifeLost && timeDeltaLifeLost >= LOST_LIFE_DELAY/2){
					Log.d(getClass().getName(), "life lost!!!");
					game.lives--;
					lifeLossShown = true;
					changed = true;
				}
				// The board is cleared at the full 3000 ms.
				if(game.lifeLost && timeDeltaLifeLost >= LOST_LIFE_DELAY){
					game.lifeLost = false;
					game.board.clearBoard(); //life goes, clear the board
					changed = true;
				}
				if(changed && running){ //not important to lock when changed is false
						// changed is cleared under the same lock as the render request.
						synchronized (mGfx) {
							mGfx.requestRender();
							changed = false;
						}
				}
			try {
				this.sleep(SLEEP_DELAY); //one possible slot for user input would be this (~sleep delay) milli secs, receiving events
			} catch (InterruptedException e) {
				 Log.d(getClass().getName(), "Exception: "+e.toString());
			}
    	} //end while(!game.gameOver && !game.gameCompleted && running)
    	int gameOverMilliSecs = 0;
		while(game.gameOver && !game.gameOverSequenceFinished &  running){ //stops when running is set to false
			// Counts sleeps, not clock time: 20 passes of 100 ms before doGameOver.
			gameOverMilliSecs = gameOverMilliSecs + 100;
			if(gameOverMilliSecs >= 2000){
				mGfx.doGameOver();
				game.gameOverSequenceFinished = true;
				game.setState(PlanetConstants.GAME_STATE_SPECIALS_NONE);
			}
			if(running){
				synchronized (mGfx) {
					mGfx.requestRender();
				}
			}
			try {
				this.sleep(100); //one possible slot for user input would be this milli secs, receiving events
			} catch (InterruptedException e) {
				 Log.d(getClass().getName(), "Exception: "+e.toString());
			}
		}
    }
	public void resetCpuDelay() {
		timeNow = System.currentTimeMillis();
		timePrevCpuDelay = timeNow;
	}
	/**
	 * Starts the 2000 ms window in which the penalty points stay visible.
	 */
	public void resetPenalty(){
		timeNow = System.currentTimeMillis();
		timePrevShowPenalty = timeNow;
		timeDeltaShowMinus = 0;
		minusShowing = true;

	}
	/**
	 * Also clears lifeLossShown so the next loss takes a life again.
	 */
	public void resetLifeLostTime(){
		timeNow = System.currentTimeMillis();
		timePrevLifeLost = timeNow;
		timeDeltaLifeLost = (int)(timeNow - timePrevLifeLost);
		lifeLossShown = false;
	}
	public void resetTimes(){
		timeNow = System.currentTimeMillis();
		timePrevFalling = timeNow;
		timePrevCpu = timeNow;
		timePrevClearAnim = timeNow;
		timePrevReverse = timeNow;
		timePrevBonusAnim = timeNow;
		// Kept as a truncated int to match how run subtracts it.
		timePrevBonusCountDown =  (int)timeNow;
		timePrevBonusShowing = timeNow;
		timePrevInstructionsAnim = timeNow;
		timePrevCpuDelay = timeNow;
		timePrevMoveUpDelay = timeNow;	
		timePrevShowPenalty = timeNow;
		timePrevLifeLost = timeNow;
	}
}
