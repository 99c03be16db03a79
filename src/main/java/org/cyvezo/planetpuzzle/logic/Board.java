/*
 * Holds the puzzle grid and the rules that change it: a user piece in the first two columns, shots
 * that turn it into falling bits flying outward, CPU bits that advance toward or retreat from the
 * user, two-cell bombs, and clearing of completed CPU rectangles. Outside callers drive it through
 * shoot, shootBomb, moveTo, moveUp, moveDown, rotateUserPiece, bringFallingCloser, bringCpuCloser
 * and bringCpuCloserReverse, and many of these finish by redrawing shadow cells with
 * setShadowPiece. The barrier field is shared by many scans: cells at or beyond it are out of
 * play, it shrinks when falling bits are wasted and grows when a landing shot clears a piece.
 * Points, lives, pause and game-over flags live on the shared Game object, which these methods
 * read and update.
 */
package org.cyvezo.planetpuzzle.logic;

public class Board
{
    /**
     * Grid indexed [column][row]. The column index runs away from the user: columns 0 and 1 hold
     * the user piece, CPU bits sit from column 2 up to barrier - 1, and falling bits and bombs
     * travel toward higher columns. The row index runs from 0 to boardHeight - 1. Cells are
     * created once in createBoard, and this class afterwards changes their fields rather than
     * replacing them.
     */
    public Bit[][] bits;

    /**
     * A 2 by 2 snapshot of the user piece's shape, indexed [column][k-th occupied row].
     * copyUserPiece rebuilds it after each placement and rotation, and rotateUserPiece reads it.
     * Only the state of its cells is written; colors come from the board.
     */
    public Bit[][] userPieceCopy;
    /**
     * One of the USER_PIECE_TYPE constants, set when a piece is placed. rotateUserPiece acts only
     * for types B and C; the other types keep their shape.
     */
    public int userPieceType;

    /**
     * Counts down by the number of CPU bits cleared on the scoring path in convertOne; once it is
     * zero or below, bonusLine is recomputed. Example: quota 10 and a cleared 2 by 3 piece leave
     * 4.
     */
    public int quota;
    public int cpuCloserDelay;

    /**
     * Probability compared with Math.random() in addCpuPiece; a value of 1 or more adds a piece on
     * every call.
     */
    private double chanceOfNewCpuPiece;

    /**
     * Shared game object: this class reads its gameOver, lifeLost, paused, soundEffects, vibration
     * and bombs fields, adds to and subtracts from points, and calls decreaseLives and setState on
     * it.
     */
    public Game game;

    // Board dimensions
    public int boardWidth;
    public int boardHeight;

    // Number of empty lines in front of the CPU pieces
    public int bonusLine;
    /**
     * Total deducted by the latest bringFallingCloser tick that missed at least one bit; ticks
     * with no miss leave it unchanged.
     */
    public int penaltyPoints;
    /**
     * Set to the starting quota; this class never changes it afterwards, while quota itself counts
     * down.
     */
    public int maxQuota;

    // Locations
    public UserPieceQueue userPieceQueue;
    /**
     * Smallest row index covered by the user piece; shapes B to D also cover the row userPieceYPos
     * + 1. moveUp and moveDown change it by one, and placing a B, C or D piece on the last row
     * lifts it by one so the second row stays on the board.
     */
    public int userPieceYPos;

    // CPU piece adder
    public CpuPieceAdder cpuPieceadder;

    // barrier
    public int barrier;

    /**
     * Order matters here: createBoard must fill bits before addUserPiece writes into it, and the
     * queue must exist before addUserPiece reads its head. The reverse, bomb and time-delay maxima
     * and the height bounds are only passed on to CpuPieceAdder.
     */
    public Board( Game game, int quota, int cpuCloserDelay, double chanceOfNewCpuPiece,
                  int maxReverse, int maxBombs,
                  int maxTimedelay, int cpuPieceMaxHeight, int cpuPieceMinHeight,
                  int boardWidth, int boardHeight )
    {
        this.quota = quota;
        this.cpuCloserDelay = cpuCloserDelay;
        this.chanceOfNewCpuPiece = chanceOfNewCpuPiece;
        this.game = game;

        // Board
        this.boardWidth = boardWidth;
        this.boardHeight = boardHeight;

        this.bonusLine = 0;
        this.penaltyPoints = 0;
        this.maxQuota = quota;

        createBoard();

        // User pieces
        userPieceQueue = new UserPieceQueue( 4 );
        // Puts the piece near the middle: a height of 10 gives row 4, so a two-row shape covers
        // rows 4 and 5.
        userPieceYPos = boardHeight / 2 - 1;
        addUserPiece( userPieceYPos );

        // CPU piece adder
        cpuPieceadder = new CpuPieceAdder( this, cpuPieceMaxHeight, cpuPieceMinHeight, maxReverse,
                                           maxBombs, maxTimedelay );

        // barrier is the first column out of play; flight, shadow and missed-bit scans stop at
        // barrier - 1. It starts at full width, shrinks by one for each missed falling bit while
        // the game is running and for each wrongly colored landing, and grows by one, up to
        // boardWidth, for each piece cleared on the scoring path. clearBoard restores this
        // starting value.
        barrier = boardWidth;
    }

    /**
     * Allocates both grids and fills every cell with a new Bit, so no later access meets a null
     * cell. The copy is 2 by 2 because every shape placed by addUserPiece fits in two columns and
     * two rows.
     */
    private void createBoard()
    {
        bits = new Bit[ boardWidth ][ boardHeight ];
        userPieceCopy = new Bit[ 2 ][ 2 ];

        for ( int i = 0; i < bits.length; i++ )
        {
            for ( int j = 0; j < bits[ 0 ].length; j++ )
            {
                bits[ i ][ j ] = new Bit();
            }
        }

        for ( int i = 0; i < userPieceCopy.length; i++ )
        {
            for ( int j = 0; j < userPieceCopy[ 0 ].length; j++ )
            {
                userPieceCopy[ i ][ j ] = new Bit();
            }
        }
    }

    // Boolean: if shadow piece can be added to the location
    private boolean canShadow( int i, int j )
    {
        // Looks at columns i + 1 and i + 2 of row j and refuses a shadow when either holds a CPU
        // bit. setShadowPiece puts the shadow at h - 1, and with a CPU bit at i + 2 that would be
        // column i + 1, which for user column 0 is user column 1. Requires i + 2 to be a valid
        // column.
        boolean canShadow = true;

        for ( int k = i + 1; k <= i + 2; k++ )
        {
            if ( bits[ k ][ j ].state == PlanetConstants.BIT_STATE_CPU_NORMAL
                    || bits[ k ][ j ].state == PlanetConstants.BIT_STATE_CPU_BOMB
                    || bits[ k ][ j ].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY
                    || bits[ k ][ j ].state == PlanetConstants.BIT_STATE_CPU_REVERSE )
            {
                canShadow = false;
                break;
            }
        }

        return canShadow;
    }

    private boolean canShoot()
    {
        // Shooting is refused while any falling bit or bomb is in the five columns in
        // front of a user cell, so a new shot cannot run into one still in flight. With a user
        // cell in column 1, the scan reaches column 6, so the board needs at least 7 columns.
        boolean canShoot = true;

        // Check if a falling user streak will not pass through
        // other falling bits
        for ( int i = 1; i >= 0; i-- )
        {
            for ( int j = 0; j < bits[ 0 ].length; j++ )
            {
                if ( bits[ i ][ j ].state == PlanetConstants.BIT_STATE_USER )
                {
                    // For user column 0 the scan covers columns 1 to 5, for column 1 columns 2 to
                    // 6, and every row of those columns, not just the user cell's row. The break
                    // leaves only the row loop, but nothing later sets the flag back to true, so
                    // the result is the same.
                    for ( int k = i + 1; k <= i + 5; k++ )
                    {
                        for ( int l = 0; l < bits[ 0 ].length; l++ )
                        {
                            if ( bits[ k ][ l ].state == PlanetConstants.BIT_STATE_FALLING
                                    || bits[ k ][ l ].state == PlanetConstants.BIT_STATE_BOMB )
                            {
                                canShoot = false;

                                break;
                            }
                        }
                    }
                }
            }
        }

        return canShoot;
    }

    // True, if no CPU pieces in game zone (barrier)
    public boolean isEmpty()
    {
        // Only columns 2 to barrier - 1 are scanned, so CPU bits in the user columns or at or
        // beyond barrier do not count; boardIsEmpty is the whole-board variant. checkFull calls
        // isEmpty on game.board to reset the special state once nothing is left.
        boolean empty = true;

        for ( int i = 2; i < barrier; i++ )
        {
            for ( int j = 0; j < bits[ 0 ].length; j++ )
            {
                if ( bits[ i ][ j ].state == PlanetConstants.BIT_STATE_CPU_BOMB
                        || bits[ i ][ j ].state == PlanetConstants.BIT_STATE_CPU_NORMAL
                        || bits[ i ][ j ].state == PlanetConstants.BIT_STATE_CPU_REVERSE
                        || bits[ i ][ j ].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY )
                {
                    empty = false;
                }
            }
        }

        return empty;
    }

    // Shoot user piece, click event
    public void shoot()
    {
        if ( !game.gameOver && !game.lifeLost && !game.paused )
        {
            // Runs first, calling decreaseLives when a user cell's landing column already holds a
            // CPU bit. The gameOver and lifeLost tests below are repeated after it, so any change
            // it makes to them is seen before cells move.
            checkGameOverShoot();

            boolean canShoot = canShoot();

            // Move user falling bits
            if ( canShoot && !game.gameOver && !game.lifeLost )
            {
                // Column 0 maps to column 2 and column 1 to column 3, so targets never overlap the
                // source columns and the loop order does not matter. Whatever the target held,
                // such as a shadow, is overwritten.
                for ( int i = 0; i < 2; i++ )
                {
                    for ( int j = 0; j < bits[ 0 ].length; j++ )
                    {
                        if ( bits[ i ][ j ].state == PlanetConstants.BIT_STATE_USER )
                        {
                            // User cells jump two columns and become falling bits in columns
                            // 2 and 3, keeping their color.
                            bits[ i + 2 ][ j ].state = PlanetConstants.BIT_STATE_FALLING;
                            bits[ i + 2 ][ j ].color = bits[ i ][ j ].color;
                            // Only the state is reset; the old color stays on the emptied cell.
                            bits[ i ][ j ].state = PlanetConstants.BIT_STATE_EMPTY;
                        }
                    }
                }

                // Settles bits that start right against a CPU bit, for example a falling bit
                // placed in column 3 in front of a CPU bit in column 4, without waiting for the
                // next flight tick.
                convertFallingCpu();
            }

            // Add new user piece
            if ( canShoot && !game.gameOver && !game.lifeLost )
            {
                // The next piece from the queue appears at the same row, so the aim carries over;
                // addUserPiece may still lift it one row at the bottom edge.
                addUserPiece( userPieceYPos );

                if ( game.soundEffects )
                {
                    game.planetAudio.playShoot();
                }
            }
        }

        // Set on every call, including when the shot was refused or input was ignored.
        game.planetTimer.changed = true;
    }

    /**
     * Needs canShoot, an unpaused game that is not over, and at least one bomb in stock. Unlike
     * shoot, it leaves the user piece where it is and does not add a new one.
     */
    public void shootBomb()
    {
        // Shoot a bomb at user piece location
        if ( canShoot() && !game.gameOver && !game.paused
                && game.bombs > 0 )
        {
            // The bomb covers the user row and the row below. A CPU bit already in column 2 is
            // bombed at once. Otherwise, if both cells in column 2 are empty or shadow, a two-cell
            // bomb is placed there to travel outward. Anything else, such as a falling bit,
            // drops the shot.
            if ( userPieceYPos < bits[ 0 ].length - 1 )
            {
                // Tested in order: the user row first, then the row below; only the first CPU bit
                // found is bombed.
                if ( bits[ 2 ][ userPieceYPos ].state == PlanetConstants.BIT_STATE_CPU_NORMAL
                        || bits[ 2 ][ userPieceYPos ].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY
                        || bits[ 2 ][ userPieceYPos ].state == PlanetConstants.BIT_STATE_CPU_REVERSE
                        || bits[ 2 ][ userPieceYPos ].state == PlanetConstants.BIT_STATE_CPU_BOMB )
                {
                    // Bomb adjacent CPU bits
                    bombCpuBits( 2, userPieceYPos );
                }
                else if ( bits[ 2 ][ userPieceYPos + 1 ].state == PlanetConstants.BIT_STATE_CPU_NORMAL
                        || bits[ 2 ][ userPieceYPos + 1 ].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY
                        || bits[ 2 ][ userPieceYPos + 1 ].state == PlanetConstants.BIT_STATE_CPU_REVERSE
                        || bits[ 2 ][ userPieceYPos + 1 ].state == PlanetConstants.BIT_STATE_CPU_BOMB )
                {
                    bombCpuBits( 2, userPieceYPos + 1 );
                }
                else if ( ( bits[ 2 ][ userPieceYPos ].state == PlanetConstants.BIT_STATE_EMPTY
                        || bits[ 2 ][ userPieceYPos ].state == PlanetConstants.BIT_STATE_SHADOW )
                        && ( bits[ 2 ][ userPieceYPos + 1 ].state == PlanetConstants.BIT_STATE_EMPTY
                        || bits[ 2 ][ userPieceYPos + 1 ].state == PlanetConstants.BIT_STATE_SHADOW ) )
                {
                    bits[ 2 ][ userPieceYPos ].state = PlanetConstants.BIT_STATE_BOMB;
                    bits[ 2 ][ userPieceYPos + 1 ].state = PlanetConstants.BIT_STATE_BOMB;

                    // explodeBombs fires at once only if column 3 holds a CPU bit in one of the
                    // two rows; otherwise the pair stays in column 2 and moveBombsCloser carries
                    // it outward on later ticks.
                    explodeBombs();
                }
            }

            // On the last row there is no row below, so the pair uses the row above instead.
            // Example: with boardHeight 10 and userPieceYPos 9, rows 9 and 8 are used. The two
            // blocks exclude each other because userPieceYPos does not change between them.
            if ( userPieceYPos == bits[ 0 ].length - 1 )
            {
                if ( bits[ 2 ][ userPieceYPos ].state == PlanetConstants.BIT_STATE_CPU_NORMAL
                        || bits[ 2 ][ userPieceYPos ].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY
                        || bits[ 2 ][ userPieceYPos ].state == PlanetConstants.BIT_STATE_CPU_REVERSE
                        || bits[ 2 ][ userPieceYPos ].state == PlanetConstants.BIT_STATE_CPU_BOMB )
                {
                    // Bomb adjacent CPU bits
                    bombCpuBits( 2, userPieceYPos );
                }
                else if ( bits[ 2 ][ userPieceYPos - 1 ].state == PlanetConstants.BIT_STATE_CPU_NORMAL
                        || bits[ 2 ][ userPieceYPos - 1 ].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY
                        || bits[ 2 ][ userPieceYPos - 1 ].state == PlanetConstants.BIT_STATE_CPU_REVERSE
                        || bits[ 2 ][ userPieceYPos - 1 ].state == PlanetConstants.BIT_STATE_CPU_BOMB )
                {
                    bombCpuBits( 2, userPieceYPos - 1 );
                }
                else if ( ( bits[ 2 ][ userPieceYPos ].state == PlanetConstants.BIT_STATE_EMPTY
                        || bits[ 2 ][ userPieceYPos ].state == PlanetConstants.BIT_STATE_SHADOW )
                        && ( bits[ 2 ][ userPieceYPos - 1 ].state == PlanetConstants.BIT_STATE_EMPTY
                        || bits[ 2 ][ userPieceYPos - 1 ].state == PlanetConstants.BIT_STATE_SHADOW ) )
                {
                    bits[ 2 ][ userPieceYPos ].state = PlanetConstants.BIT_STATE_BOMB;
                    bits[ 2 ][ userPieceYPos - 1 ].state = PlanetConstants.BIT_STATE_BOMB;

                    explodeBombs();
                }
            }
        }
    }

    /**
     * Empties both user columns in every row, which also removes any shadow there; colors are left
     * as they were.
     */
    private void clearUserPiece()
    {
        // Clear old user piece
        for ( int i = 0; i < 2; i++ )
        {
            for ( int j = 0; j < bits[ 0 ].length; j++ )
            {
                bits[ i ][ j ].state = PlanetConstants.BIT_STATE_EMPTY;
            }
        }
    }

    /**
     * Takes the next piece from the queue and draws it at row pos: A is one cell at (0, pos), B a
     * vertical pair in column 0, C an L of three cells with its corner at (0, pos), D a 2 by 2
     * square. Shapes B to D need row pos + 1, so a pos on the last row is moved up one. Example:
     * boardHeight 10 and pos 9 give cells in rows 8 and 9.
     */
    private void addUserPiece( int pos )
    {
        clearUserPiece();

        // Add user pieces
        int color = userPieceQueue.tupleQueue[ 0 ].color;
        userPieceYPos = pos;
        userPieceType = userPieceQueue.tupleQueue[ 0 ].type;
        userPieceQueue.shiftLeft();

        if ( userPieceType == PlanetConstants.USER_PIECE_TYPE_A )
        {
            bits[ 0 ][ userPieceYPos ].state = PlanetConstants.BIT_STATE_USER;
            bits[ 0 ][ userPieceYPos ].color = color;
        }

        if ( userPieceType == PlanetConstants.USER_PIECE_TYPE_B )
        {
            if ( userPieceYPos == bits[ 0 ].length - 1 )
            {
                userPieceYPos--;
            }

            bits[ 0 ][ userPieceYPos ].state = PlanetConstants.BIT_STATE_USER;
            bits[ 0 ][ userPieceYPos ].color = color;

            bits[ 0 ][ userPieceYPos + 1 ].state = PlanetConstants.BIT_STATE_USER;
            bits[ 0 ][ userPieceYPos + 1 ].color = color;
        }

        if ( userPieceType == PlanetConstants.USER_PIECE_TYPE_C )
        {
            if ( userPieceYPos == bits[ 0 ].length - 1 )
            {
                userPieceYPos--;
            }

            bits[ 0 ][ userPieceYPos ].state = PlanetConstants.BIT_STATE_USER;
            bits[ 0 ][ userPieceYPos + 1 ].state = PlanetConstants.BIT_STATE_USER;
            bits[ 1 ][ userPieceYPos ].state = PlanetConstants.BIT_STATE_USER;

            bits[ 0 ][ userPieceYPos ].color = color;
            bits[ 0 ][ userPieceYPos + 1 ].color = color;
            bits[ 1 ][ userPieceYPos ].color = color;
        }

        if ( userPieceType == PlanetConstants.USER_PIECE_TYPE_D )
        {
            if ( userPieceYPos == bits[ 0 ].length - 1 )
            {
                userPieceYPos--;
            }

            bits[ 0 ][ userPieceYPos ].state = PlanetConstants.BIT_STATE_USER;
            bits[ 0 ][ userPieceYPos + 1 ].state = PlanetConstants.BIT_STATE_USER;
            bits[ 1 ][ userPieceYPos ].state = PlanetConstants.BIT_STATE_USER;
            bits[ 1 ][ userPieceYPos + 1 ].state = PlanetConstants.BIT_STATE_USER;

            bits[ 0 ][ userPieceYPos ].color = color;
            bits[ 0 ][ userPieceYPos + 1 ].color = color;
            bits[ 1 ][ userPieceYPos ].color = color;
            bits[ 1 ][ userPieceYPos + 1 ].color = color;
        }

        // The snapshot is taken after drawing so the first rotation sees this shape, and shadows
        // are redrawn for the new cells.
        copyUserPiece();
        setShadowPiece();
    }

    // Add a user piece of the given type and color
    public void addUserPiece( int pos, int type, int color )
    {
        // Same drawing rules as the queue-driven overload, but with the type and color given by
        // the caller; the queue is still shifted, so its head is dropped unused.
        clearUserPiece();

        // Add user pieces
        userPieceYPos = pos;
        userPieceType = type;

        userPieceQueue.shiftLeft();

        if ( userPieceType == PlanetConstants.USER_PIECE_TYPE_A )
        {
            bits[ 0 ][ userPieceYPos ].state = PlanetConstants.BIT_STATE_USER;
            bits[ 0 ][ userPieceYPos ].color = color;
        }

        if ( userPieceType == PlanetConstants.USER_PIECE_TYPE_B )
        {
            if ( userPieceYPos == bits[ 0 ].length - 1 )
            {
                userPieceYPos--;
            }

            bits[ 0 ][ userPieceYPos ].state = PlanetConstants.BIT_STATE_USER;
            bits[ 0 ][ userPieceYPos ].color = color;

            bits[ 0 ][ userPieceYPos + 1 ].state = PlanetConstants.BIT_STATE_USER;
            bits[ 0 ][ userPieceYPos + 1 ].color = color;
        }

        if ( userPieceType == PlanetConstants.USER_PIECE_TYPE_C )
        {
            if ( userPieceYPos == bits[ 0 ].length - 1 )
            {
                userPieceYPos--;
            }

            bits[ 0 ][ userPieceYPos ].state = PlanetConstants.BIT_STATE_USER;
            bits[ 0 ][ userPieceYPos + 1 ].state = PlanetConstants.BIT_STATE_USER;
            bits[ 1 ][ userPieceYPos ].state = PlanetConstants.BIT_STATE_USER;

            bits[ 0 ][ userPieceYPos ].color = color;
            bits[ 0 ][ userPieceYPos + 1 ].color = color;
            bits[ 1 ][ userPieceYPos ].color = color;
        }

        if ( userPieceType == PlanetConstants.USER_PIECE_TYPE_D )
        {
            if ( userPieceYPos == bits[ 0 ].length - 1 )
            {
                userPieceYPos--;
            }

            bits[ 0 ][ userPieceYPos ].state = PlanetConstants.BIT_STATE_USER;
            bits[ 0 ][ userPieceYPos + 1 ].state = PlanetConstants.BIT_STATE_USER;
            bits[ 1 ][ userPieceYPos ].state = PlanetConstants.BIT_STATE_USER;
            bits[ 1 ][ userPieceYPos + 1 ].state = PlanetConstants.BIT_STATE_USER;

            bits[ 0 ][ userPieceYPos ].color = color;
            bits[ 0 ][ userPieceYPos + 1 ].color = color;
            bits[ 1 ][ userPieceYPos ].color = color;
            bits[ 1 ][ userPieceYPos + 1 ].color = color;
        }

        copyUserPiece();
        setShadowPiece();
    }

    // Move CPU pieces closer to user, optionally adding a new CPU piece
    public void bringCpuCloser( boolean addCpuPiece )
    {
        // Lose a life if CPU pieces reached the user zone
        checkGameOverPlusOne();

        // Move CPU pieces closer to user
        if ( !game.gameOver && !game.lifeLost )
        {
            // Ascending order moves each CPU bit exactly once, because its target i-1 was already
            // visited. Starting at 3 keeps CPU bits out of columns 0 and 1. A bit with a falling
            // bit in front does not move; convertFallingCpu then settles the contact.
            for ( int i = 3; i < bits.length; i++ )
            {
                for ( int j = 0; j < bits[ 0 ].length; j++ )
                {
                    int color = bits[ i ][ j ].color;

                    // Each of the four CPU kinds moves the same way and keeps its kind and color.
                    // The target cell is overwritten whatever it held other than a falling bit,
                    // for example a shadow or a bomb.
                    if ( bits[ i ][ j ].state == PlanetConstants.BIT_STATE_CPU_NORMAL
                            && bits[ i - 1 ][ j ].state != PlanetConstants.BIT_STATE_FALLING )
                    {
                        bits[ i - 1 ][ j ].state = PlanetConstants.BIT_STATE_CPU_NORMAL;
                        bits[ i - 1 ][ j ].color = color;
                        bits[ i ][ j ].state = PlanetConstants.BIT_STATE_EMPTY;
                        bits[ i ][ j ].color = 0;
                    }

                    if ( bits[ i ][ j ].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY
                            && bits[ i - 1 ][ j ].state != PlanetConstants.BIT_STATE_FALLING )
                    {
                        bits[ i - 1 ][ j ].state = PlanetConstants.BIT_STATE_CPU_TIMEDELAY;
                        bits[ i - 1 ][ j ].color = color;
                        bits[ i ][ j ].state = PlanetConstants.BIT_STATE_EMPTY;
                        bits[ i ][ j ].color = 0;
                    }

                    if ( bits[ i ][ j ].state == PlanetConstants.BIT_STATE_CPU_REVERSE
                            && bits[ i - 1 ][ j ].state != PlanetConstants.BIT_STATE_FALLING )
                    {
                        bits[ i - 1 ][ j ].state = PlanetConstants.BIT_STATE_CPU_REVERSE;
                        bits[ i - 1 ][ j ].color = color;
                        bits[ i ][ j ].state = PlanetConstants.BIT_STATE_EMPTY;
                        bits[ i ][ j ].color = 0;
                    }

                    if ( bits[ i ][ j ].state == PlanetConstants.BIT_STATE_CPU_BOMB
                            && bits[ i - 1 ][ j ].state != PlanetConstants.BIT_STATE_FALLING )
                    {
                        bits[ i - 1 ][ j ].state = PlanetConstants.BIT_STATE_CPU_BOMB;
                        bits[ i - 1 ][ j ].color = color;
                        bits[ i ][ j ].state = PlanetConstants.BIT_STATE_EMPTY;
                        bits[ i ][ j ].color = 0;
                    }
                }
            }

            // Order matters: moved CPU bits may now touch falling bits, so convertFallingCpu runs
            // first; explodeBombs then fires any bomb now touching a CPU bit; shadows and
            // bonusLine are computed once positions are final.
            convertFallingCpu();

            explodeBombs();

            setShadowPiece();

            calculateBonusLine();

            // The calls inside this class, from convertFallingCpu and clearFirstLine, pass false,
            // so penalty advances never spawn new CPU pieces.
            if ( addCpuPiece )
            {
                addCpuPiece();
            }
        }
    }

    // Move CPU pieces further away from user
    public void bringCpuCloserReverse( boolean last )
    {
        // Retreat step: CPU bits in column barrier - 1 are deleted first because they have nowhere
        // to go, then every other CPU bit from column 2 outward shifts one column away from the
        // user. With last set, completed rectangles are checked once this final step is done.
        if ( !game.gameOver && !game.lifeLost )
        {
            // Delete outermost CPU line
            for ( int j = 0; j < bits[ 0 ].length; j++ )
            {
                if ( bits[ barrier - 1 ][ j ].state == PlanetConstants.BIT_STATE_CPU_NORMAL
                        || bits[ barrier - 1 ][ j ].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY
                        || bits[ barrier - 1 ][ j ].state == PlanetConstants.BIT_STATE_CPU_REVERSE
                        || bits[ barrier - 1 ][ j ].state == PlanetConstants.BIT_STATE_CPU_BOMB )
                {
                    bits[ barrier - 1 ][ j ].state = PlanetConstants.BIT_STATE_EMPTY;
                    bits[ barrier - 1 ][ j ].color = 0;
                }
            }

            // Descending order moves each bit once, because its target i + 1 was visited earlier.
            // Example: a bit in column 5 moves to 6 after column 6 was processed, so it is not
            // pushed on to 7 in the same call.
            for ( int i = barrier - 2; i >= 2; i-- )
            {
                for ( int j = 0; j < bits[ 0 ].length; j++ )
                {
                    if ( bits[ i ][ j ].state == PlanetConstants.BIT_STATE_CPU_NORMAL )
                    {
                        bits[ i + 1 ][ j ].state = PlanetConstants.BIT_STATE_CPU_NORMAL;
                        bits[ i + 1 ][ j ].color = bits[ i ][ j ].color;

                        bits[ i ][ j ].state = PlanetConstants.BIT_STATE_EMPTY;
                        bits[ i ][ j ].color = 0;
                    }

                    if ( bits[ i ][ j ].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY )
                    {
                        bits[ i + 1 ][ j ].state = PlanetConstants.BIT_STATE_CPU_TIMEDELAY;
                        bits[ i + 1 ][ j ].color = bits[ i ][ j ].color;

                        bits[ i ][ j ].state = PlanetConstants.BIT_STATE_EMPTY;
                        bits[ i ][ j ].color = 0;
                    }

                    if ( bits[ i ][ j ].state == PlanetConstants.BIT_STATE_CPU_REVERSE )
                    {
                        bits[ i + 1 ][ j ].state = PlanetConstants.BIT_STATE_CPU_REVERSE;
                        bits[ i + 1 ][ j ].color = bits[ i ][ j ].color;

                        bits[ i ][ j ].state = PlanetConstants.BIT_STATE_EMPTY;
                        bits[ i ][ j ].color = 0;
                    }

                    if ( bits[ i ][ j ].state == PlanetConstants.BIT_STATE_CPU_BOMB )
                    {
                        bits[ i + 1 ][ j ].state = PlanetConstants.BIT_STATE_CPU_BOMB;
                        bits[ i + 1 ][ j ].color = bits[ i ][ j ].color;

                        bits[ i ][ j ].state = PlanetConstants.BIT_STATE_EMPTY;
                        bits[ i ][ j ].color = 0;
                    }
                }
            }

            // Bits that moved outward can meet falling bits or bombs in flight, so landings and
            // explosions are settled before shadows are redrawn.
            convertFallingCpu();

            explodeBombs();

            if ( last )
            {
                checkFullReverseFinished();
            }

            setShadowPiece();
        }
    }

    // Call once finished the reverse animation
    public void checkFullReverseFinished()
    {
        // Check full lines and columns
        for ( int i = barrier - 1; i >= 2; i-- )
        {
            // Every CPU cell from the outermost column inward is tested with setState false, so
            // full rectangles are cleared but fire no special and leave barrier alone; and since
            // points are only added in convertOne, they earn none. Cells emptied by an earlier
            // clear in this loop no longer match and are skipped.
            for ( int j = 0; j < bits[ 0 ].length; j++ )
            {
                if ( bits[ i ][ j ].state == PlanetConstants.BIT_STATE_CPU_NORMAL
                        || bits[ i ][ j ].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY
                        || bits[ i ][ j ].state == PlanetConstants.BIT_STATE_CPU_REVERSE
                        || bits[ i ][ j ].state == PlanetConstants.BIT_STATE_CPU_BOMB )
                {
                    checkFull( i, j, bits[ i ][ j ].state, false );
                }
            }
        }
    }

    // Returns the number of wrongly colored falling bits landing on a CPU bit,
    // awards points for completed pieces
    // Points cannot be increased after game over
    private int convertOne( int i, int j, int cpuState )
    {
        // Works on the CPU cell (i, j) and up to two falling cells directly in front of it in the
        // same row, columns i - 1 and i - 2. A falling cell of the same color joins the CPU piece
        // with kind cpuState; a different color is emptied and counted. x ends at the innermost
        // converted column, where checkFull starts looking for a full rectangle. Requires i >= 2.
        int wrongColor = 0;

        if ( bits[ i - 1 ][ j ].state == PlanetConstants.BIT_STATE_FALLING )
        {
            int color = bits[ i ][ j ].color;

            // Game over detection
            if ( i - 1 == 1 )
            {
                game.decreaseLives();
            }

            boolean found = true;

            int x = i - 1;
            int y = j;

            if ( bits[ i - 2 ][ j ].state == PlanetConstants.BIT_STATE_FALLING )
            {
                // Game over detection
                if ( i - 2 == 1 )
                {
                    game.decreaseLives();
                }

                // The two color tests act as an if/else: a mismatch changes only the state, so the
                // color stays different and the second test fails. A matching cell already has the
                // CPU color, so only its kind is set.
                if ( bits[ i - 2 ][ j ].color != color )
                {
                    wrongColor++;
                    bits[ i - 2 ][ j ].state = PlanetConstants.BIT_STATE_EMPTY;
                }

                if ( bits[ i - 2 ][ j ].color == color )
                {
                    bits[ i - 2 ][ j ].state = cpuState;
                }

                x = i - 2;
            }

            if ( bits[ i - 1 ][ j ].color != color )
            {
                wrongColor++;
                bits[ i - 1 ][ j ].state = PlanetConstants.BIT_STATE_EMPTY;
            }

            if ( bits[ i - 1 ][ j ].color == color )
            {
                bits[ i - 1 ][ j ].state = cpuState;
                bits[ i - 1 ][ j ].color = color;
            }

            // Check if a full line, column or refrigerator
            if ( found == true && checkAdjacent( x, y ) == false
                    && game.gameOver == false && wrongColor == 0 )
            {
                // Scoring happens only when checkAdjacent finds no neighboring falling bit that
                // can still land, every bit landed in this call matched, and the game is not over.
                // checkFull returns 0 for a shape that is not a full rectangle, which gives 0
                // points and leaves quota unchanged.
                int bitsCompleted = checkFull( x, y, cpuState, true );
                // Points grow faster than the bit count. For 4 bits, 4^1.3 is about 6.06, so the
                // award is 4 plus the rounded value of SCORE_RATIO times 6.06; for 6 bits the
                // power is about 10.27.
                int achievedPoints = bitsCompleted + ( int )Math.round(
                                         ( PlanetConstants.SCORE_RATIO * Math.pow( bitsCompleted, 1.3 ) ) );
                game.points += achievedPoints;

                // The value stays on this Bit even after checkFull empties the cell, and replaces
                // what setAnimating wrote there; findHeightAnimating and findWidthAnimating
                // compare against this field.
                bits[ i ][ j ].achievedPoints = achievedPoints;

                quota -= bitsCompleted;

                // bonusLine is recomputed as soon as the quota is met, and again on every later
                // scoring clear while quota stays at or below zero.
                if ( quota <= 0 )
                {
                    calculateBonusLine();
                }
            }
        }

        return wrongColor;
    }

    // Convert passing bits, modify barrier
    private void convertFallingCpu()
    {
        // Scans CPU cells from the far edge of the board inward, columns bits.length - 1 down to
        // 3, over the full width rather than stopping at barrier, and lets convertOne settle
        // whatever falling bits sit in front of each one.
        int wrongColor = 0;

        for ( int i = bits.length - 1; i > 2; i-- )
        {
            for ( int j = 0; j < bits[ 0 ].length; j++ )
            {
                // The four tests run one after another on the same cell; convertOne either leaves
                // (i, j) as it was or empties it through a clear, so at most one test matches.
                if ( bits[ i ][ j ].state == PlanetConstants.BIT_STATE_CPU_NORMAL )
                {
                    wrongColor += convertOne( i, j, PlanetConstants.BIT_STATE_CPU_NORMAL );
                }

                if ( bits[ i ][ j ].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY )
                {
                    wrongColor += convertOne( i, j, PlanetConstants.BIT_STATE_CPU_TIMEDELAY );
                }

                if ( bits[ i ][ j ].state == PlanetConstants.BIT_STATE_CPU_REVERSE )
                {
                    wrongColor += convertOne( i, j, PlanetConstants.BIT_STATE_CPU_REVERSE );
                }

                if ( bits[ i ][ j ].state == PlanetConstants.BIT_STATE_CPU_BOMB )
                {
                    wrongColor += convertOne( i, j, PlanetConstants.BIT_STATE_CPU_BOMB );
                }
            }
        }

        // Each wrongly colored bit costs one column of barrier. Example: two mismatches with
        // barrier 12 leave barrier 10, which is not below 5, so the CPU bits advance twice.
        // bringCpuCloser calls this method again, so landings caused by the advance are settled
        // within the same call chain.
        if ( wrongColor > 0 )
        {
            barrier -= wrongColor;

            if ( barrier < 5 )
            {
                game.decreaseLives();
            }
            else
            {
                for ( int k = 0; k < wrongColor; k++ )
                {
                    bringCpuCloser( false );
                }
            }
        }
    }

    // True, if empty
    private boolean isRowEmpty( int x )
    {
        // Checks column x across all rows and returns true when it holds no CPU bit; falling bits,
        // bombs and shadows do not count.
        boolean isEmpty = true;

        for ( int j = 0; j < bits[ 0 ].length; j++ )
        {
            if ( bits[ x ][ j ].state == PlanetConstants.BIT_STATE_CPU_NORMAL
                    || bits[ x ][ j ].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY
                    || bits[ x ][ j ].state == PlanetConstants.BIT_STATE_CPU_REVERSE
                    || bits[ x ][ j ].state == PlanetConstants.BIT_STATE_CPU_BOMB )
            {
                isEmpty = false;
            }
        }

        return isEmpty;
    }

    // Count empty lines in front of the CPU pieces
    private void calculateBonusLine()
    {
        // Example: with the first CPU bit in column 5, columns 2, 3 and 4 are empty, so bonusLine
        // is 3. With no CPU bit before barrier the count is barrier - 2.
        bonusLine = 0;

        for ( int i = 2; i < barrier; i++ )
        {
            if ( isRowEmpty( i ) )
            {
                bonusLine++;
            }

            if ( !isRowEmpty( i ) )
                break;
        }
    }

    // Lose a life if CPU pieces reached the user zone
    private void checkGameOverPlusOne()
    {
        // Only column 2 is checked, and the break limits this to one decreaseLives call per call
        // however many rows are filled.
        for ( int j = 0; j < bits[ 0 ].length; j++ )
        {
            if ( bits[ 2 ][ j ].state == PlanetConstants.BIT_STATE_CPU_NORMAL
                    || bits[ 2 ][ j ].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY
                    || bits[ 2 ][ j ].state == PlanetConstants.BIT_STATE_CPU_REVERSE
                    || bits[ 2 ][ j ].state == PlanetConstants.BIT_STATE_CPU_BOMB )
            {
                game.decreaseLives();

                break;
            }
        }
    }

    // Lose a life if the user piece is blocked by CPU pieces
    private void checkGameOverShoot()
    {
        // Falling user streak
        for ( int i = 0; i < 2; i++ )
        {
            // A user cell whose landing column, two ahead of it, already holds a CPU bit has
            // nowhere to go. The break leaves only the row loop, so columns 0 and 1 are checked
            // separately and each can call decreaseLives once.
            for ( int j = 0; j < bits[ 0 ].length; j++ )
            {
                if ( bits[ i ][ j ].state == PlanetConstants.BIT_STATE_USER )
                {
                    if ( bits[ i + 2 ][ j ].state == PlanetConstants.BIT_STATE_CPU_NORMAL
                            || bits[ i + 2 ][ j ].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY
                            || bits[ i + 2 ][ j ].state == PlanetConstants.BIT_STATE_CPU_REVERSE
                            || bits[ i + 2 ][ j ].state == PlanetConstants.BIT_STATE_CPU_BOMB )
                    {
                        game.decreaseLives();

                        break;
                    }
                }
            }
        }
    }

    /* Shadow piece */
    private void clearShadowPiece()
    {
        // Clear shadow piece
        for ( int i = 0; i < bits.length; i++ )
        {
            // Every shadow cell on the board is reset to empty, so setShadowPiece redraws them
            // from scratch.
            for ( int j = 0; j < bits[ 0 ].length; j++ )
            {
                if ( bits[ i ][ j ].state == PlanetConstants.BIT_STATE_SHADOW )
                {
                    bits[ i ][ j ].state = PlanetConstants.BIT_STATE_EMPTY;
                }
            }
        }
    }

    public void setShadowPiece()
    {
        // For each user cell, the shadow goes into the cell just on the user's side of the first
        // CPU bit or shadow in its row before barrier. Treating shadow cells as stoppers
        // lets a second user column stack its shadow in front of the first. A falling bit or bomb
        // in the row ends the scan with no shadow, and a row with no CPU bit gets none.
        clearShadowPiece();

        // Set shadow piece
        for ( int i = 0; i < 2; i++ )
        {
            for ( int j = 0; j < bits[ 0 ].length; j++ )
            {
                // h starts at the user cell's landing column, two ahead of it. Example: user cells
                // at (0, 4) and (1, 4) with a CPU bit at (6, 4): column 0 scans from 2, meets the
                // CPU bit at 6 and marks (5, 4); column 1 scans from 3, meets that shadow at 5 and
                // marks (4, 4).
                for ( int h = i + 2; h < barrier; h++ )
                {
                    if ( bits[ i ][ j ].state == PlanetConstants.BIT_STATE_USER && ( bits[ h ][ j ].state == PlanetConstants.BIT_STATE_CPU_NORMAL
                            || bits[ h ][ j ].state == PlanetConstants.BIT_STATE_CPU_REVERSE
                            || bits[ h ][ j ].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY
                            || bits[ h ][ j ].state == PlanetConstants.BIT_STATE_CPU_BOMB
                            || bits[ h ][ j ].state == PlanetConstants.BIT_STATE_SHADOW ) )
                    {
                        if ( canShadow( i, j ) )
                        {
                            bits[ h - 1 ][ j ].state = PlanetConstants.BIT_STATE_SHADOW;
                        }

                        // Only the first stopper counts, so each user cell yields at most one
                        // shadow cell.
                        break;
                    }

                    if ( bits[ i ][ j ].state == PlanetConstants.BIT_STATE_USER && ( bits[ h ][ j ].state == PlanetConstants.BIT_STATE_BOMB
                            || bits[ h ][ j ].state == PlanetConstants.BIT_STATE_FALLING ) )
                    {
                        break;
                    }
                }
            }
        }
    }

    // True, if inner line has no CPU tiles
    private boolean lineEmpty( int x, int y )
    {
        // Scans row y from column x out to the board edge, ignoring barrier, and returns true when
        // no CPU bit lies on that stretch.
        boolean empty = true;

        for ( int i = x; i < bits.length; i++ )
        {
            if ( bits[ i ][ y ].state == PlanetConstants.BIT_STATE_CPU_NORMAL
                    || bits[ i ][ y ].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY
                    || bits[ i ][ y ].state == PlanetConstants.BIT_STATE_CPU_REVERSE
                    || bits[ i ][ y ].state == PlanetConstants.BIT_STATE_CPU_BOMB )
            {
                empty = false;
            }
        }

        return empty;
    }

    // Checks if falling pieces are next to any of the inner lines
    private boolean checkAdjacent( int x, int y )
    {
        //  000
        // 0x0
        //  000
        boolean adjacent = false;

        // Tests five neighbors of the landed cell (x, y): the cell in front, (x - 1, y), and the
        // cells in rows y - 1 and y + 1 of columns x and x - 1. A neighbor counts when it is
        // falling and a CPU bit still lies in its row from there outward, so it can still land.
        // For the cell in front the scan includes (x, y), which is a CPU bit when convertOne
        // converted it, so any falling bit there counts. Requires x >= 1.
        if ( ( bits[ x - 1 ][ y ].state == PlanetConstants.BIT_STATE_FALLING )
                && lineEmpty( x - 1, y ) == false )
        {
            adjacent = true;
        }

        if ( y - 1 >= 0 )
        {
            if ( ( bits[ x ][ y - 1 ].state == PlanetConstants.BIT_STATE_FALLING )
                    && lineEmpty( x, y - 1 ) == false )
            {
                adjacent = true;
            }

            if ( ( bits[ x - 1 ][ y - 1 ].state == PlanetConstants.BIT_STATE_FALLING )
                    && lineEmpty( x - 1, y - 1 ) == false )
            {
                adjacent = true;
            }
        }

        if ( y + 1 < bits[ 0 ].length )
        {
            if ( ( bits[ x ][ y + 1 ].state == PlanetConstants.BIT_STATE_FALLING )
                    && lineEmpty( x, y + 1 ) == false )
            {
                adjacent = true;
            }

            if ( ( bits[ x - 1 ][ y + 1 ].state == PlanetConstants.BIT_STATE_FALLING ) &&
                    lineEmpty( x - 1, y + 1 ) == false )
            {
                adjacent = true;
            }
        }

        return adjacent;
    }

    // True, if falling piece found
    private boolean foundFalling()
    {
        // Covers the whole board and counts bombs as well.
        boolean found = false;

        for ( int i = 0; i < bits.length; i++ )
        {
            for ( int j = 0; j < bits[ 0 ].length; j++ )
            {
                if ( bits[ i ][ j ].state == PlanetConstants.BIT_STATE_FALLING
                        || bits[ i ][ j ].state == PlanetConstants.BIT_STATE_BOMB )
                {
                    found = true;
                }
            }
        }

        return found;
    }

    // Bring falling and bomb pieces closer, returns true if falling pieces were found
    public boolean bringFallingCloser()
    {
        // One flight tick, done only when something is in flight. clearFirstLine first removes and
        // penalizes what reached column barrier - 1, before anything else can move into it;
        // falling bits then step outward, convertFallingCpu settles those that now touch CPU bits,
        // bombs step and explode, and shadows are redrawn last.
        boolean foundFalling = foundFalling();

        if ( foundFalling )
        {
            int minus = clearFirstLine();

            if ( minus > 0 )
            {
                if ( game.vibration )
                {
                    game.planetAudio.playPenalty();
                }

                penaltyPoints = minus;
                game.planetTimer.resetPenalty();
            }

            moveFallingBits();
            convertFallingCpu();

            moveBombsCloser();

            setShadowPiece();
        }

        // false means nothing was in flight and the board was not changed.
        return foundFalling;
    }

    /**
     * Explode CPU pieces from bombs pieces.
     * Ignores barriers.
     */
    private void bombRight( int i, int j, int bottom )
    {
        // Walks column bottom from row j toward row 0, clearing each CPU cell and, through bombUp,
        // the CPU run in its row from column bottom back toward the user. The walk ends at row -1
        // or at the first empty, shadow, bomb or falling cell.
        boolean rightReached = false;
        int right = j;

        while ( rightReached == false && right != -1
                && ( bits[ bottom ][ right ].state != PlanetConstants.BIT_STATE_EMPTY
                                     && bits[ bottom ][ right ].state != PlanetConstants.BIT_STATE_SHADOW
                                     && bits[ bottom ][ right ].state != PlanetConstants.BIT_STATE_BOMB
                                     && bits[ bottom ][ right ].state != PlanetConstants.BIT_STATE_FALLING ) )
        {
            if ( bits[ bottom ][ right ].state == PlanetConstants.BIT_STATE_CPU_NORMAL
                    || bits[ bottom ][ right ].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY
                    || bits[ bottom ][ right ].state == PlanetConstants.BIT_STATE_CPU_REVERSE
                    || bits[ bottom ][ right ].state == PlanetConstants.BIT_STATE_CPU_BOMB )
            {
                bombUp( bottom, right );

                bits[ bottom ][ right ].setAnimating( true );

                bits[ bottom ][ right ].state = PlanetConstants.BIT_STATE_EMPTY;
                bits[ bottom ][ right ].color = 0;

                right--;
            }
        }
    }

    /**
     * Counterpart of bombRight for the rows after j: starts at row j + 1 and walks toward the last
     * row with the same stopping cells and the same clearing through bombUp. Together the two
     * clear the vertical CPU run through row j in column bottom.
     */
    private void bombLeft( int i, int j, int bottom )
    {
        boolean leftReached = false;
        int left = j + 1;

        while ( leftReached == false && left != bits[ 0 ].length
                && ( bits[ bottom ][ left ].state != PlanetConstants.BIT_STATE_EMPTY
                                    && bits[ bottom ][ left ].state != PlanetConstants.BIT_STATE_SHADOW
                                    && bits[ bottom ][ left ].state != PlanetConstants.BIT_STATE_BOMB
                                    && bits[ bottom ][ left ].state != PlanetConstants.BIT_STATE_FALLING ) )
        {
            if ( bits[ bottom ][ left ].state == PlanetConstants.BIT_STATE_CPU_NORMAL
                    || bits[ bottom ][ left ].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY
                    || bits[ bottom ][ left ].state == PlanetConstants.BIT_STATE_CPU_REVERSE
                    || bits[ bottom ][ left ].state == PlanetConstants.BIT_STATE_CPU_BOMB )
            {
                // Explode upwards
                bombUp( bottom, left );

                bits[ bottom ][ left ].setAnimating( true );

                bits[ bottom ][ left ].state = PlanetConstants.BIT_STATE_EMPTY;
                bits[ bottom ][ left ].color = 0;

                left++;
            }
        }
    }

    /**
     * Walks row j from column i toward the user, stopping before column 2 or at the first empty,
     * bomb or falling cell. CPU cells on the way are marked animating and emptied; other cells,
     * such as a shadow, are stepped over unchanged. Example: CPU bits in columns 4 to 7 with i = 7
     * are all cleared, and the walk stops at column 3 if it is empty.
     */
    private void bombUp( int i, int j )
    {
        boolean topReached = false;
        int top = i;

        while ( topReached == false && top >= 2
                && ( bits[ top ][ j ].state != PlanetConstants.BIT_STATE_EMPTY && bits[ top ][ j ].state != PlanetConstants.BIT_STATE_EMPTY
                                   && bits[ top ][ j ].state != PlanetConstants.BIT_STATE_BOMB
                                   && bits[ top ][ j ].state != PlanetConstants.BIT_STATE_FALLING ) )
        {
            if ( bits[ top ][ j ].state == PlanetConstants.BIT_STATE_CPU_NORMAL
                    || bits[ top ][ j ].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY
                    || bits[ top ][ j ].state == PlanetConstants.BIT_STATE_CPU_REVERSE
                    || bits[ top ][ j ].state == PlanetConstants.BIT_STATE_CPU_BOMB )
            {
                bits[ top ][ j ].setAnimating( true );

                bits[ top ][ j ].state = PlanetConstants.BIT_STATE_EMPTY;
                bits[ top ][ j ].color = 0;
            }

            top--;
        }
    }

    /**
     * Blast spreading from the CPU cell (i, j): it moves outward one column at a time while row j
     * of that column is neither empty nor shadow, up to the board edge. In each column bombRight
     * and bombLeft clear the vertical CPU run through row j, and each cleared cell also clears its
     * row inward through bombUp. The sound plays once per blast.
     */
    private void bombCpuBits( int i, int j )
    {
        if ( game.soundEffects )
        {
            game.planetAudio.playBomb();
        }

        boolean bottomReached = false;
        int bottom = i;

        // The walk also continues over falling bits and bombs in row j; in such a column bombRight
        // stops at once and only bombLeft can clear cells.
        while ( bottomReached == false && bottom != bits.length
                && ( bits[ bottom ][ j ].state != PlanetConstants.BIT_STATE_EMPTY && bits[ bottom ][ j ].state != PlanetConstants.BIT_STATE_SHADOW ) )
        {
            bombRight( i, j, bottom );
            bombLeft( i, j, bottom );

            bottom++;
        }
    }

    /**
     * A bomb goes off when the cell directly outward, column i + 1, holds a CPU bit. Partner bomb
     * cells in rows j - 1 and j + 1 are removed with it, so a two-cell bomb explodes once, from
     * whichever cell the scan finds first. Starting at barrier - 2 keeps i + 1 inside the
     * playfield.
     */
    public void explodeBombs()
    {
        for ( int i = barrier - 2; i >= 0; i-- )
        {
            for ( int j = 0; j < bits[ 0 ].length; j++ )
            {
                if ( bits[ i ][ j ].state == PlanetConstants.BIT_STATE_BOMB
                        && ( bits[ i + 1 ][ j ].state == PlanetConstants.BIT_STATE_CPU_NORMAL
                             || bits[ i + 1 ][ j ].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY
                             || bits[ i + 1 ][ j ].state == PlanetConstants.BIT_STATE_CPU_REVERSE
                             || bits[ i + 1 ][ j ].state == PlanetConstants.BIT_STATE_CPU_BOMB ) )
                {
                    if ( j < bits[ 0 ].length - 1 && bits[ i ][ j + 1 ].state == PlanetConstants.BIT_STATE_BOMB )
                    {
                        bits[ i ][ j + 1 ].setAnimating( true );

                        bits[ i ][ j + 1 ].state = PlanetConstants.BIT_STATE_EMPTY;
                        bits[ i ][ j + 1 ].color = 0;
                    }

                    if ( j > 0 && bits[ i ][ j - 1 ].state == PlanetConstants.BIT_STATE_BOMB )
                    {
                        bits[ i ][ j - 1 ].setAnimating( true );

                        bits[ i ][ j - 1 ].state = PlanetConstants.BIT_STATE_EMPTY;
                        bits[ i ][ j - 1 ].color = 0;
                    }

                    // The blast starts from the CPU cell in column i + 1, not from the bomb cell.
                    bombCpuBits( i + 1, j );

                    bits[ i ][ j ].setAnimating( true );

                    bits[ i ][ j ].state = PlanetConstants.BIT_STATE_EMPTY;
                    bits[ i ][ j ].color = 0;
                }
            }
        }
    }

    /**
     * Each bomb steps one column outward unless a CPU bit sits there, in which case it stays for
     * explodeBombs to fire. The descending scan moves each bomb once per call because its target
     * was visited first.
     */
    private void moveBombsCloser()
    {
        for ( int i = barrier - 2; i >= 0; i-- )
        {
            for ( int j = 0; j < bits[ 0 ].length; j++ )
            {
                if ( bits[ i ][ j ].state == PlanetConstants.BIT_STATE_BOMB
                        && bits[ i + 1 ][ j ].state != PlanetConstants.BIT_STATE_CPU_NORMAL
                        && bits[ i + 1 ][ j ].state != PlanetConstants.BIT_STATE_CPU_TIMEDELAY
                        && bits[ i + 1 ][ j ].state != PlanetConstants.BIT_STATE_CPU_REVERSE
                        && bits[ i + 1 ][ j ].state != PlanetConstants.BIT_STATE_CPU_BOMB )
                {
                    bits[ i + 1 ][ j ].state = PlanetConstants.BIT_STATE_BOMB;
                    bits[ i ][ j ].state = PlanetConstants.BIT_STATE_EMPTY;
                    bits[ i ][ j ].color = 0;
                }
            }
        }

        // Bombs that just reached a CPU bit and those already touching one explode in the same
        // call.
        explodeBombs();
    }

    /**
     * Each falling bit steps one column outward unless the cell there is a normal or time-delay
     * CPU bit, another falling bit or a bomb. Scanning from barrier - 2 inward moves the leading
     * bit of a streak first, so the bit behind finds the cell free. Example: falling bits in
     * columns 3 and 4 of one row end in 4 and 5 after one call. A bit reaching column barrier - 1
     * is removed by the next clearFirstLine call if it is still falling.
     */
    private void moveFallingBits()
    {
        // Move falling pieces
        for ( int i = barrier - 2; i >= 0; i-- )
        {
            for ( int j = 0; j < bits[ 0 ].length; j++ )
            {
                if ( bits[ i ][ j ].state == PlanetConstants.BIT_STATE_FALLING
                        && bits[ i + 1 ][ j ].state != PlanetConstants.BIT_STATE_CPU_NORMAL
                        && bits[ i + 1 ][ j ].state != PlanetConstants.BIT_STATE_CPU_TIMEDELAY
                        && bits[ i + 1 ][ j ].state != PlanetConstants.BIT_STATE_FALLING
                        && bits[ i + 1 ][ j ].state != PlanetConstants.BIT_STATE_BOMB )
                {
                    bits[ i + 1 ][ j ].state = PlanetConstants.BIT_STATE_FALLING;
                    bits[ i + 1 ][ j ].color = bits[ i ][ j ].color;

                    bits[ i ][ j ].state = PlanetConstants.BIT_STATE_EMPTY;
                }
            }
        }
    }

    /**
     * Removes what reached column barrier - 1. A bomb there just vanishes. A falling bit there is
     * missed: it costs MISSED_BIT_PENALTY points, floored at 0, shrinks barrier by one unless the
     * game is over, and pulls the CPU bits one column closer; if barrier drops below 5 a life is
     * lost and the method returns at once. A miss also checks the cell behind it in column barrier
     * - 2 and, when that one is falling too, its neighbors in rows j + 1 and j - 1, each handled
     * the same way.
     */
    private int clearFirstLine()
    {
        int minusPoints = 0;

        // Snapshot of barrier, so the checked column stays fixed while barrier shrinks inside the
        // loop. Example: starting at barrier 12, column 11 is checked in every row even after a
        // miss lowers barrier to 11.
        int width = barrier;

        for ( int j = 0; j < bits[ 0 ].length; j++ )
        {
            if ( bits[ width - 1 ][ j ].state == PlanetConstants.BIT_STATE_BOMB )
            {
                bits[ width - 1 ][ j ].state = PlanetConstants.BIT_STATE_EMPTY;
            }

            if ( bits[ width - 1 ][ j ].state == PlanetConstants.BIT_STATE_FALLING )
            {
                bits[ width - 1 ][ j ].state = PlanetConstants.BIT_STATE_EMPTY;

                minusPoints += PlanetConstants.MISSED_BIT_PENALTY;
                game.points = Math.max( 0, game.points - PlanetConstants.MISSED_BIT_PENALTY );

                // Runs before barrier shrinks and the CPU bits advance, so a CPU bit already in
                // column 2 is checked first.
                checkGameOverPlusOne();

                if ( !game.gameOver )
                {
                    barrier--;
                }

                if ( barrier < 5 )
                {
                    game.decreaseLives();
                    return minusPoints;
                }

                bringCpuCloser( false );

                if ( bits[ width - 2 ][ j ].state == PlanetConstants.BIT_STATE_FALLING )
                {
                    bits[ width - 2 ][ j ].state = PlanetConstants.BIT_STATE_EMPTY;

                    minusPoints += PlanetConstants.MISSED_BIT_PENALTY;
                    game.points = Math.max( 0, game.points - PlanetConstants.MISSED_BIT_PENALTY );

                    checkGameOverPlusOne();

                    if ( !game.gameOver )
                    {
                        barrier--;
                    }

                    if ( barrier < 5 )
                    {
                        game.decreaseLives();
                        return minusPoints;
                    }

                    bringCpuCloser( false );

                    if ( j < bits[ 0 ].length - 1 && bits[ width - 2 ][ j + 1 ].state == PlanetConstants.BIT_STATE_FALLING )
                    {
                        bits[ width - 2 ][ j + 1 ].state = PlanetConstants.BIT_STATE_EMPTY;

                        minusPoints += PlanetConstants.MISSED_BIT_PENALTY;
                        game.points = Math.max( 0, game.points - PlanetConstants.MISSED_BIT_PENALTY );

                        checkGameOverPlusOne();

                        if ( !game.gameOver )
                        {
                            barrier--;
                        }

                        if ( barrier < 5 )
                        {
                            game.decreaseLives();
                            return minusPoints;
                        }

                        bringCpuCloser( false );
                    }

                    if ( j > 0 && bits[ width - 2 ][ j - 1 ].state == PlanetConstants.BIT_STATE_FALLING )
                    {
                        bits[ width - 2 ][ j - 1 ].state = PlanetConstants.BIT_STATE_EMPTY;

                        minusPoints += PlanetConstants.MISSED_BIT_PENALTY;
                        game.points = Math.max( 0, game.points - PlanetConstants.MISSED_BIT_PENALTY );

                        checkGameOverPlusOne();

                        if ( !game.gameOver )
                        {
                            barrier--;
                        }

                        if ( barrier < 5 )
                        {
                            game.decreaseLives();
                            return minusPoints;
                        }

                        bringCpuCloser( false );
                    }
                }
            }
        }

        // Sum of the penalties; bringFallingCloser stores it in penaltyPoints when it is positive.
        return minusPoints;
    }

    private boolean boardIsEmpty()
    {
        // Whole-board variant of isEmpty that ignores barrier; addCpuPiece uses it to force a new
        // piece onto an empty board.
        boolean empty = true;

        for ( int i = 0; i < bits.length; i++ )
        {
            for ( int j = 0; j < bits[ 0 ].length; j++ )
            {
                if ( bits[ i ][ j ].state == PlanetConstants.BIT_STATE_CPU_NORMAL
                        || bits[ i ][ j ].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY
                        || bits[ i ][ j ].state == PlanetConstants.BIT_STATE_CPU_REVERSE
                        || bits[ i ][ j ].state == PlanetConstants.BIT_STATE_CPU_BOMB )
                {
                    empty = false;
                }
            }
        }

        return empty;
    }

    public void addCpuPiece()
    {
        // Math.random() gives a value in [0, 1). Example: with chanceOfNewCpuPiece 0.25, about one
        // call in four adds a piece. boardIsEmpty is evaluated only when the random test fails.
        double ran = Math.random();

        // Add a CPU piece by chance, or always if the board is empty
        if ( ran <= chanceOfNewCpuPiece || boardIsEmpty() )
        {
            // Shadows and bonusLine are refreshed because the new piece can block rows and change
            // the first occupied column.
            cpuPieceadder.addCpuPiece();
            setShadowPiece();
            calculateBonusLine();
        }
    }

    /* Animation methods */

    public int findHeightAnimating( int x, int y, int achievedPoints )
    {
        // Counts cells in column x whose achievedPoints equals the given value, in one run through
        // row y: first from y toward row 0, then from y + 1 toward the last row. If (x, y) itself
        // differs, the first walk counts nothing but the second still counts a matching run that
        // starts at y + 1. The inner tests repeat the loop conditions, so they always hold.
        int j = y;
        int height = 0;

        while ( j >= 0 && bits[ x ][ j ].achievedPoints == achievedPoints )
        {
            if ( bits[ x ][ j ].achievedPoints == achievedPoints )
            {
                height++;
            }

            j--;
        }

        j = y + 1;

        while ( j < bits[ 0 ].length
                && bits[ x ][ j ].achievedPoints == achievedPoints )
        {
            if ( bits[ x ][ j ].achievedPoints == achievedPoints )
            {
                height++;
            }

            j++;
        }

        return height;
    }

    /**
     * Length of the vertical run of CPU cells of any kind in column x that contains row y.
     * Example: CPU bits in rows 3 to 6 with y = 4 give 2 upward (rows 4 and 3) plus 2 downward
     * (rows 5 and 6), so 4.
     */
    public int findHeight( int x, int y )
    {
        int j = y;
        int height = 0;

        while ( j >= 0 && ( bits[ x ][ j ].state == PlanetConstants.BIT_STATE_CPU_NORMAL
                || bits[ x ][ j ].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY
                || bits[ x ][ j ].state == PlanetConstants.BIT_STATE_CPU_REVERSE
                || bits[ x ][ j ].state == PlanetConstants.BIT_STATE_CPU_BOMB ) )
        {
            if ( bits[ x ][ j ].state == PlanetConstants.BIT_STATE_CPU_NORMAL
                    || bits[ x ][ j ].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY
                    || bits[ x ][ j ].state == PlanetConstants.BIT_STATE_CPU_REVERSE
                    || bits[ x ][ j ].state == PlanetConstants.BIT_STATE_CPU_BOMB )
            {
                height++;
            }

            j--;
        }

        j = y + 1;

        while ( j < bits[ 0 ].length &&
                ( bits[ x ][ j ].state == PlanetConstants.BIT_STATE_CPU_NORMAL
                  || bits[ x ][ j ].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY
                  || bits[ x ][ j ].state == PlanetConstants.BIT_STATE_CPU_REVERSE
                  || bits[ x ][ j ].state == PlanetConstants.BIT_STATE_CPU_BOMB ) )
        {
            if ( bits[ x ][ j ].state == PlanetConstants.BIT_STATE_CPU_NORMAL
                    || bits[ x ][ j ].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY
                    || bits[ x ][ j ].state == PlanetConstants.BIT_STATE_CPU_REVERSE
                    || bits[ x ][ j ].state == PlanetConstants.BIT_STATE_CPU_BOMB )
            {
                height++;
            }

            j++;
        }

        return height;
    }

    // x++ == rightmost, x-- == leftmost
    private int findX( int x, int y )
    {
        // Walks row y outward from column x while the cells are CPU bits and returns the last one,
        // the outer end of the run. Example: CPU bits in columns 5 to 7 with x = 5 give 7. If (x,
        // y) is not a CPU bit the result is 0.
        int rightmostX = 0;

        int i = x;
        while ( i < bits.length && ( bits[ i ][ y ].state == PlanetConstants.BIT_STATE_CPU_NORMAL
                                    || bits[ i ][ y ].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY
                                    || bits[ i ][ y ].state == PlanetConstants.BIT_STATE_CPU_REVERSE
                                    || bits[ i ][ y ].state == PlanetConstants.BIT_STATE_CPU_BOMB ) )
        {
            if ( bits[ i ][ y ].state == PlanetConstants.BIT_STATE_CPU_NORMAL
                    || bits[ i ][ y ].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY
                    || bits[ i ][ y ].state == PlanetConstants.BIT_STATE_CPU_REVERSE
                    || bits[ i ][ y ].state == PlanetConstants.BIT_STATE_CPU_BOMB )
            {
                rightmostX = i;
            }

            i++;
        }

        return rightmostX;
    }

    // y++ == downmost, y-- == upmost
    private int findY( int rightmost, int y )
    {
        // Same walk down column rightmost toward higher row indices from y, returning the last CPU
        // row of the run; 0 if (rightmost, y) is not a CPU bit.
        int downmostY = 0;

        int j = y;
        while ( j < bits[ 0 ].length
                && ( bits[ rightmost ][ j ].state == PlanetConstants.BIT_STATE_CPU_NORMAL
                     || bits[ rightmost ][ j ].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY
                     || bits[ rightmost ][ j ].state == PlanetConstants.BIT_STATE_CPU_REVERSE
                     || bits[ rightmost ][ j ].state == PlanetConstants.BIT_STATE_CPU_BOMB ) )
        {
            if ( bits[ rightmost ][ j ].state == PlanetConstants.BIT_STATE_CPU_NORMAL
                    || bits[ rightmost ][ j ].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY
                    || bits[ rightmost ][ j ].state == PlanetConstants.BIT_STATE_CPU_REVERSE
                    || bits[ rightmost ][ j ].state == PlanetConstants.BIT_STATE_CPU_BOMB )
            {
                downmostY = j;
            }

            j++;
        }

        return downmostY;
    }

    /**
     * Counts cells in row y from column x outward whose achievedPoints matches, stopping at the
     * first that does not.
     */
    public int findWidthAnimating( int x, int y, int achievedPoints )
    {
        int width = 0;
        int i = x;

        while ( i < bits.length &&
                bits[ i ][ y ].achievedPoints == achievedPoints )
        {
            if ( bits[ i ][ y ].achievedPoints == achievedPoints )
            {
                width++;
            }

            i++;
        }

        return width;
    }

    /**
     * Counts CPU cells in row y from column x inward, stopping at the first other cell or below
     * column 2. Example: CPU bits in columns 4 to 7 with x = 7 give 4.
     */
    public int findWidth( int x, int y )
    {
        int width = 0;

        int i = x;
        while ( i >= 2 && ( bits[ i ][ y ].state == PlanetConstants.BIT_STATE_CPU_NORMAL
                            || bits[ i ][ y ].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY
                            || bits[ i ][ y ].state == PlanetConstants.BIT_STATE_CPU_REVERSE
                            || bits[ i ][ y ].state == PlanetConstants.BIT_STATE_CPU_BOMB ) )
        {
            if ( bits[ i ][ y ].state == PlanetConstants.BIT_STATE_CPU_NORMAL
                    || bits[ i ][ y ].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY
                    || bits[ i ][ y ].state == PlanetConstants.BIT_STATE_CPU_REVERSE
                    || bits[ i ][ y ].state == PlanetConstants.BIT_STATE_CPU_BOMB )
            {
                width++;
            }

            i--;
        }

        return width;
    }

    // Clear CPU pieces
    // Input: right, lower dimensions of agrigated CPU piece
    private void clearCpuPiece( int fromX, int fromY, int toX, int toY )
    {
        // The low bounds are exclusive: columns toX + 1 to fromX and rows toY + 1 to fromY are
        // emptied. Example: fromX 6, toX 3, fromY 3 and toY 1 empty columns 4 to 6 in rows 2 and
        // 3.
        for ( int i = fromX; i > toX; i-- )
        {
            for ( int j = fromY; j > toY; j-- )
            {
                bits[ i ][ j ].state = PlanetConstants.BIT_STATE_EMPTY;
                bits[ i ][ j ].color = 0;
            }
        }

        if ( game.soundEffects )
        {
            game.planetAudio.playVanish();
        }
    }

    // Animate clearing CPU pieces, animating
    // Input: right, lower dimensions of agrigated CPU piece
    private void setAnimating( int rightmostX, int downmostY, int toX, int toY, int achievedPoints )
    {
        // Covers the same rectangle as clearCpuPiece, marking cells animating and storing
        // achievedPoints times SCORE_RATIO; clearCpuPiece later resets only state and color, so
        // these fields remain. checkFull passes height times width, so a 2 by 3 piece stores 6
        // times SCORE_RATIO.
        for ( int i = rightmostX; i > toX; i-- )
        {
            for ( int j = downmostY; j > toY; j-- )
            {
                bits[ i ][ j ].setAnimating( true );

                bits[ i ][ j ].achievedPoints = achievedPoints * PlanetConstants.SCORE_RATIO;
            }
        }
    }

    // Returns the number of cleared bits, if the CPU piece is a full rectangle
    private int checkFull( int x, int y, int cpuState, boolean setState )
    {
        // Finds the CPU region touched at (x, y) and clears it only if it forms a full rectangle.
        // It walks to the outer end of the run in row y, then to the largest row of the run in
        // that column, and takes the inward width of that bottom row. Each row of the outermost
        // column, going up from downmostY, must have that same width; any difference returns 0
        // with nothing changed. Only rows present in the outermost column are compared.
        boolean full = true;

        int rightmostX = findX( x, y );
        int downmostY = findY( rightmostX, y );

        // Calculate heights and widths
        int height = findHeight( rightmostX, y );
        int width = findWidth( rightmostX, downmostY );

        // Check columns
        for ( int j = downmostY;
                j >= 0 && ( bits[ rightmostX ][ j ].state == PlanetConstants.BIT_STATE_CPU_NORMAL
                            || bits[ rightmostX ][ j ].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY
                            || bits[ rightmostX ][ j ].state == PlanetConstants.BIT_STATE_CPU_REVERSE
                            || bits[ rightmostX ][ j ].state == PlanetConstants.BIT_STATE_CPU_BOMB );
                j-- )
        {
            if ( width != findWidth( rightmostX, j ) )
            {
                full = false;
            }
        }

        // Clear piece
        if ( full == true )
        {
            // Example: a block over columns 4 to 6 and rows 2 to 3 hit at (4, 3) gives rightmostX
            // 6, downmostY 3 and width 3; rows 3 and 2 both have width 3, so toX is 3, height is
            // 2, toY is 1, and 6 bits are cleared.
            int toX = rightmostX - width;
            // Height is taken again from the innermost column, toX + 1, through the bottom row,
            // and decides how many rows are cleared.
            height = findHeight( toX + 1, downmostY );
            int toY = downmostY - height;

            setAnimating( rightmostX, downmostY, toX, toY,
                          height * width );

            clearCpuPiece( rightmostX, downmostY, toX, toY );

            // setState is true only on the scoring path from convertOne; checkFullReverseFinished
            // passes false, so its clears trigger no special and keep barrier as it is.
            if ( setState )
            {
                setGameSpecialsState( cpuState );
            }

            // Add one line
            if ( barrier < boardWidth && setState )
            {
                // barrier grows by one on the scoring path, never past boardWidth.
                barrier++;
            }

            // When no CPU bit remains before barrier, the special state is reset to none.
            if ( game.board.isEmpty() )
            {
                game.setState( PlanetConstants.GAME_STATE_SPECIALS_NONE );
                game.planetTimer.changed = true;
            }

            setShadowPiece();

            // The cleared bit count feeds the points formula and the quota in convertOne.
            return height * width;
        }

        return 0;
    }

    /**
     * Maps the kind of the cleared piece to a game special: time-delay and reverse pieces set
     * their state, a bomb piece blows up every CPU bit on the board and leaves no special active,
     * and a normal piece sets no state.
     */
    private void setGameSpecialsState( int cpuState )
    {
        // Set game states
        if ( cpuState == PlanetConstants.BIT_STATE_CPU_TIMEDELAY )
        {
            game.setState( PlanetConstants.GAME_STATE_SPECIALS_TIMEDELAY );
        }

        if ( cpuState == PlanetConstants.BIT_STATE_CPU_REVERSE )
        {
            game.setState( PlanetConstants.GAME_STATE_SPECIALS_REVERSE );
        }

        if ( cpuState == PlanetConstants.BIT_STATE_CPU_BOMB )
        {
            // Bomb all

            bombAll();
            // Every CPU bit is gone after bombAll, so no special stays active.
            game.setState( PlanetConstants.GAME_STATE_SPECIALS_NONE );
        }

        // Set for every completed piece, including a plain one, which triggers no special.
        game.planetTimer.changed = true;
    }

    // Explode all CPU bits, keeping their state for the animation
    private void bombAll()
    {
        // Covers the whole board, including CPU bits at or beyond barrier. Colors are not cleared
        // here, unlike the other clearing paths.
        for ( int i = 0; i < bits.length; i++ )
        {
            for ( int j = 0; j < bits[ 0 ].length; j++ )
            {
                if ( bits[ i ][ j ].state == PlanetConstants.BIT_STATE_CPU_BOMB
                        || bits[ i ][ j ].state == PlanetConstants.BIT_STATE_CPU_NORMAL
                        || bits[ i ][ j ].state == PlanetConstants.BIT_STATE_CPU_REVERSE
                        || bits[ i ][ j ].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY )
                {
                    bits[ i ][ j ].setAnimating( true );

                    bits[ i ][ j ].animState = bits[ i ][ j ].state;

                    bits[ i ][ j ].state = PlanetConstants.BIT_STATE_EMPTY;
                }
            }
        }
    }

    // Check if last line
    private boolean lastLine( int x, int y )
    {
        // True for a cell in the last row, or in the second-to-last row when a user cell in column
        // 0 or 1 sits in the last row below it.
        boolean last = false;

        if ( y == bits[ 0 ].length - 2 )
        {
            for ( int i = 0; i < 2; i++ )
            {
                if ( bits[ i ][ y + 1 ].state == PlanetConstants.BIT_STATE_USER )
                {
                    last = true;
                }
            }
        }

        if ( y == bits[ 0 ].length - 1 )
        {
            last = true;
        }

        return last;
    }

    // Can move down
    private boolean canMoveDown()
    {
        // Any user cell that lastLine reports blocks the whole piece, so a piece touching the
        // bottom row cannot move down.
        boolean canMove = true;

        // Move down logic
        for ( int i = 0; i < 2; i++ )
        {
            for ( int j = 0; j < bits[ 0 ].length; j++ )
            {
                if ( bits[ i ][ j ].state == PlanetConstants.BIT_STATE_USER
                        && lastLine( i, j ) )
                {
                    canMove = false;
                }
            }
        }

        return canMove;
    }

    /**
     * Moves the piece to row to one step at a time through moveUp or moveDown, so each step keeps
     * their edge checks. Example: from row 6 to row 2 the distance is 4, giving four moveUp calls;
     * a step refused at an edge does nothing and the loop still runs to the end. Equal rows give
     * distance 0 and no call.
     */
    public void moveTo( int to )
    {
        if ( !game.gameOver && !game.paused )
        {
            int distance = userPieceYPos - to;
            boolean moveUp;

            if ( distance < 0 )
            {
                moveUp = false;
            }
            else
            {
                moveUp = true;
            }

            distance = Math.abs( distance );

            if ( moveUp )
            {
                for ( int i = 0; i < distance; i++ )
                {
                    moveUp();
                }
            }

            if ( !moveUp )
            {
                for ( int i = 0; i < distance; i++ )
                {
                    moveDown();
                }
            }
        }
    }

    // Move user piece up
    public void moveUp()
    {
        // Refused when the piece is already at row 0. Rows are scanned upward, so each cell moves
        // into row j - 1, which was already processed, and no cell moves twice.
        if ( !game.gameOver && !game.lifeLost && !game.paused )
        {
            boolean canMoveUp = true;

            if ( userPieceYPos == 0 )
            {
                canMoveUp = false;
            }

            for ( int i = 0; i < 2; i++ )
            {
                for ( int j = 0; j < bits[ 0 ].length; j++ )
                {
                    if ( bits[ i ][ j ].state == PlanetConstants.BIT_STATE_USER && canMoveUp )
                    {
                        bits[ i ][ j - 1 ].state = PlanetConstants.BIT_STATE_USER;
                        bits[ i ][ j - 1 ].color = bits[ i ][ j ].color;

                        bits[ i ][ j ].state = PlanetConstants.BIT_STATE_EMPTY;
                    }
                }
            }

            if ( canMoveUp )
            {
                userPieceYPos--;
                setShadowPiece();
            }
        }
    }

    // Move user piece down
    public void moveDown()
    {
        // Rows are scanned from the last one upward, so each cell moves into row j + 1 after that
        // row was handled. moved stays false when canMoveDown refuses or no user cell exists, and
        // then userPieceYPos is left unchanged.
        if ( !game.gameOver && !game.lifeLost && !game.paused )
        {
            boolean moved = false;
            boolean canMoveDown = canMoveDown();

            // Move down logic
            for ( int i = 0; i < 2; i++ )
            {
                for ( int j = bits[ 0 ].length - 1; j >= 0; j-- )
                {
                    if ( bits[ i ][ j ].state == PlanetConstants.BIT_STATE_USER && canMoveDown )
                    {
                        bits[ i ][ j + 1 ].state = PlanetConstants.BIT_STATE_USER;
                        bits[ i ][ j + 1 ].color = bits[ i ][ j ].color;

                        bits[ i ][ j ].state = PlanetConstants.BIT_STATE_EMPTY;

                        moved = true;
                    }
                }
            }

            if ( moved )
            {
                userPieceYPos++;
                setShadowPiece();
            }
        }
    }

    /**
     * Resets the snapshot before copyUserPiece refills it, so cells not set this time do not keep
     * an old shape.
     */
    private void clearUserPieceCopy()
    {
        for ( int i = 0; i < userPieceCopy.length; i++ )
        {
            for ( int j = 0; j < userPieceCopy[ 0 ].length; j++ )
            {
                userPieceCopy[ i ][ j ].state = PlanetConstants.BIT_STATE_EMPTY;
            }
        }
    }

    // Clear game board below the user piece lines
    public void clearBoard()
    {
        // Columns 2 onward become empty in every row, including CPU bits past barrier; the user
        // columns stay, and colors are left as they were.
        barrier = boardWidth;

        for ( int i = 2; i < bits.length; i++ )
        {
            for ( int j = 0; j < bits[ 0 ].length; j++ )
            {
                bits[ i ][ j ].state = PlanetConstants.BIT_STATE_EMPTY;
            }
        }
    }

    // Copy user piece for rotation
    public void copyUserPiece()
    {
        // Compacts the user cells into the 2 by 2 snapshot. counter counts rows that hold a user
        // cell in either column, and a cell is recorded before the increment for its row, so
        // userPieceCopy[i][k] describes column i in the k-th occupied row. Example: an L at (0,
        // 4), (0, 5) and (1, 4) fills [0][0], [0][1] and [1][0]. The piece must span at most two
        // rows.
        int counter;

        clearUserPieceCopy();

        for ( int i = 0; i < 2; i++ )
        {
            counter = 0;

            for ( int j = 0; j < bits[ 0 ].length; j++ )
            {
                if ( bits[ i ][ j ].state == PlanetConstants.BIT_STATE_USER )
                {
                    userPieceCopy[ i ][ counter ].state = PlanetConstants.BIT_STATE_USER;
                }

                if ( bits[ 0 ][ j ].state == PlanetConstants.BIT_STATE_USER
                        || bits[ 1 ][ j ].state == PlanetConstants.BIT_STATE_USER )
                {
                    counter++;
                }
            }
        }
    }

    /**
     * Returns the color of the last user cell found; cells of one piece are drawn with a single
     * color, so any of them gives it. The result is 0 when no user cell exists.
     */
    private int findUserPieceColor()
    {
        int color = 0;

        for ( int i = 0; i < 2; i++ )
        {
            for ( int j = 0; j < bits[ 0 ].length; j++ )
            {
                if ( bits[ i ][ j ].state == PlanetConstants.BIT_STATE_USER )
                {
                    color = bits[ i ][ j ].color;
                }
            }
        }

        return color;
    }

    // Rotate right user piece
    public void rotateUserPiece()
    {
        // Turns the piece using the snapshot from copyUserPiece, then takes a fresh snapshot and
        // redraws shadows. Type B toggles between a vertical pair in column 0 and a horizontal
        // pair in row userPieceYPos. Type C steps its L through four orientations inside the 2 by
        // 2 box at rows userPieceYPos and userPieceYPos + 1; types A and D are left as they are.
        if ( !game.gameOver && !game.lifeLost && !game.paused )
        {
            int color = findUserPieceColor();

            if ( userPieceType == PlanetConstants.USER_PIECE_TYPE_B )
            {
                // Regular rotate
                if ( userPieceYPos != bits[ 0 ].length - 1 )
                {
                    // A vertical pair (copy cells [0][0] and [0][1] set) becomes (0, pos) and (1,
                    // pos); a horizontal pair (copy cells [0][0] and [1][0] set) becomes (0, pos)
                    // and (0, pos + 1), the unused cell in each case being written as empty.
                    bits[ 0 ][ userPieceYPos ].state = PlanetConstants.BIT_STATE_USER;
                    bits[ 1 ][ userPieceYPos ].state = userPieceCopy[ 0 ][ 1 ].state;

                    bits[ 0 ][ userPieceYPos + 1 ].state = userPieceCopy[ 1 ][ 0 ].state;

                    bits[ 0 ][ userPieceYPos ].color = color;
                    bits[ 1 ][ userPieceYPos ].color = color;
                    bits[ 0 ][ userPieceYPos + 1 ].color = color;
                }
                else if ( userPieceYPos == bits[ 0 ].length - 1 )
                {
                    // Alternate rotate for edge pieces
                    clearUserPiece();

                    // A horizontal pair on the last row has no row below, so it is rebuilt as a
                    // vertical pair in the last two rows and userPieceYPos moves up one. Example:
                    // with boardHeight 10 the pair lands in rows 8 and 9.
                    bits[ 0 ][ bits[ 0 ].length - 2 ].state = PlanetConstants.BIT_STATE_USER;
                    bits[ 0 ][ bits[ 0 ].length - 1 ].state = PlanetConstants.BIT_STATE_USER;

                    bits[ 0 ][ bits[ 0 ].length - 2 ].color = color;
                    bits[ 0 ][ bits[ 0 ].length - 1 ].color = color;

                    userPieceYPos--;
                }

                copyUserPiece();
                setShadowPiece();
            }

            // Each board cell takes the snapshot cell a quarter turn away; the snapshot is
            // separate from the board, so writing one cell does not disturb the values still to be
            // read. Example: an L at (0, pos), (0, pos + 1) and (1, pos) becomes (0, pos), (0, pos
            // + 1) and (1, pos + 1).
            if ( userPieceType == PlanetConstants.USER_PIECE_TYPE_C )
            {
                // Regular rotate
                bits[ 0 ][ userPieceYPos ].state = userPieceCopy[ 1 ][ 0 ].state;
                bits[ 1 ][ userPieceYPos ].state = userPieceCopy[ 1 ][ 1 ].state;

                bits[ 0 ][ userPieceYPos + 1 ].state = userPieceCopy[ 0 ][ 0 ].state;
                bits[ 1 ][ userPieceYPos + 1 ].state = userPieceCopy[ 0 ][ 1 ].state;

                bits[ 0 ][ userPieceYPos ].color = color;
                bits[ 1 ][ userPieceYPos ].color = color;
                bits[ 0 ][ userPieceYPos + 1 ].color = color;
                bits[ 1 ][ userPieceYPos + 1 ].color = color;

                copyUserPiece();
                setShadowPiece();
            }
        }
    }

    public double getChanceOfNewCpuPiece()
    {
        return chanceOfNewCpuPiece;
    }

    /**
     * Takes effect on the next addCpuPiece call, which compares Math.random() with this value.
     */
    public void setChanceOfNewCpuPiece( double chanceOfNewCpuPiece )
    {
        this.chanceOfNewCpuPiece = chanceOfNewCpuPiece;
    }
}
