/*
 * Draws a block puzzle game onto a SurfaceView and turns touches into game commands. The
 * constructor loads every sprite once into bitmaps and sets up the rectangles used for the barrier
 * and progress bar. setGame and setActivity then supply the game state and the activity used at
 * game over. Each doDraw call locks the surface canvas and paints background, board cells,
 * clearing animations, piece queue, UFO, labels, barrier, progress bar, bonus bars and overlays in
 * that order, then posts the frame; it only draws while the surface callbacks report that the
 * surface exists. Touches go through a GestureDetector: onDown hit-tests fixed button rectangles
 * on the bottom row and calls the matching Game action, and onSingleTapUp resumes a paused game.
 */
package org.cyvezo.planetpuzzle.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.cyvezo.planetpuzzle.logic.Bit;
import org.cyvezo.planetpuzzle.logic.Game;
import org.cyvezo.planetpuzzle.logic.PlanetConstants;

/**
 * View that draws the game and handles touch input.
 */
public class PlanetSurfaceView extends SurfaceView implements SurfaceHolder.Callback,
        GestureDetector.OnGestureListener {


    private static final int SLIDER_WIDTH = 40;

    /**
     * Label text is kept as char arrays so doDraw can pass them to drawText with explicit counts
     * of 7 and 6, which match their lengths.
     */
    private char[] charPoints = {'P', 'o', 'i', 'n', 't', 's', ':'};
    private char[] charLevel = {'L', 'e', 'v', 'e', 'l', ':'};

    /**
     * paint is the default paint used for every bitmap; paintPoints is set to white in the
     * constructor and used for all text.
     */
    private Paint paint;
    private Paint paintPoints;
    /**
     * Holder of this view's surface; doDraw locks and posts its canvas, and it reports surface
     * creation and destruction to this view's callbacks.
     */
    private SurfaceHolder holder;
    /** Activity used to start the game over screens. */
    private Activity muzzleActivity;

    /**
     * Canvas of the frame being drawn; it is only valid between lockCanvas and unlockCanvasAndPost
     * inside doDraw.
     */
    private Canvas canvas;

    /**
     * The running game.
     */
    private Game game;
    /**
     * Turns raw touch events into the gesture callbacks below; onTouchEvent forwards every event
     * to it.
     */
    private GestureDetector gestureScanner;

    /**
     * Whether the surface exists and can be drawn on.
     */
    private boolean created;

    /**
     * Board grid of the current game, indexed by row then column; doDraw and drawAnim refresh it
     * from game.board.bits so drawBoard reads the current array.
     */
    private Bit[][] bits;

    /**
     * Barrier sprite rectangles; drawBarrier rewrites srcBarrier.bottom and dstBarrier.top each
     * frame so a shorter slice of the sprite is drawn, always ending at y 424.
     */
    private Rect srcBarrier;
    private Rect dstBarrier;

    /**
     * Progress bar rectangles; drawProgress rewrites both bottoms each frame to shorten the bar.
     */
    private Rect srcProgressBar;
    private Rect dstProgressBar;

    /**
     * Full-height bottoms of the progress source and destination rectangles, saved once so
     * drawProgress can recompute each bottom from the full value instead of shrinking it further
     * every frame.
     */
    private int srcProgressRight;
    private int dstProgressRight;

    /**
     * Pixel layout constants; MARGIN_LEFT is the left edge of the board, barrier and bonus bars,
     * and MARGIN_GRID is the top edge used by the barrier and bonus bars.
     */
    private static final int MARGIN_TOP = 5;
    private static final int MARGIN_BOTTOM = 45;
    private static final int MARGIN_BUTTONS = 25;
    private static final int MARGIN_QUEUE = 5;
    private static final int MARGIN_GRID = 72;
    /**
     * ARGB_8888 keeps an alpha channel at 32 bits per pixel; RGB_565 uses 16 bits per pixel with
     * no alpha, so sprites loaded with it are drawn fully opaque.
     */
    public static final Bitmap.Config DEFAULT_BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
    public static final Bitmap.Config FAST_BITMAP_CONFIG = Bitmap.Config.RGB_565;
    /**
     * Size of one cell in pixels; every board, queue and bonus-bar step moves by 17.
     */
    private static final int SIZE_BITS_HEIGHT = 17;
    private static final int SIZE_BITS_WIDTH = 17;
    private static final int MARGIN_LEFT = 106;

    private Bitmap bitUser;
    private Bitmap bitCpuA;
    private Bitmap bitCpuB;
    private Bitmap bitCpuC;
    private Bitmap bitCpuD;
    private Bitmap bitCpuE;

    private Bitmap lightningRightA;
    private Bitmap lightningRightB;
    private Bitmap lightningRightC;
    private Bitmap lightningRightD;
    private Bitmap lightningRightE;
    private Bitmap lightningRightF;
    private Bitmap lightningRightATwo;
    private Bitmap lightningRightBTwo;
    private Bitmap lightningRightCTwo;
    private Bitmap lightningRightDTwo;
    private Bitmap lightningRightETwo;
    private Bitmap lightningRightFTwo;

    private Bitmap bitCpuGreenA;

    private Bitmap bitCpuSpecialTimedelayA;
    private Bitmap bitCpuSpecialReverseA;
    private Bitmap bitCpuSpecialBombA;

    private Bitmap bitCpuSpecialBombGreenA;
    private Bitmap bitCpuSpecialReverseGreenA;
    private Bitmap bitCpuSpecialTimedelayGreenA;

    private Bitmap bitBomb;
    private Bitmap bitShadow;
    private Bitmap bitRotate;
    private Bitmap bitArrowLeft;
    private Bitmap bitArrowRight;
    private Bitmap bitShoot;
    private Bitmap bitBonusBar;
    private Bitmap bitProgressBar;
    private Bitmap bitProgressFrame;
    private Bitmap bitGrid;
    /**
     * Fixed screen positions, in pixels, of the text baselines and of the progress bar frame.
     */
    private int levelLabelX = 0;
    private int levelLabelY = 360;
    private int pointsLabelX = 0;
    private int pointsLabelY = 378;
    private int pointsDisplayX = 0;
    private int pointsDisplayY = 393;

    private int progressX = 0;
    private int progressY = 186;

    /**
     * Top-left corners of the control buttons, all on the row at y 424; onDown hit-tests each
     * corner plus the size of the matching button bitmap.
     */
    private int shootBtnX = 209;
    private int shootBtnY = 424;
    private int shootBombBtnX = 125;
    private int shootBombBtnY = 424;
    private int rotateBtnX = 71;
    private int rotateBtnY = 424;
    private int arrowRightBtnX = 0;
    private int arrowRightBtnY = 424;
    private int arrowLeftBtnX = 274;
    private int arrowLeftBtnY = 424;

    private Bitmap bitBackground;
    private Bitmap bitBarrier;
    private Bitmap bitUfo;

    private Bitmap bitGameOver;
    private Bitmap bitPaused;


    /**
     * Horizontal pixel position of the UFO's left edge; drawUfo draws the sprite at this x and y
     * 0.
     */
    public float ufoPos;
    /**
     * Current lightning animation frame, switched between 1 and 2 by increaseLightningFrameNr.
     */
    private int lightningFrameNr;

    /** Constructor. */
    public PlanetSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Allow input focus
        setFocusable(true);
        // The view itself is passed as the listener, so the detector calls onDown, onSingleTapUp
        // and the other gesture methods below.
        gestureScanner = new GestureDetector(this);
        // Stays false until surfaceCreated, so doDraw does nothing before the surface exists.
        this.created = false;
        // Prepare objects for drawing
        this.paint = new Paint();
        this.paintPoints = new Paint();
        paintPoints.setColor(Color.WHITE);
        // Registering this view as the holder's callback is what makes surfaceCreated and
        // surfaceDestroyed switch the created flag.
        this.holder = getHolder();
        holder.addCallback(this);
        // Load images
        loadGfx();

        // Source and destination are both 209 wide and 352 tall (x 106 to 315, y 72 to 424), so a
        // full barrier is drawn without scaling.
        srcBarrier = new Rect(0, 0, 209, 352);
        dstBarrier = new Rect(MARGIN_LEFT, MARGIN_GRID, 315, 424);

        srcProgressBar = new Rect(0, 0, 24, 156);
        // The destination sits 3 pixels right and 2 pixels down from the frame at progressX,
        // progressY and is 24 by 156, the same size as the source.
        dstProgressBar = new Rect(progressX + 3, progressY + 2, progressX
                + 27, progressY + 158);
        // progressbar bottom of source
        srcProgressRight = srcProgressBar.bottom;
        // progressbar bottom of destination
        dstProgressRight = dstProgressBar.bottom;

        // Centres the UFO on x 208 (102 + 106) using integer division; for example a 40-pixel-wide
        // sprite gives 102 - 20 + 106 = 188. loadGfx must already have run, since bitUfo is read
        // here.
        ufoPos = (102 - bitUfo.getWidth() / 2) + MARGIN_LEFT;
        lightningFrameNr = 1;

    }

    public void setUfoPos() {
    }

    public void setActivity(Activity activity) {
        this.muzzleActivity = activity;
    }

    /**
     * Must be called before the surface is created, because surfaceCreated calls doDraw, which
     * reads game without a null check.
     */
    public void setGame(Game game) {
        this.game = game;
        setUfoPos();
    }

    /** Create a bitmap with the resolution needed for this screen, instead of wasting memory at runtime..
     * @param bitmapConfig Configuration for the bitmap.
     * @param sprite Source of the data.
     * @return A bitmap.
     */
    public static Bitmap loadBitmap(Drawable sprite, Bitmap.Config bitmapConfig) {
        // Renders the drawable at its intrinsic size into a new bitmap of the requested config, so
        // later frames blit a ready bitmap instead of drawing the drawable again.
        int width = sprite.getIntrinsicWidth();
        int height = sprite.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, bitmapConfig);
        Canvas canvas = new Canvas(bitmap);
        sprite.setBounds(0, 0, width, height);
        sprite.draw(canvas);
        return bitmap;
    }


    /** Create a 16 bit per pixel bitmap.
     * @param sprite Source of the data.
     * @return A bitmap.
     */
    public static Bitmap loadBitmapFast(Drawable sprite) {
        return loadBitmap(sprite, FAST_BITMAP_CONFIG);
    }

    /** Create a bitmap with high quality.
     * @param sprite Source of the data.
     * @return A bitmap.
     */

    public static Bitmap loadBitmapDefault(Drawable sprite) {
        return loadBitmap(sprite, DEFAULT_BITMAP_CONFIG);
    }

    /**
     * Reads the game sprites from the resources.
     */
    private void loadGfx() {
        BitmapDrawable bitmapDrawable;

        // Each resource is drawn once into its own bitmap; sprites loaded through loadBitmapFast
        // are stored without alpha, the others keep transparency.
        bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.bitcpunormala);
        bitmapDrawable.setAntiAlias(false);
        bitmapDrawable.setDither(false);
        bitCpuA = loadBitmapDefault(bitmapDrawable);

        bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.bitcpunormalb);
        bitCpuB = loadBitmapDefault(bitmapDrawable);

        bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.bitcpunormalc);
        bitCpuC = loadBitmapDefault(bitmapDrawable);

        bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.bitcpunormald);
        bitCpuD = loadBitmapDefault(bitmapDrawable);

        bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.bitcpunormale);
        bitCpuE = loadBitmapDefault(bitmapDrawable);

        bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.bituser);
        bitUser = loadBitmapDefault(bitmapDrawable);

        bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.bitshadow);
        bitShadow = loadBitmapDefault(bitmapDrawable);

        bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.rotate);
        bitRotate = loadBitmapFast(bitmapDrawable);
        bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.ufo);

        bitUfo = loadBitmapDefault(bitmapDrawable);
        bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.background);
        bitBackground = loadBitmapFast(bitmapDrawable);
        bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.barrier);
        bitBarrier = loadBitmapFast(bitmapDrawable);

        bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.bonusbar);
        bitBonusBar = loadBitmapFast(bitmapDrawable);

        bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.paused);
        bitPaused = loadBitmapDefault(bitmapDrawable);

        bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.bitcpuspecialtimedelaya);
        bitCpuSpecialTimedelayA = loadBitmapDefault(bitmapDrawable);

        bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.bitcpuspecialreversea);
        bitCpuSpecialReverseA = loadBitmapDefault(bitmapDrawable);

        bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.bitcpuspecialbomba);
        bitCpuSpecialBombA = loadBitmapDefault(bitmapDrawable);
        bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.bitcpuspecialbombgreena);
        bitCpuSpecialBombGreenA = loadBitmapFast(bitmapDrawable);
        bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.shoot);
        bitShoot = loadBitmapFast(bitmapDrawable);

        bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.bitcpunormalgreena);
        bitCpuGreenA = loadBitmapDefault(bitmapDrawable);
        bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.bitcpuspecialtimedelaygreena);
        bitCpuSpecialTimedelayGreenA = loadBitmapDefault(bitmapDrawable);
        bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.bitcpuspecialreversegreena);
        bitCpuSpecialReverseGreenA = loadBitmapDefault(bitmapDrawable);

        bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.shootbomb);
        // btnShootBomb is declared at the end of the class; onDown uses its size for the
        // shoot-bomb hit test.
        btnShootBomb = loadBitmapFast(bitmapDrawable);
        bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.arrowleft);
        bitArrowLeft = loadBitmapFast(bitmapDrawable);
        bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.arrowright);
        bitArrowRight = loadBitmapFast(bitmapDrawable);

        bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.bitbomb);
        bitBomb = loadBitmapDefault(bitmapDrawable);
        bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.progressbar);
        bitProgressBar = loadBitmapFast(bitmapDrawable);
        bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.gameover);
        bitGameOver = loadBitmapDefault(bitmapDrawable);
    }

    /** Advance to the next animation frame for lightning sprites. */
    public void increaseLightningFrameNr() {
        // Switches between 1 and 2; any other value is left unchanged.
        if (lightningFrameNr == 2) {
            lightningFrameNr = 1;
        } else if (lightningFrameNr == 1) {
            lightningFrameNr = 2;
        }
    }

    /**
     * Draws the current clearing animation frame of each animating board cell.
     * @param canvas The canvas to draw on.
     */
    private void drawAnim(Canvas canvas) {
        // Only cells with clearAnimating set are drawn, and frameNr 0 to 4 picks bitCpuA to
        // bitCpuE; any other frame number draws nothing. Every row is walked with the length of
        // row 0.
        bits = game.board.bits;

        // Cell (i, j) goes to x 106 + 17j, y 40 + 17i, the same spot drawBoard uses, so the
        // animation frame covers the cell; for example i 2, j 3 gives (157, 74).
        for (int i = 0; i < bits.length; i++) {
            for (int j = 0; j < bits[0].length; j++) {
                if (bits[i][j].clearAnimating) {
                    if (bits[i][j].frameNr == 0) {
                        canvas.drawBitmap(bitCpuA, MARGIN_LEFT + j
                                * SIZE_BITS_WIDTH,
                                40 + i * SIZE_BITS_HEIGHT,
                                paint);
                    }
                    if (bits[i][j].frameNr == 1) {
                        canvas.drawBitmap(bitCpuB, MARGIN_LEFT + j
                                * SIZE_BITS_WIDTH,
                                40 + i * SIZE_BITS_HEIGHT,
                                paint);
                    }
                    if (bits[i][j].frameNr == 2) {
                        canvas.drawBitmap(bitCpuC, MARGIN_LEFT + j
                                * SIZE_BITS_WIDTH,
                                40 + i * SIZE_BITS_HEIGHT,
                                paint);
                    }
                    if (bits[i][j].frameNr == 3) {
                        canvas.drawBitmap(bitCpuD, MARGIN_LEFT + j
                                * SIZE_BITS_WIDTH,
                                40 + i * SIZE_BITS_HEIGHT,
                                paint);
                    }
                    if (bits[i][j].frameNr == 4) {
                        canvas.drawBitmap(bitCpuE, MARGIN_LEFT + j
                                * SIZE_BITS_WIDTH,
                                40 + i * SIZE_BITS_HEIGHT,
                                paint);
                    }
                }
            }
        }
    }

    private void drawQueue(Canvas canvas) {
        // Extra vertical offset added by earlier entries: each entry starts at i * 17 + yAdjust,
        // and one-row pieces add 17 while two-row pieces add 34. For a queue A, C, B the entries
        // start at y 0, 34 and 85.
        int yAdjust = 0;

        for (int i = 0; i < game.board.userPieceQueue.tupleQueue.length; i++) {

            // Type A is one cell. The type checks are separate ifs, so an entry matching none of
            // the four types draws nothing and leaves yAdjust unchanged.
            if (game.board.userPieceQueue.tupleQueue[i].type == PlanetConstants.USER_PIECE_TYPE_A) {
                // Colours other than yellow or green draw nothing, but the entry still moves later
                // entries down.
                if (game.board.userPieceQueue.tupleQueue[i].color == Color.YELLOW) {

                    canvas.drawBitmap(bitCpuA, 2,
                            i * SIZE_BITS_WIDTH + yAdjust, paint);
                }

                if (game.board.userPieceQueue.tupleQueue[i].color == Color.GREEN) {
                    canvas.drawBitmap(bitCpuGreenA, 2,
                            i * SIZE_BITS_WIDTH + yAdjust, paint);
                }
                yAdjust = yAdjust + 17;
            }
            // Type B is two cells side by side in one row.
            if (game.board.userPieceQueue.tupleQueue[i].type == PlanetConstants.USER_PIECE_TYPE_B) {
                if (game.board.userPieceQueue.tupleQueue[i].color == Color.YELLOW) {
                    canvas.drawBitmap(bitCpuA, 2,
                            i * SIZE_BITS_WIDTH + yAdjust, paint);
                    canvas.drawBitmap(bitCpuA, 2 + 17,
                            i * SIZE_BITS_WIDTH + yAdjust, paint);

                }

                if (game.board.userPieceQueue.tupleQueue[i].color == Color.GREEN) {
                    canvas.drawBitmap(bitCpuGreenA, 2,
                            i * SIZE_BITS_WIDTH + yAdjust, paint);
                    canvas.drawBitmap(bitCpuGreenA, 2 + 17,
                            i * SIZE_BITS_WIDTH + yAdjust, paint);
                }
                yAdjust = yAdjust + 17;
            }
            // Type C is three cells: two side by side with one more below the left cell.
            if (game.board.userPieceQueue.tupleQueue[i].type == PlanetConstants.USER_PIECE_TYPE_C) {
                if (game.board.userPieceQueue.tupleQueue[i].color == Color.YELLOW) {
                    canvas.drawBitmap(bitCpuA, 2,
                            i * SIZE_BITS_WIDTH + yAdjust + 17, paint);
                    canvas.drawBitmap(bitCpuA, 2,
                            i * SIZE_BITS_WIDTH + yAdjust, paint);
                    canvas.drawBitmap(bitCpuA, 2 + 17,
                            i * SIZE_BITS_WIDTH + yAdjust, paint);
                }
                if (game.board.userPieceQueue.tupleQueue[i].color == Color.GREEN) {
                    canvas.drawBitmap(bitCpuGreenA, 2,
                            i * SIZE_BITS_WIDTH + yAdjust + 17, paint);
                    canvas.drawBitmap(bitCpuGreenA, 2,
                            i * SIZE_BITS_WIDTH + yAdjust, paint);
                    canvas.drawBitmap(bitCpuGreenA, 2 + 17,
                            i * SIZE_BITS_WIDTH + yAdjust, paint);
                }

                yAdjust = yAdjust + 34;
            }

            // Type D is a two by two square.
            if (game.board.userPieceQueue.tupleQueue[i].type == PlanetConstants.USER_PIECE_TYPE_D) {
                if (game.board.userPieceQueue.tupleQueue[i].color == Color.YELLOW) {
                    canvas.drawBitmap(bitCpuA, 2,
                            i * SIZE_BITS_WIDTH + yAdjust + 17, paint);
                    canvas.drawBitmap(bitCpuA, 2,
                            i * SIZE_BITS_WIDTH + yAdjust, paint);
                    canvas.drawBitmap(bitCpuA, 2 + 17,
                            i * SIZE_BITS_WIDTH + yAdjust
                                    + 17, paint);
                    canvas.drawBitmap(bitCpuA, 2 + 17,
                            i * SIZE_BITS_WIDTH + yAdjust, paint);
                }
                if (game.board.userPieceQueue.tupleQueue[i].color == Color.GREEN) {
                    canvas.drawBitmap(bitCpuGreenA, 2,
                            i * SIZE_BITS_WIDTH + yAdjust + 17, paint);
                    canvas.drawBitmap(bitCpuGreenA, 2,
                            i * SIZE_BITS_WIDTH + yAdjust, paint);
                    canvas.drawBitmap(bitCpuGreenA, 2 + 17,
                            i * SIZE_BITS_WIDTH + yAdjust + 17, paint);
                    canvas.drawBitmap(bitCpuGreenA, 2 + 17,
                            i * SIZE_BITS_WIDTH + yAdjust, paint);
                }
                yAdjust = yAdjust + 34;
            }
        }
    }

    /**
     * Draw the spaceship.
     * @param canvas Canvas to draw on.
     */
    public void drawUfo(Canvas canvas) {
        // UFO is drawn at the top edge of the screen.
        canvas.drawBitmap(bitUfo, ufoPos, 0, paint);
    }

    private void drawBombs(Canvas canvas) {
        // A single bomb icon is drawn at a fixed spot whatever the game state.
        canvas.drawBitmap(bitBomb, 0, 386, paint);
    }

    public void doDraw() {
        // Drawing only while the surface exists keeps lockCanvas from being called on a destroyed
        // surface.
        if (created) {
            canvas = holder.lockCanvas(null);
            bits = game.board.bits;
            // The background covers the whole previous frame first, so everything later is painted
            // over it.
            canvas.drawBitmap(bitBackground, 0, 0, paint);

            drawBoard(canvas);
            // The clearing animation comes after the board so its frames sit on top of the cells.
            drawAnim(canvas);
            drawQueue(canvas);

            drawUfo(canvas);

            drawBombs(canvas);
            // Labels are drawn as text at fixed positions; the points value is passed as a char
            // array cut to PlanetConstants.CHARS_IN_POINTS characters.
            canvas.drawText(charPoints, 0, 7, pointsLabelX, pointsLabelY, paintPoints);
            canvas.drawText(game.getPointsChars(), 0, PlanetConstants.CHARS_IN_POINTS,
                    pointsDisplayX, pointsDisplayY, paintPoints);
            canvas.drawText(charLevel, 0, 6, levelLabelX, levelLabelY, paintPoints);

            // The barrier is painted after the board and labels, so it covers any cells beneath
            // it.
            drawBarrier(canvas);
            drawProgress(canvas);
            // ANIMATING shows only the bars; SHOWING adds the bonus label.
            if (game.bonusAnimState == PlanetConstants.BONUS_ANIM_STATE_ANIMATING) {
                drawBonusAnimation(canvas);
            }

            if (game.bonusAnimState == PlanetConstants.BONUS_ANIM_STATE_SHOWING) {
                drawBonusAnimation(canvas);
                drawBonus(canvas);

            }

            // Overlays come last so they sit above everything else; the paused image is skipped
            // when the game is over, so the two never show together.
            if (game.gameOver) {
                canvas.drawBitmap(bitGameOver, 100, 100, paint);
            }

            if (game.paused && !game.gameOver) {
                canvas.drawBitmap(bitPaused, 0, 100, paint);
            }
            // Posting hands the finished frame to the screen; the canvas must not be used after
            // this call.
            holder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Draws one bonus bar per grid row, up to and including game.bonusAnimFrame.
     * @param canvas Canvas to be drawn on
     */
    private void drawBonusAnimation(Canvas canvas) {
        int y;
        // Bars run from row 0 down to bonusAnimFrame inclusive, each 17 pixels below the previous
        // starting at y 72; for example frame 2 draws bars at y 72, 89 and 106, and a negative
        // frame draws none.
        for (int i = 0; i <= game.bonusAnimFrame; i++) {
            y = i * SIZE_BITS_HEIGHT + MARGIN_GRID;
            canvas.drawBitmap(bitBonusBar, MARGIN_LEFT, y, paint);
        }
    }

    /**
     *  Shows a label with the bonus points.
     *  @param canvas The canvas to draw the label on.
     */
    private void drawBonus(Canvas canvas) {
        // The shown bonus is bonusLine times 70; for example bonusLine 3 prints "Bonus: 210" at x
        // 110, y 70.
        canvas.drawText("Bonus: " + game.board.bonusLine * 70, MARGIN_LEFT + 4,
                70, paintPoints);
    }

    /** Draw the progress bar for the board quota.
     * @param canvas The canvas to draw the status bar on.
     */
    private void drawProgress(Canvas canvas) {
        // The bar is shortened by the quota fraction, and negative fractions are raised to 0. For
        // a 156-pixel-high bitmap and a quota of half maxQuota, 78 pixels are cut, so source rows
        // 0 to 78 are drawn to y 188 through 266.
        float fltProgress = (float) game.board.quota;
        fltProgress = fltProgress / game.board.maxQuota;
        fltProgress = Math.max(0, fltProgress);
        int intPixels = Math.round(bitProgressBar.getHeight() * fltProgress);
        srcProgressBar.bottom = srcProgressRight - intPixels;
        dstProgressBar.bottom = dstProgressRight - intPixels;

        canvas.drawBitmap(bitProgressBar, srcProgressBar, dstProgressBar, paint);

    }

    /** Draw the barrier below its current row.
     * @param canvas The canvas to draw the barrier on.
     */
    private void drawBarrier(Canvas canvas) {

        // The barrier slice shrinks by 17 pixels per row past row 2 and stays bottom-aligned. For
        // barrier 4: source bottom 352 - 34 = 318, destination top 72 + 34 = 106, so 318 rows are
        // drawn from 106 to 424 unscaled.
        srcBarrier.bottom = 352 - (game.board.barrier - 2) * SIZE_BITS_HEIGHT;
        dstBarrier.top = MARGIN_GRID + (game.board.barrier - 2) * SIZE_BITS_HEIGHT;

        canvas.drawBitmap(bitBarrier, srcBarrier, dstBarrier, paint);
    }


    /**
     * Shows the high score entry or the game over menu.
     */
    public void doGameOver() {
        // Draws one last frame so the final board stays visible behind the next screen.
        Log.d(this.getClass().getName(), "do game over");
        // Draw the game once before showing the game over screen.
        doDraw();
        // The stored activity from setActivity starts the screen, so setActivity must have been
        // called first.
        if (game.getHighScore().isHighScore(game.points)) {
            // The two request codes let the activity's onActivityResult tell the high score
            // entry apart from the game over menu.
            muzzleActivity.startActivityForResult(new Intent("org.cyvezo.muzzlepuzzle"
                    + ".HIGHSCOREENTRY"),
                    GuiConstants.REQUEST_CODE_HIGHSCOREENTRY);
        } else {
            muzzleActivity.startActivityForResult(new Intent("org.cyvezo.muzzlepuzzle"
                    + ".GAMEOVERMENU"), GuiConstants.REQUEST_CODE_GAMEOVERMENU);
        }
    }

    private void drawBoard(Canvas canvas) {
        // Each cell is drawn at x 106 + 17j, y 40 + 17i; rows are walked with the length of row 0.
        for (int i = 0; i < this.bits.length; i++) {
            for (int j = 0; j < this.bits[0].length; j++) {
                // Plain CPU, user and falling bits share the plain sprites. Special CPU bits use
                // the special sprites, a shadow is drawn whatever the color, and a bomb is drawn
                // at the start of a run of bomb cells.
                // Any other state, or a color other than yellow or green, draws nothing.
                if (bits[i][j].state == PlanetConstants.BIT_STATE_CPU_NORMAL) {
                    if (bits[i][j].color == Color.YELLOW) {

                        canvas.drawBitmap(bitCpuA, MARGIN_LEFT + (j * SIZE_BITS_WIDTH),
                                40 + (i * SIZE_BITS_HEIGHT), paint);
                    }
                    if (bits[i][j].color == Color.GREEN) {
                        canvas.drawBitmap(bitCpuGreenA, MARGIN_LEFT + (j * SIZE_BITS_WIDTH),
                                40 + (i * SIZE_BITS_HEIGHT), paint);
                    }
                }

                if (bits[i][j].state == PlanetConstants.BIT_STATE_CPU_TIMEDELAY) {
                    if (bits[i][j].color == Color.YELLOW) {
                        canvas.drawBitmap(bitCpuSpecialTimedelayA,
                                MARGIN_LEFT + (j * SIZE_BITS_WIDTH),
                                40 + (i * SIZE_BITS_HEIGHT), paint);
                    }
                    if (bits[i][j].color == Color.GREEN) {
                        canvas.drawBitmap(bitCpuSpecialTimedelayGreenA,
                                MARGIN_LEFT + (j * SIZE_BITS_WIDTH),
                                40 + (i * SIZE_BITS_HEIGHT), paint);
                    }
                }

                if (bits[i][j].state == PlanetConstants.BIT_STATE_CPU_REVERSE) {
                    if (bits[i][j].color == Color.YELLOW) {
                        canvas.drawBitmap(bitCpuSpecialReverseA,
                                MARGIN_LEFT + (j * SIZE_BITS_WIDTH),
                                40 + (i * SIZE_BITS_HEIGHT), paint);
                    }
                    if (bits[i][j].color == Color.GREEN) {
                        canvas.drawBitmap(bitCpuSpecialReverseGreenA,
                                MARGIN_LEFT + (j * SIZE_BITS_WIDTH),
                                40 + (i * SIZE_BITS_HEIGHT), paint);
                    }
                }

                if (bits[i][j].state == PlanetConstants.BIT_STATE_CPU_BOMB) {
                    if (bits[i][j].color == Color.YELLOW) {
                        canvas.drawBitmap(bitCpuSpecialBombA,
                                MARGIN_LEFT + (j * SIZE_BITS_WIDTH),
                                40 + (i * SIZE_BITS_HEIGHT), paint);
                    }
                    if (bits[i][j].color == Color.GREEN) {
                        canvas.drawBitmap(bitCpuSpecialBombGreenA,
                                MARGIN_LEFT + (j * SIZE_BITS_WIDTH),
                                40 + (i * SIZE_BITS_HEIGHT), paint);
                    }
                }

                if (bits[i][j].state == PlanetConstants.BIT_STATE_FALLING) {
                    if (bits[i][j].color == Color.YELLOW) {
                        canvas.drawBitmap(bitCpuA, MARGIN_LEFT + (j * SIZE_BITS_WIDTH),
                                40 + (i * SIZE_BITS_HEIGHT), paint);
                    }
                    if (bits[i][j].color == Color.GREEN) {
                        canvas.drawBitmap(bitCpuGreenA, MARGIN_LEFT + (j * SIZE_BITS_WIDTH),
                                40 + (i * SIZE_BITS_HEIGHT), paint);
                    }
                }

                if (bits[i][j].state == PlanetConstants.BIT_STATE_BOMB) {
                    // Checking j > 0 first keeps the left-neighbour lookup inside the row; a bomb
                    // in column 0 always starts a run.
                    if (j > 0) {
                        if (bits[i][j - 1].state != PlanetConstants.BIT_STATE_BOMB) {
                            // Draw the bomb only at the start of a run of bomb cells.
                            canvas.drawBitmap(bitBomb, MARGIN_LEFT + (j * SIZE_BITS_WIDTH),
                                    40 + (i * SIZE_BITS_HEIGHT), paint);
                        }
                    }
                    if (j == 0) {
                        canvas.drawBitmap(bitBomb, MARGIN_LEFT + (j * SIZE_BITS_WIDTH),
                                40 + (i * SIZE_BITS_HEIGHT), paint);
                    }
                }

                if (bits[i][j].state == PlanetConstants.BIT_STATE_USER) {
                    if (bits[i][j].color == Color.YELLOW) {
                        canvas.drawBitmap(bitCpuA, MARGIN_LEFT + (j * SIZE_BITS_WIDTH),
                                40 + (i * SIZE_BITS_HEIGHT), paint);
                    }
                    if (bits[i][j].color == Color.GREEN) {
                        canvas.drawBitmap(bitCpuGreenA, MARGIN_LEFT + (j * SIZE_BITS_WIDTH),
                                40 + (i * SIZE_BITS_HEIGHT), paint);
                    }
                }

                if (bits[i][j].state == PlanetConstants.BIT_STATE_SHADOW) {
                    canvas.drawBitmap(bitShadow, MARGIN_LEFT + (j * SIZE_BITS_WIDTH),
                            40 + (i * SIZE_BITS_HEIGHT), paint);
                }
            }
        }
    } // end DrawBoard

    /**
     * Called when the surface changes; nothing to do.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Called when the surface is created; draws the game once.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag is set before drawing because doDraw returns without drawing while it is false.
        created = true;
        doDraw();
    }

    /**
     * Called when the surface is destroyed; stops drawing.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        // From here on doDraw does nothing until the surface is created again.
        created = false;
    }

    /**
     * Lets callers check whether doDraw will actually draw.
     */
    public boolean getCreated() {
        return created;
    }

    /**
     * Handle touch events.  For now everything is in onDown.
     * @param me MotionEvent that has all the details
     *
     * @return true usually
     */
    public boolean onTouchEvent(MotionEvent me) {
        // Every event goes to the gesture detector; only onDown and onSingleTapUp change anything.
        return gestureScanner.onTouchEvent(me);
    }

    /**
     * A finger has touched on the surface view. Triggers the action of the
     * pressed control button.
     * @param me The motion event.
     * @return Always true.
     */
    public boolean onDown(MotionEvent me) {
        // Touches are ignored while paused. Buttons are checked in the order rotate, shoot, left
        // arrow, shoot bomb, right arrow, and only the first match acts. Bounds are strict, so a
        // touch exactly on a button edge, such as x 71 for rotate, misses it. The left arrow calls
        // moveDown and the right arrow calls moveUp.
        if (!game.paused) {
            if (Math.round(me.getY()) > rotateBtnY
                    && Math.round(me.getY()) < rotateBtnY + bitRotate.getHeight()
                    && Math.round(me.getX()) > rotateBtnX
                    && Math.round(me.getX()) < rotateBtnX + bitRotate.getWidth()) {
                game.rotateUserPiece();
            } else if (Math.round(me.getY()) > shootBtnY
                    && Math.round(me.getY()) < shootBtnY + bitShoot.getHeight()
                    && Math.round(me.getX()) > shootBtnX
                    && Math.round(me.getX()) < shootBtnX + bitShoot.getWidth()) {
                game.shoot();
            } else if (Math.round(me.getY()) > arrowLeftBtnY
                    && Math.round(me.getY()) < arrowLeftBtnY + bitArrowLeft.getHeight()
                    && Math.round(me.getX()) > arrowLeftBtnX
                    && Math.round(me.getX()) < arrowLeftBtnX + bitArrowLeft.getWidth()) {
                game.moveDown();
            } else if (Math.round(me.getY()) > shootBombBtnY
                    && Math.round(me.getY()) < shootBombBtnY + btnShootBomb.getHeight()
                    && Math.round(me.getX()) > shootBombBtnX
                    && Math.round(me.getX()) < shootBombBtnX + btnShootBomb.getWidth()) {
                game.shootBomb();
            } else if (Math.round(me.getY()) > arrowRightBtnY
                    && Math.round(me.getY()) < arrowRightBtnY + bitArrowRight.getHeight()
                    && Math.round(me.getX()) > arrowRightBtnX
                    && Math.round(me.getX()) < arrowRightBtnX + bitArrowRight.getWidth()) {
                game.moveUp();
            }
        }
        // Returning true keeps the detector receiving the rest of the gesture, which onSingleTapUp
        // needs.
        return true;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // Flings are consumed without any action.
        return true;
    }

    public void onLongPress(MotionEvent e) {

    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        // Scrolls are consumed without any action.
        return true;
    }

    public void onShowPress(MotionEvent me) {

    }

    /** Resume paused game. */
    public boolean onSingleTapUp(MotionEvent me) {
        // A tap while paused only resumes; onDown ignored the same touch, so no button fires with
        // it.
        if (game.paused) {
            game.setPaused(false);
        }
        return true;
    }

    /**
     * Shoot-bomb button sprite, loaded in loadGfx and used for drawing size checks in onDown.
     */
    private Bitmap btnShootBomb;

}
