/*
 * A JUnit 3 test that round-trips a game snapshot through Java object serialization and checks
 * that the restored copy matches. setUp builds a fresh Game; testSave changes one cell and the
 * score, packs board, timer and cpuPieceadder values into a SaveObject, writes it to memory, reads
 * it back and compares selected fields. A helper prints the board grid as text.
 */
package org.cyvezo.planetpuzzle.tests;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import junit.framework.TestCase;

import org.cyvezo.planetpuzzle.client.SaveObject;
import org.cyvezo.planetpuzzle.logic.Game;

public class CheckFullTest extends TestCase 
{
	
	/**
	 * JUnit 3 calls setUp before each test method, so every test starts from a new Game.
	 */
	private Game game;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		
		game = new Game();
	}

	/**
	 * Builds a SaveObject from a fresh Game, serializes it as the save-game file holds it, and
	 * checks that the read-back copy carries the game's values.
	 */
	public void testSave() throws Exception {
		System.out.println("hashcode: " + game.hashCode());
		// Values chosen by the test, so the asserts below check numbers set on purpose and not
		// only the game's own.
		game.board.bits[5][3].state = 201;
		game.points = 4321;
		
		// Arguments must follow the constructor's parameter order, because a swap of same-typed
		// values still compiles; the getter asserts below catch only some of these swaps.
		SaveObject saved = new SaveObject(
		game.board.bits,
		game.level,
		game.world,
		game.board.barrier,
		game.board.quota,
		game.points,
		game.board.userPieceQueue,
		game.board.userPieceYPos,
		game.board.userPieceCopy,
		game.board.userPieceType,
		game.board.cpuCloserDelay,
		game.bonusAnimState,
		game.bonusAnimFrame,
		game.bonus,
		game.board.bonusLine,
		game.planetTimer.reverseIterations,
		game.planetTimer.timedelayIterations,
		game.specialsState,
		game.board.boardWidth,
		game.board.boardHeight,
		game.board.maxQuota,
		game.board.cpuPieceadder.cpuPieceMaxHeight,
		game.board.cpuPieceadder.cpuPieceMinHeight,
		game.board.getChanceOfNewCpuPiece(),
		game.gameOver,
		game.gameCompleted,
		game.board.cpuPieceadder.getMaxReverse(),
		game.board.cpuPieceadder.getMaxBombs(),
		game.board.cpuPieceadder.getMaxTimedelay(),
		game.board.cpuPieceadder.getReverses(),
		game.board.cpuPieceadder.getReversesDone(),
		game.board.cpuPieceadder.getBombs(),
		game.board.cpuPieceadder.getBombsDone(),
		game.board.cpuPieceadder.getTimedelays(),
		game.board.cpuPieceadder.getTimedelaysDone(),
		game.lives
		);
		
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Writing and reading back makes SaveObject and everything it reaches go through
		// Serializable; any member that is not serializable makes writeObject throw and fails the
		// test.
		new ObjectOutputStream(bytes).writeObject(saved);
		SaveObject so = (SaveObject) new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray())).readObject();

		assertEquals(201, so.getBits()[5][3].state);
		// Checks the first dimension of the restored grid against boardWidth.
		assertEquals(game.board.boardWidth, so.getBits().length);
		assertEquals(4321, so.getPoints());
		assertEquals(game.board.quota, so.getQuota());
		assertEquals(game.board.cpuCloserDelay, so.getCpuCloserDelay());
		assertEquals(game.board.getChanceOfNewCpuPiece(), so.getChanceOfNewCpuPiece());
		// Compares only the type of the first queue entry.
		assertEquals(game.board.userPieceQueue.tupleQueue[0].type,
				so.getUserPieceQueue().tupleQueue[0].type);
		assertEquals(game.board.cpuPieceadder.getMaxBombs(), so.getMaxBombs());
		// Compares array lengths only, not contents.
		assertEquals(game.board.cpuPieceadder.getBombs().length, so.getBombs().length);
		assertEquals(game.specialsState, so.getGameSpecialsState());
		assertEquals(game.lives, so.getLives());
	}
	
	private void printBoard()
	{
		//x is rows, y is columns
		for(int x=0; x<game.board.bits.length; x++)
		{
			// Takes the column count from row 0, so the loop assumes a rectangular grid.
			for(int y=0; y<game.board.bits[0].length; y++)
			{
				// Each state from 200 to 208 prints one symbol; any other state prints nothing,
				// which shortens that row.
				if(game.board.bits[x][y].state == 200) System.out.print("-");
				if(game.board.bits[x][y].state == 201) System.out.print("o");
				if(game.board.bits[x][y].state == 202) System.out.print("\u00f8");
				if(game.board.bits[x][y].state == 203) System.out.print("!");
				if(game.board.bits[x][y].state == 204) System.out.print("+");
				if(game.board.bits[x][y].state == 208) System.out.print("x");
				if(game.board.bits[x][y].state == 207) System.out.print("*");
				if(game.board.bits[x][y].state == 205) System.out.print("#");
				if(game.board.bits[x][y].state == 206) System.out.print("\u00a4");
			}
			// Ends each row with its index.
			System.out.println(x);
		}
		
		System.out.println("+++++++++++++++++++++++++++++++++");
	}

}
