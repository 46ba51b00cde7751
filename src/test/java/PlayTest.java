import java.util.Random;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Play and its rules. New Game is picked in MicroEmulator as the phone does; then the game loop is
 * ended and the test runs the game's own ticks on the canvas, with bricks and balls set where it
 * needs them.
 */
public class PlayTest
{
	private Phone	phone;
	private int[][]	grid;
	private int[]	ballX, ballY, ballDX, ballDY;
	private boolean[] ballStuck;

	@Before
	public void newGame() throws Exception
	{
		phone = new Phone();
		phone.waitState(3);
		phone.pressTo(Phone.SELECT, 5);
		phone.stop();
		// the phone hid the canvas as the MIDlet ended, which opened the game menu: Resume
		key(Phone.SELECT);
		assertEquals(5, phone.state());
		phone.set("random", new Random(1));
		grid = (int[][]) phone.get("grid");
		ballX = phone.ints("ballX");
		ballY = phone.ints("ballY");
		ballDX = phone.ints("ballDX");
		ballDY = phone.ints("ballDY");
		ballStuck = (boolean[]) phone.get("ballStuck");
	}

	/** Presses the key on the canvas, runs one tick, and lets it go. */
	private void key(int code) throws Exception
	{
		phone.call("keyPressed", code);
		phone.step(1);
		phone.call("keyReleased", code);
	}

	private void clearGrid()
	{
		for (int[] row : grid)
			java.util.Arrays.fill(row, 0);
	}

	private void ball(int x, int y, int dx, int dy)
	{
		ballX[0] = x;
		ballY[0] = y;
		ballDX[0] = dx;
		ballDY[0] = dy;
		ballStuck[0] = false;
	}

	private void stepUntil(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 200 && !condition.call(); i++)
			phone.step(1);
		assertTrue(what, condition.call());
	}

	private int score() throws Exception
	{
		return phone.integer("score");
	}

	@Test
	public void ballBouncesOffWallsPaddleAndBricksAndScoresItsCombo() throws Exception
	{
		clearGrid();
		ball(40, 100, -3, -5);
		stepUntil("a bounce off the left wall", () -> ballDX[0] > 0);
		assertTrue(ballX[0] >= 23);
		ball(140, 100, 3, -5);
		stepUntil("a bounce off the right wall", () -> ballDX[0] < 0);
		assertTrue(ballX[0] + 6 <= 151);
		ball(100, 40, 3, -5);
		stepUntil("a bounce off the ceiling", () -> ballDY[0] > 0);
		assertTrue(ballY[0] >= 27);

		// bricks in rows 10 and 12 of column 4, the ball below them going up
		grid[10][4] = 1;
		grid[12][4] = 1;
		phone.set("bricksLeft", 3);
		ball(90, 120, 0, -5);
		stepUntil("the first brick hit", () -> grid[12][4] == 0);
		assertTrue(ballDY[0] > 0);
		assertEquals(116, score());
		ball(90, 120, 0, -5);
		stepUntil("the second brick hit", () -> grid[10][4] == 0);
		assertEquals(116 + 132, score());

		// onto the paddle, which sends it back up and restarts the combo
		int paddleX = phone.integer("paddleX");
		ball(paddleX + 10, 150, 1, 5);
		stepUntil("a bounce off the paddle", () -> ballDY[0] < 0);
		assertEquals(0, phone.integer("comboCount"));
		assertEquals(1, phone.integer("ballCount"));
		assertEquals(3, phone.integer("lives"));
	}

	@Test
	public void eachItemFallsAndActsWhenThePaddleCatchesIt() throws Exception
	{
		int paddleY = phone.integer("paddleY");
		phone.call("spawnItem", 30, 60, 0);
		phone.step(1);
		assertEquals(63, phone.ints("itemY")[0]);
		phone.set("itemCount", 0);

		int[] lives = new int[1];
		for (int kind = 0; kind < 15; kind++)
		{
			phone.call("loadLevel", 0);
			phone.step(1);
			if (kind == 10 || kind == 11 || kind == 14)
			{
				key(Phone.KEY5);
			}
			lives[0] = phone.integer("lives");
			int dy = ballDY[0];
			phone.call("spawnItem", phone.integer("paddleX") + 10, paddleY - 9, kind);
			phone.step(1);
			assertEquals("item " + kind + " caught", 0, phone.integer("itemCount"));
			switch (kind)
			{
				case 0:
					assertEquals(2, phone.ints("ballSizeIdx")[0]);
					break;
				case 1:
					assertEquals(0, phone.ints("ballSizeIdx")[0]);
					break;
				case 2:
					assertTrue((Boolean) phone.get("bulletMode"));
					break;
				case 3:
					assertTrue((Boolean) phone.get("fireMode"));
					break;
				case 4:
					assertEquals(44, phone.integer("paddleWidth"));
					break;
				case 5:
					assertEquals(36, phone.integer("paddleWidth"));
					break;
				case 6:
					phone.call("keyPressed", Phone.LEFT);
					assertEquals(Phone.RIGHT, phone.integer("keyCode"));
					phone.call("keyReleased", Phone.LEFT);
					break;
				case 7:
					boolean jitter = false;
					phone.call("keyPressed", Phone.RIGHT);
					for (int i = 0; i < 8; i++)
					{
						int x = phone.integer("paddleX");
						phone.step(1);
						jitter |= phone.integer("paddleX") - x != 6;
					}
					phone.call("keyReleased", Phone.RIGHT);
					assertTrue(jitter);
					break;
				case 8:
					assertEquals(lives[0] + 1, phone.integer("lives"));
					break;
				case 9:
					assertEquals(lives[0] - 1, phone.integer("lives"));
					break;
				case 10:
					assertEquals(dy * 5 >> 2, ballDY[0]);
					break;
				case 11:
					assertEquals(dy * 3 >> 2, ballDY[0]);
					break;
				case 12:
					ball(ballX[0], paddleY - 20, 1, 5);
					stepUntil("the sticky paddle to hold the ball", () -> ballStuck[0]);
					assertEquals(0, ballDY[0]);
					break;
				case 13:
					clearGrid();
					int col = (phone.integer("paddleX") + 4 - 23) / 16;
					grid[5][col] = 1;
					phone.set("bricksLeft", 2);
					phone.call("keyPressed", Phone.KEY5);
					stepUntil("a bullet to break the brick", () -> grid[5][col] == 0);
					phone.call("keyReleased", Phone.KEY5);
					break;
				case 14:
					assertEquals(3, phone.integer("ballCount"));
					break;
			}
		}
	}
}
