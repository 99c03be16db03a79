/*
 * Places computer-controlled stone pieces on a Board, filling columns inward from the column just
 * before board.barrier. Each addCpuPiece call rebuilds per-line availability from the board,
 * groups free lines into runs, splits runs wherever the reach of existing CPU stones changes,
 * trims and packs the runs, then picks one at random and writes a piece of random height with
 * uneven row lengths into it. The availables, intervals and intervalsCopy arrays are scratch state
 * shared by these steps and rebuilt on every call. Reverse, bomb and time-delay stones are
 * scheduled at construction as progress thresholds across board.maxQuota and are used up as
 * progress passes them.
 */
package org.cyvezo.planetpuzzle.logic;

import android.graphics.Color;

public class CpuPieceAdder
{
	private Board board;
	public int cpuPieceMaxHeight;
	public int cpuPieceMinHeight;
	private int maxReverse;
	private int maxBombs;
	private int maxTimedelay;
	/**
	 * One flag per board line; true while the line can still take part of a new piece.
	 */
	private boolean[] availables;
	/**
	 * Working list of free line runs; after sortIntervals the enabled entries sit at the front,
	 * which chooseInterval relies on.
	 */
	private Interval[] intervals;
	/**
	 * Scratch target for partitionIntervals, copied back into intervals afterwards.
	 */
	private Interval[] intervalsCopy;
	/**
	 * Row lengths of the piece being placed, indexed from its top row; sized from the
	 * constructor's cpuPieceMaxHeight, so that field should not later grow past this value.
	 */
	private int[] lengths;
	private int[] reverses; // when to place reverse stones
	private boolean[] reversesDone; // what reverse stones have been placed
	private int[] bombs; //when to place bomb stones
	private boolean[] bombsDone; // what bomb stones have been placed
	private int[] timedelays; //when to place timedelay stones
	private boolean[] timedelaysDone; // what timedelay stones have been placed
	
	public CpuPieceAdder(Board board, int cpuPieceMaxHeight, int cpuPieceMinHeight, int maxReverse, int maxBombs, int maxTimedelay)
	{
		this.board = board;
		this.cpuPieceMaxHeight = cpuPieceMaxHeight;
		this.cpuPieceMinHeight = cpuPieceMinHeight;
		this.maxReverse = maxReverse;
		this.maxBombs = maxBombs;
		this.maxTimedelay = maxTimedelay;
		
		availables = new boolean[board.boardHeight];
		intervals = new Interval[board.boardHeight];
		intervalsCopy = new Interval[board.boardHeight];
		lengths = new int[cpuPieceMaxHeight];
		
		fillAvailables();
		fillIntervals();
		
		reverses = new int[maxReverse];
		reversesDone = new boolean[maxReverse];
		bombs = new int[maxBombs];
		bombsDone = new boolean[maxBombs];
		timedelays = new int[maxTimedelay];
		timedelaysDone = new boolean[maxTimedelay];
		
		// The > 0 guards keep the scramble methods from dividing board.maxQuota by zero.
		if (maxReverse > 0) scrambleReverses();
		if (maxBombs > 0) scrambleBombs();
		if (maxTimedelay > 0) scrambleTimedelays();
	}
	
	private void scrambleReverses()
	{
		// Splits maxQuota into maxReverse equal slots by integer division and draws one threshold
		// per slot, so the thresholds rise from slot to slot. Example: maxQuota 100 and 3 reverses
		// give slots of 33 starting at 0, 33 and 66.
		int intervalLength = board.maxQuota /maxReverse;
		for (int i = 0; i < maxReverse; i ++)
		{
			int intervalStart = i * intervalLength;
			int nextStep = intervalStart + intervalLength;
			reverses[i] = PlanetConstants.randomNumber(intervalStart, nextStep);
			reversesDone[i] = false;
		}
	}
	
	private void scrambleBombs()
	{
		int intervalLength = board.maxQuota /maxBombs;
		for (int i = 0; i < maxBombs; i ++)
		{
			int intervalStart = i * intervalLength;
			bombs[i] = PlanetConstants.randomNumber(intervalStart, intervalStart + intervalLength);
			bombsDone[i] = false;
		}
	}
	
	private void scrambleTimedelays()
	{
		int intervalLength = board.maxQuota /maxTimedelay;
		for (int i = 0; i < maxTimedelay; i ++)
		{
			int intervalStart = i * intervalLength;
			timedelays[i] = PlanetConstants.randomNumber(intervalStart, intervalStart + intervalLength);
			timedelaysDone[i] = false;
		}
	}
	
	/**
	 * Creates each Interval once; later calls only reset them.
	 */
	private void fillIntervals()
	{
		for(int i=0; i<intervals.length; i++)
		{
			intervals[i] = new Interval(board.boardHeight);
			intervalsCopy[i] = new Interval(board.boardHeight);
		}
	}
	
	private void resetIntervals()
	{
		for(int i=0; i<intervals.length; i++)
		{
			intervals[i].reset();
			intervalsCopy[i].reset();
		}
	}
	
	private void fillAvailables()
	{
		for (int i=0; i<availables.length; i++)
			availables[i] = true;
	}
	
	/**
	 * The steps run in a fixed order: intervals are reset, availability is read from the board,
	 * and only then are runs built, so every call works from the board's current state.
	 */
	public void addCpuPiece()
	{
		resetIntervals();
		findAvailables();
		findIntervals();
		
		int intervalNum = chooseInterval();
		
		if (intervalNum<0) return; // do nothing if there are no free intervals
		else
		{
			placeNewCpuPiece(intervalNum);
		}
	}
	
	private void printIntervals()
	{
        for(int i=0; i<intervals.length; i++)
        {
        	// Prints each enabled interval's index, start and end to standard output.
        	if (intervals[i].enabled) System.out.println("interval "+i+", start: "+intervals[i].start+" end: "+intervals[i].end);
        }
	}
	
	private boolean areAdjacent(Interval i, Interval j)
	{
		boolean adjacent = false;
		
		// True only when j begins on the line right after i ends, e.g. i ending at 4 and j
		// starting at 5.
		if ((j.start - i.end) == 1) adjacent = true;
		
		return adjacent;
	}
		
	private void locateIntervalEdges()
	{
		disableIntervalsWithHeightOne();
		
		for(int i=0; i<intervals.length; i++)
		{
			if (intervals[i].enabled)
			{
				if (lineEmpty(intervals[i].start))
				{
					if (intervals[i].start>0 && !lineEmpty(intervals[i].start-1))	intervals[i].start++;
					if (intervals[i].end<(board.boardHeight-1) && !lineEmpty(intervals[i].end+1))
					{	if (intervals[i].start<=intervals[i].end-1) intervals[i].end--;}
				}
				// Checks the start line again, which may be the line just moved to by the
				// empty-line step above, so both branches can trim the same interval.
				if (!lineEmpty(intervals[i].start))
				{
					if (intervals[i].start>0 && (findFirstX(intervals[i].start-1) > findFirstX(intervals[i].start)))
						intervals[i].start++;
					
					if (intervals[i].end<(board.boardHeight-1) && (findFirstX(intervals[i].end+1) > findFirstX(intervals[i].end)))
					{
						if (intervals[i].start <= intervals[i].end-1) intervals[i].end--;
					}
				}
			}
		}
		disableIntervalsWithHeightOne();
	}

	/**
	 * The upper bound end-(height-1) leaves room for all height rows below y. Example: interval
	 * 2..6 and height 3 give y from 2 to 4, so the last row y+2 stays within 6.
	 */
	private int findY(int intervalNumber, int height)
	{
		int start = intervals[intervalNumber].start;
		int end = intervals[intervalNumber].end - (height - 1);
		
		return PlanetConstants.randomNumber(start, end);
	}
	
	/**
	 * Caps the height by the interval so the piece fits. Example: min 2, max 4 and an interval of
	 * height 3 give a random height from 2 to 3; if the interval is smaller than the minimum, its
	 * own height is used.
	 */
	private int decideHeight(int intervalNumber)
	{
		int height = 0;
		int maxHeight = Math.min(cpuPieceMaxHeight, intervals[intervalNumber].getHeight());

		if (cpuPieceMinHeight > maxHeight) height = maxHeight;
		if (cpuPieceMinHeight <= maxHeight) height = PlanetConstants.randomNumber(cpuPieceMinHeight, maxHeight);
		
		return height;
	}
	
	private void placeNewCpuPiece(int intervalNumber)
	{
		int height = decideHeight(intervalNumber);
		findLengths(height);
		while(areLengthsEqual(height)) findLengths(height);
		
		int color = Color.YELLOW;
		// Called once per placed piece, because it marks the chosen special as done.
		int state = decideSpecialsState();
		
		int y = findY(intervalNumber, height);

		// Each row always gets the cell at barrier-1, then lengths[i-y] cells further out from
		// barrier-2 downward. Every overwritten falling stone adds one more cell beyond those.
		// Example: length 2 with one falling stone overwritten fills barrier-1, barrier-2,
		// barrier-3 and barrier-4.
		for(int i=y; i<(y+height); i++)
		{
			// a falling stone gets overwritten and is made up for further out
			int fallings = 0;
			if (board.bits[board.barrier-1][i].state == PlanetConstants.BIT_STATE_FALLING) fallings++;
			board.bits[board.barrier-1][i].state = state;
			board.bits[board.barrier-1][i].color = color;
			board.bits[board.barrier-1][i].setAnimating(false);

			for(int j=0; j<lengths[i-y]; j++)
			{
				if (board.bits[board.barrier-j-2][i].state == PlanetConstants.BIT_STATE_FALLING) fallings++;
				board.bits[board.barrier-j-2][i].state = state;
				board.bits[board.barrier-j-2][i].color = color;
				board.bits[board.barrier-j-2][i].setAnimating(false);
			}
			for(int k=lengths[i-y]; k<(lengths[i-y]+fallings); k++)
			{
				board.bits[board.barrier-k-2][i].state = state;
				board.bits[board.barrier-k-2][i].color = color;
				board.bits[board.barrier-k-2][i].setAnimating(false);
			}
		}
	}
	
	/**
	 * Returns GREEN when Math.random() exceeds 0.5 and YELLOW otherwise, so each comes up about
	 * half the time.
	 */
	private int decideColor()
	{
		int color = Color.YELLOW;
		
		if (Math.random()>0.5) color = Color.GREEN;
		
		return color;
	}
	
	// states: plain stone, timedelay, reverse or bomb
	private int decideSpecialsState()
	{
		int specialsState = PlanetConstants.BIT_STATE_CPU_NORMAL;
		// Progress so far, counting up from 0 as board.quota falls from maxQuota.
		int howFar = board.maxQuota - board.quota;

		boolean madeReverse = false;
		boolean madeBomb = false;
		boolean madeTimedelay = false;
		int whichReverse = 0;
		int whichBomb = 0;
		int whichTimedelay = 0;
		
		// Slot i-1 fires on the first piece after progress passes its threshold but not beyond the
		// next one. Example: reverses {10, 40} and howFar 15 mark slot 0; a later howFar of 45
		// falls to the last-slot check below.
		for (int i=1; i<reverses.length; i++)
		{
			if (howFar > reverses[i-1] && howFar <= reverses[i] && !reversesDone[i-1])
			{
				specialsState = PlanetConstants.BIT_STATE_CPU_REVERSE;
				reversesDone[i-1] = true;
				madeReverse = true;
				whichReverse = i-1;
			}
		}
		
		// The last threshold has no following one, so any progress at or past it releases it once.
		if (reverses.length > 0 && howFar >= reverses[reverses.length -1] && !reversesDone[reverses.length -1])
		{
			specialsState = PlanetConstants.BIT_STATE_CPU_REVERSE;
			reversesDone[reverses.length -1] = true;
			madeReverse = true;
			whichReverse = reverses.length -1;
		}
		
		for (int i=1; i<bombs.length; i++)
		{
			if (howFar > bombs[i-1] && howFar <= bombs[i] && !bombsDone[i-1])
			{
				specialsState = PlanetConstants.BIT_STATE_CPU_BOMB;
				bombsDone[i-1] = true;
				madeBomb = true;
				whichBomb = i-1;
			}
		}
		
		if (bombs.length > 0 && howFar >= bombs[bombs.length -1] && !bombsDone[bombs.length -1])
		{
			specialsState = PlanetConstants.BIT_STATE_CPU_BOMB;
			bombsDone[bombs.length -1] = true;
			madeBomb = true;
			whichBomb = bombs.length -1;
		}
		
		for (int i=1; i<timedelays.length; i++)
		{
			if (howFar > timedelays[i-1] && howFar <= timedelays[i] && !timedelaysDone[i-1])
			{
				specialsState = PlanetConstants.BIT_STATE_CPU_TIMEDELAY;
				timedelaysDone[i-1] = true;
				madeTimedelay = true;
				whichTimedelay = i-1;
			}
		}
		
		if (timedelays.length > 0 && howFar >= timedelays[timedelays.length -1] && !timedelaysDone[timedelays.length -1])
		{
			specialsState = PlanetConstants.BIT_STATE_CPU_TIMEDELAY;
			timedelaysDone[timedelays.length -1] = true;
			madeTimedelay = true;
			whichTimedelay = timedelays.length -1;
		}
		
		// The kinds are checked in a fixed order, so on its own the last one found would win; the
		// crash step decides instead when more than one kind fired.
		return figureOutSpecialsCrash(madeReverse, madeBomb, madeTimedelay, whichReverse, whichBomb, whichTimedelay, specialsState);
	}

	// when several specials are due at once, keep one at random and mark the others as not done yet
	private int figureOutSpecialsCrash(boolean madeReverse, boolean madeBomb, boolean madeTimedelay, int whichReverse, int whichBomb, int whichTimedelay, int specialsState)
	{
		// One draw decides every case: a pair of kinds splits it at 0.5, and all three split it at
		// 0.3 and 0.65, giving reverse about 30% and bomb and time delay about 35% each. When only
		// one kind fired, no branch matches and specialsState comes back unchanged.
		double random = Math.random();
	
		if (madeBomb && madeReverse && !madeTimedelay)
		{
			if (random > 0.5)
			{
				// Clearing the done flag lets the dropped special fire again on a later piece.
				reversesDone[whichReverse] = false;
				specialsState = PlanetConstants.BIT_STATE_CPU_BOMB;
			}
			if (random <= 0.5)
			{
				bombsDone[whichBomb] = false;
				specialsState = PlanetConstants.BIT_STATE_CPU_REVERSE;
			}
		}
		
		if (!madeBomb && madeReverse && madeTimedelay)
		{
			if (random > 0.5)
			{
				timedelaysDone[whichTimedelay] = false;
				specialsState = PlanetConstants.BIT_STATE_CPU_REVERSE;
			}
			if (random <= 0.5)
			{
				reversesDone[whichReverse] = false;
				specialsState = PlanetConstants.BIT_STATE_CPU_TIMEDELAY;
			}
		}
		
		if (madeBomb && !madeReverse && madeTimedelay)
		{
			if (random > 0.5)
			{
				timedelaysDone[whichTimedelay] = false;
				specialsState = PlanetConstants.BIT_STATE_CPU_BOMB;
			}
			if (random <= 0.5)
			{
				bombsDone[whichBomb] = false;
				specialsState = PlanetConstants.BIT_STATE_CPU_TIMEDELAY;
			}
		}
		
		if (madeBomb && madeReverse && madeTimedelay)
		{
			if (random < 0.3)
			{
				bombsDone[whichBomb] = false;
				timedelaysDone[whichTimedelay] = false;
				specialsState = PlanetConstants.BIT_STATE_CPU_REVERSE;
			}
			if (random >= 0.3 && random < 0.65)
			{
				timedelaysDone[whichTimedelay] = false;
				reversesDone[whichReverse] = false;
				specialsState = PlanetConstants.BIT_STATE_CPU_BOMB;
			}
			if (random >= 0.65)
			{
				bombsDone[whichBomb] = false;
				reversesDone[whichReverse] = false;
				specialsState = PlanetConstants.BIT_STATE_CPU_TIMEDELAY;
			}
		}
		
		return specialsState;
	}
	
	private boolean areLengthsEqual(int height)
    {
    	boolean equal = true;
    	
    	// Compares each of the first height entries with lengths[0]; entries beyond height belong
    	// to earlier pieces and are ignored.
    	for (int i=1; i<height; i++) if (lengths[0] != lengths[i]) equal = false;
    	
    	return equal;
    }
	
    /**
     * Like areLengthsEqual, but over the whole array given; an empty or one-element array counts
     * as equal.
     */
    private boolean areEqual(int[] lengths) {
        boolean equal = true;
        for(int i=1; i<lengths.length; i++) if (lengths[0] != lengths[i]) equal = false;
        return equal;
    }

    private void findLengths(int height) {
        for(int i=0; i<height; i++){
            // Rounding random*3 yields 0 to 3, with 0 and 3 half as likely as 1 and 2, since only
            // [0, 0.5) rounds to 0 and only [2.5, 3] rounds to 3.
            int len =(int)Math.round(Math.random()*3);
            // Caps each length at barrier-4 so the row's cells stay at or above column 0 when the
            // board is narrow.
            lengths[i] = Math.min(len, (board.barrier - 4));
        }
    }

	private int chooseInterval()
	{
		int numOfIntervals = 0;
		for (int i=0; i<intervals.length; i++)
		{
			if (intervals[i].enabled) numOfIntervals++;
		}
		// Counts enabled intervals and picks an index from 0 to count-1, relying on sortIntervals
		// having packed the enabled ones to the front. Example: 3 enabled gives round(random*2),
		// where 0 and 2 each come up about a quarter of the time and 1 about half.
		return (numOfIntervals == 0) ? -1 : (int)Math.round(Math.random() * (numOfIntervals - 1));
	}
	
	/**
	 * Moves intTwo's range into intOne, enables intOne and disables intTwo.
	 */
	private void swapIntervals(Interval intOne, Interval intTwo)
	{
		int startOne = intOne.start;
		int endOne = intTwo.end;
		int startTwo = intTwo.start;
		int endTwo = intTwo.end;
		intOne.start = startTwo;
		intOne.end = endTwo;
		intTwo.start = startOne;
		intTwo.end = endOne;
		intOne.enabled = true;
		intTwo.enabled = false;
	}
	
	/**
	 * Bubbles enabled intervals in front of disabled ones, repeating passes until none moves,
	 * while keeping the enabled ones in their order. Example: off, on, off, on becomes on, off,
	 * on, off after one pass and on, on, off, off after the next.
	 */
	private void sortIntervals()
	{
		boolean swapped = true;
		
		while(swapped)
		{
			swapped = false;
			for (int i=1; i<intervals.length; i++)
			{
				if (!intervals[i-1].enabled && intervals[i].enabled)
				{
					swapIntervals(intervals[i-1], intervals[i]);
					swapped = true;
				}
			}
		}
	}
	
    private void findIntervals() {
        boolean found = false;
        int intervalCounter = 0;
        int start = 0;
        for (int i=0; i<availables.length; i++)
        {
            if (availables[i] && !found){
                start = i;
                found = true;
            }
            int end;
            // An available last line closes an open run here. The check below cannot close it again
            // because found is now false.
            if (i==availables.length-1 && found && availables[i]){
                end = i;
                intervals[intervalCounter].start = start;
                intervals[intervalCounter].end = end;
                intervals[intervalCounter].enabled = true;
                intervalCounter++; // go to next interval
                found = false; // dont' look for more
            }
            if ( !availables[i] && found)
            {
                end = i - 1; // this number is the last one where there WAS an availables[] entry
                intervals[intervalCounter].start = start;
                intervals[intervalCounter].end = end;
                intervals[intervalCounter].enabled = true;
                intervalCounter++;
                found = false;
            }
        }
        // Runs are split, single-line pieces dropped and the rest packed before edges are trimmed;
        // trimming can disable more intervals, hence the second sort.
        partitionIntervals();
        disableIntervalsWithHeightOne();
        sortIntervals();
        
        locateIntervalEdges();
        sortIntervals();
    }
    
    private void disableIntervalsWithHeightOne()
    {
    	for (int i=0; i<intervals.length; i++)
    	{
    		if (intervals[i].enabled && (intervals[i].getHeight() == 1)) disableInterval(i);
    	}
    }
    
    /**
     * Splits each enabled interval into stretches of lines whose stones reach the same column.
     * Example: interval 3..6 with findFirstX 5, 5, 7, 7 becomes 3..4 and 5..6.
     */
    private void partitionIntervals()
    {
    	int intervalCounter = 0;
    	for (int i=0; i<intervals.length; i++)
    	{
    		if (intervals[i].enabled)
    		{
    			int firstHeight = findFirstX(intervals[i].start);
    			int start = intervals[i].start;
    			int end = intervals[i].start - 1;
    			
    			for (int j=intervals[i].start; j<=intervals[i].end; j++)
    			{
    				int secondHeight = findFirstX(j);

    				if (secondHeight == firstHeight) end++;
    				
    				// A change of reach closes the stretch built so far, and the interval's last
    				// line closes the final one.
    				if (secondHeight != firstHeight || j == intervals[i].end)
    				{
    					intervalsCopy[intervalCounter].enabled = true;
    					intervalsCopy[intervalCounter].start = start;
    					intervalsCopy[intervalCounter].end = end;
    					start = end+1;
    					end = start; // to prevent the end from being lower than the start
    					firstHeight = secondHeight;
    					intervalCounter++;
    				}
    			}
    		}
    	}
    	swapIntervalsWithCopy();
    }
    
    /**
     * Copies fields instead of swapping the objects, so each array keeps its own Interval
     * instances.
     */
    private void swapIntervalsWithCopy()
    {
    	for(int i=0; i<intervalsCopy.length; i++)
    	{
    		intervals[i].enabled = intervalsCopy[i].enabled;
    		intervals[i].start = intervalsCopy[i].start;
    		intervals[i].end = intervalsCopy[i].end;
    	}
    }
   
    private int findFirstX(int line)
    {
    	int firstX = 0;
    	// Scans from barrier-1 down to 3 and returns the first column holding a CPU stone, or
    	// 0 if none does. A larger value means the stone reaches closer to the barrier.
    	for (int x=board.barrier-1; x>2; x--)
    	{
            if ( (board.bits[x][line].state == PlanetConstants.BIT_STATE_CPU_NORMAL) || (board.bits[x][line].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY) || (board.bits[x][line].state == PlanetConstants.BIT_STATE_CPU_REVERSE) || (board.bits[x][line].state == PlanetConstants.BIT_STATE_CPU_BOMB))
            {
            	firstX = x;
            	break;
            }
    	}
    	return (firstX);
    }
    
    private void disableInterval(int index)
    {
		// Clears availables from start up to but not including end, then disables the interval.
		for (int i=intervals[index].start; i<intervals[index].end; i++) availables[i] = false;

		intervals[index].enabled = false;
    }

    /**
     * Pulls in interval edges whose neighbouring line has a CPU stone reaching closestPossible or
     * nearer the barrier, disabling any interval left shorter than two lines. At the board's first
     * or last line the edge line itself is checked instead of its outside neighbour.
     */
    private void disableShortIntervals()
    {
        int closestPossible = board.barrier - PlanetConstants.CPU_PIECE_MAX_WIDTH - 1;

        for (int i=0; i<intervals.length; i++)
        {
        	if (intervals[i].enabled)
        	{
        		if (intervals[i].start == 0 && !lineEmpty(intervals[i].start))
        		{
        			if (findFirstX(intervals[i].start)>=closestPossible)
        			{
        				intervals[i].start++;
        				if (intervals[i].getHeight() < 2) disableInterval(i);
        			}
        		}

        		if (intervals[i].start > 0 && !lineEmpty(intervals[i].start-1))
        		{
            		if (findFirstX(intervals[i].start - 1)>=closestPossible)
            		{
            			intervals[i].start++;
                		if (intervals[i].getHeight() < 2) disableInterval(i);
            		}
        		}

        		if (!lineEmpty(intervals[i].end) && intervals[i].end==(availables.length -1))
        		{
            		if (findFirstX(intervals[i].end)>=closestPossible)
            		{
            			intervals[i].end--;
                		if (intervals[i].getHeight() < 2) disableInterval(i);
            		}
        		}

        		if (!lineEmpty(intervals[i].end) && intervals[i].end<(availables.length -1))
        		{
            		if (findFirstX(intervals[i].end + 1)>=closestPossible)
            		{
            			intervals[i].end--;
                		if (intervals[i].getHeight() < 2) disableInterval(i);
            		}
        		}
        	}
        }
        sortIntervals();
    }
    
    /**
     * Returns the largest findFirstX over lines start..end, or 0 when none holds a CPU stone.
     */
    private int findBiggestXInInterval(int start, int end)
    {
    	int biggest = 0;
    	
    	for (int i=start; i<=end; i++)
    	{
    		int first = findFirstX(i);
	    	if (first>biggest) biggest = first;
    	}
    	
    	return biggest;
    }
    
    /**
     * Returns the last line in start..end whose reach equals the given value, or 0 when none does.
     */
    private int findIndexOfBiggestXInInterval(int start, int end, int biggestXInInterval)
    {
    	int index = 0;
    	
    	for (int i=start; i<=end; i++)
    	{
    		if (biggestXInInterval==findFirstX(i)) index = i;
    	}

    	return index;
    }
    
    private void cleanIntervals()
    {
    	for (int i=0; i<intervals.length; i++)
        {
        	if (intervals[i].enabled)
        	{
        		int start = intervals[i].start;
        		int end = intervals[i].end;
        		
        		int biggestXInInterval = findBiggestXInInterval(start, end);
        		int indexOfbiggestXInInterval = findIndexOfBiggestXInInterval(start, end, biggestXInInterval);
        		
        		for (int j=intervals[i].start; j<=intervals[i].end; j++)
        		{
        			int firstX = findFirstX(j);
		        	if (firstX < biggestXInInterval)
		        	{
		        		availables[j] = false;
		        		
		        		if (indexOfbiggestXInInterval<j) end--;
		        		if (indexOfbiggestXInInterval>j) start++;
		        	}
        		}

        		intervals[i].start = start;
        		intervals[i].end = end;
        		
        		if (intervals[i].getHeight() == 1)
        		{
        			disableInterval(i);
        			sortIntervals();
        		}
        	}
        }
    }
    
    private boolean lineEmpty(int line)
    {
    	boolean empty = true;
        // Scans columns barrier-1 down to 4 and stops at none, so any CPU stone in that span makes
        // the line non-empty.
        for (int i=board.barrier-1; i>3; i--)
        {
            if ((board.bits[i][line].state == PlanetConstants.BIT_STATE_CPU_NORMAL) || (board.bits[i][line].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY) || (board.bits[i][line].state == PlanetConstants.BIT_STATE_CPU_REVERSE) || (board.bits[i][line].state == PlanetConstants.BIT_STATE_CPU_BOMB)) empty = false;
        }
        
        return empty; 
    }
    
    private void findAvailables() {
    	fillAvailables();
        // Loops over board.bits[0].length lines, so the board must not have more lines than
        // boardHeight, the size of availables.
        for (int j=0; j<board.bits[0].length; j++)
        {
        	availables[j] = isAvailable(j);
        }
    }

    private boolean bombInTheWay(int i, int line)
    {
    	boolean bombInTheWay = false;

    	if ((line > 0) && ((board.bits[i][line].state == PlanetConstants.BIT_STATE_BOMB) || (board.bits[i][line-1].state == PlanetConstants.BIT_STATE_BOMB))) bombInTheWay = true;
    	if ((line == 0) && ((board.bits[i][line].state == PlanetConstants.BIT_STATE_BOMB) || (board.bits[i][line + 1].state == PlanetConstants.BIT_STATE_BOMB))) bombInTheWay = true;

    	return bombInTheWay;
    }
    
    private boolean isAvailable(int line)
    {
    	boolean available = true;
        // A line is blocked if any of the five columns from barrier-1 down to barrier-5 holds a
        // CPU stone, or a bomb on this line or its neighbour.
        for (int i=board.barrier-1; i >= board.barrier - PlanetConstants.CPU_PIECE_MAX_WIDTH - 1; i--)
        if ((board.bits[i][line].state==PlanetConstants.BIT_STATE_CPU_NORMAL)
        		|| (board.bits[i][line].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY)
        		|| (board.bits[i][line].state == PlanetConstants.BIT_STATE_CPU_REVERSE)
        		|| (board.bits[i][line].state == PlanetConstants.BIT_STATE_CPU_BOMB)
        		|| this.bombInTheWay(i, line))
            {
        		available = false;
            }
        return available;
    }

	public int getMaxReverse()
	{
		return maxReverse;
	}

	/**
	 * Does not resize reverses or reversesDone; decideSpecialsState uses the arrays' own lengths.
	 */
	public void setMaxReverse(int maxReverse)
	{
		this.maxReverse = maxReverse;
	}

	public int getMaxBombs()
	{
		return maxBombs;
	}

	/**
	 * Like setMaxReverse, leaves bombs and bombsDone at their existing size.
	 */
	public void setMaxBombs(int maxBombs)
	{
		this.maxBombs = maxBombs;
	}

	public int getMaxTimedelay()
	{
		return maxTimedelay;
	}

	/**
	 * Leaves timedelays and timedelaysDone at their existing size.
	 */
	public void setMaxTimedelay(int maxTimedelay)
	{
		this.maxTimedelay = maxTimedelay;
	}

	/**
	 * Returns the array itself, so changes made through it affect which reverses are pending.
	 */
	public int[] getReverses()
	{
		return reverses;
	}

	/**
	 * decideSpecialsState indexes reversesDone by the length of reverses, so a replacement pair
	 * must have matching lengths; the same holds for the bomb and time-delay setters below.
	 */
	public void setReverses(int[] reverses)
	{
		this.reverses = reverses;
	}

	public boolean[] getReversesDone()
	{
		return reversesDone;
	}

	public void setReversesDone(boolean[] reversesDone)
	{
		this.reversesDone = reversesDone;
	}

	public int[] getBombs() {
		return bombs;
	}

	public void setBombs(int[] bombs) {
		this.bombs = bombs;
	}

	public boolean[] getBombsDone()
	{
		return bombsDone;
	}

	public void setBombsDone(boolean[] bombsDone)
	{
		this.bombsDone = bombsDone;
	}

	public int[] getTimedelays()
	{
		return timedelays;
	}

	public void setTimedelays(int[] timedelays)
	{
		this.timedelays = timedelays;
	}

	public boolean[] getTimedelaysDone()
	{
		return timedelaysDone;
	}

	public void setTimedelaysDone(boolean[] timedelaysDone)
	{
		this.timedelaysDone = timedelaysDone;
	}
}
