/*
 * Tests play rules by running the game's own tick directly instead of its thread. Setup picks New
 * Game in MicroEmulator, stops the loop, resumes from the game menu that hiding the canvas opened,
 * and seeds the canvas's Random so runs repeat. It keeps the canvas's own grid and ball arrays, so
 * writing to them moves bricks and balls in the game itself. Each test places what it needs and
 * steps ticks until a condition holds, or calls canvas methods such as hitBrick, bounceBall and
 * addScore by name.
 */
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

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
	/**
	 * These are the canvas's own array objects, not copies, so assignments here change the game's
	 * state.
	 */
	private int[][]	grid;
	private int[]	ballX, ballY, ballDX, ballDY;
	private boolean[] ballStuck;

	@Before
	public void newGame() throws Exception
	{
		phone = new Phone();
		phone.waitState(3);
		// Play must be reached before the loop stops, because after that, keys only take effect
		// through step.
		phone.pressTo(Phone.SELECT, 5);
		phone.stop();
		// the phone hid the canvas as the MIDlet ended, which opened the game menu: Resume
		key(Phone.SELECT);
		assertEquals(5, phone.state());
		// A fixed seed makes every random choice the game draws the same in each run.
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
		// The key is down for exactly one tick, so a single press is seen once.
		phone.call("keyPressed", code);
		phone.step(1);
		phone.call("keyReleased", code);
	}

	/**
	 * bricksLeft is left alone, so each test sets it to match the bricks it places.
	 */
	private void clearGrid()
	{
		for (int[] row : grid)
			Arrays.fill(row, 0);
	}

	/**
	 * Unsticking ball 0 lets the next tick move it by dx and dy, not with the paddle.
	 */
	private void ball(int x, int y, int dx, int dy)
	{
		ballX[0] = x;
		ballY[0] = y;
		ballDX[0] = dx;
		ballDY[0] = dy;
		ballStuck[0] = false;
	}

	private void stepUntil(String what, Callable<Boolean> condition) throws Exception
	{
		// Capped at 200 ticks, so a rule that never fires fails the assertion instead of hanging.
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
		// The walls: the left at x 23, the right at 151 for a ball 6 wide, and the ceiling at y
		// 27.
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
		// Columns are 16 wide from x 23, so x 90 is column 4. Rows are 6 high from y 27, so the
		// ball rising from y 120 meets row 12 before row 10.
		grid[12][4] = 1;
		phone.set("bricksLeft", 3);
		ball(90, 120, 0, -5);
		stepUntil("the first brick hit", () -> grid[12][4] == 0);
		assertTrue(ballDY[0] > 0);
		// Both hits come with no paddle bounce between them, so the second scores 16 more than the
		// first: 116, then 132.
		assertEquals(116, score());
		ball(90, 120, 0, -5);
		stepUntil("the second brick hit", () -> grid[10][4] == 0);
		assertEquals(116 + 132, score());

		// onto the paddle, which sends it back up and restarts the combo
		int paddleX = phone.integer("paddleX");
		ball(paddleX + 10, 150, 1, 5);
		stepUntil("a bounce off the paddle", () -> ballDY[0] < 0);
		// A paddle bounce resets comboCount to 0, and one ball and all 3 lives remain.
		assertEquals(0, phone.integer("comboCount"));
		assertEquals(1, phone.integer("ballCount"));
		assertEquals(3, phone.integer("lives"));
	}

	@Test
	public void eachItemFallsAndActsWhenThePaddleCatchesIt() throws Exception
	{
		int paddleY = phone.integer("paddleY");
		// An item at y 60 falls 3 per tick (63 after one). Zeroing itemCount then drops it before
		// the loop.
		phone.call("spawnItem", 30, 60, 0);
		phone.step(1);
		assertEquals(63, phone.ints("itemY")[0]);
		phone.set("itemCount", 0);

		for (int kind = 0; kind < 15; kind++)
		{
			// Reloading level 0 and taking one tick resets the board before each of the 15 kinds.
			// Kinds 10, 11 and 14 act on a moving ball, so it is launched first.
			phone.call("loadLevel", 0);
			phone.step(1);
			if (kind == 10 || kind == 11 || kind == 14)
				key(Phone.KEY5);
			int lives = phone.integer("lives");
			int dy = ballDY[0];
			// Spawned 9 above the paddle over its left part, the item is caught within one tick,
			// which empties itemCount.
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
					assertTrue((Boolean) phone.get("penetrateMode"));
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
					// With reversed controls, a LEFT press is stored as RIGHT.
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
						// The paddle normally moves 6 per tick. Any tick out of eight that moves
						// otherwise shows the jitter.
						jitter |= phone.integer("paddleX") - x != 6;
					}
					phone.call("keyReleased", Phone.RIGHT);
					assertTrue(jitter);
					break;
				case 8:
					assertEquals(lives + 1, phone.integer("lives"));
					break;
				case 9:
					assertEquals(lives - 1, phone.integer("lives"));
					break;
				case 10:
					// The speed-up scales dy by 5/4 with an arithmetic shift, so a dy of -5 gives
					// -25 >> 2 = -7.
					assertEquals(dy * 5 >> 2, ballDY[0]);
					break;
				case 11:
					// The slow-down scales dy by 3/4, so a dy of -5 gives -15 >> 2 = -4.
					assertEquals(dy * 3 >> 2, ballDY[0]);
					// a slow ball on its way down keeps falling
					ball(ballX[0], 60, 0, 1);
					phone.call("spawnItem", phone.integer("paddleX") + 10, paddleY - 9, kind);
					phone.step(1);
					// 1 * 3 >> 2 would be 0 and stop the ball, but dy stays 1.
					assertEquals(1, ballDY[0]);
					break;
				case 12:
					ball(ballX[0], paddleY - 20, 1, 5);
					// The sticky paddle catches a falling ball and holds it with dy 0.
					stepUntil("the sticky paddle to hold the ball", () -> ballStuck[0]);
					assertEquals(0, ballDY[0]);
					break;
				case 13:
					clearGrid();
					// The bullet's x is paddleX + 4. Subtracting the left edge 23 and dividing by
					// the column width 16 gives its column.
					int col = (phone.integer("paddleX") + 4 - 23) / 16;
					grid[5][col] = 1;
					phone.set("bricksLeft", 2);
					phone.call("keyPressed", Phone.KEY5);
					stepUntil("a bullet to break the brick", () -> grid[5][col] == 0);
					phone.call("keyReleased", Phone.KEY5);
					break;
				case 14:
					// The multi-ball item leaves three balls in play.
					assertEquals(3, phone.integer("ballCount"));
					break;
			}
		}
	}

	@Test
	public void losingTheLastBallTakesALifeAndTheLastLifeEndsTheGame() throws Exception
	{
		// A ball below the paddle and falling can't be caught, so it is lost.
		ball(140, 170, 0, 5);
		// 5 pressed and let go with no ball on the paddle launches none later
		key(Phone.KEY5);
		stepUntil("a life to go", () -> phone.integer("lives") == 2);
		// One tick after the life goes, a new ball sits on the paddle, 6 above paddleY.
		phone.step(1);
		assertEquals(1, phone.integer("ballCount"));
		assertTrue(ballStuck[0]);
		assertEquals(phone.integer("paddleY") - 6, ballY[0]);

		phone.set("lives", 1);
		ball(140, 170, 0, 5);
		stepUntil("Game Over", () -> phone.state() == 14);
		// Game Over (state 14) lasts 39 more ticks after the tick that entered it. The next tick
		// returns to the main menu, with lives back at 3.
		phone.step(39);
		assertEquals(14, phone.state());
		phone.step(1);
		assertEquals(3, phone.state());
		assertEquals(3, phone.integer("lives"));

		key(Phone.SELECT);
		// The tick after SELECT on the main menu starts play.
		phone.step(1);
		assertEquals(5, phone.state());
		phone.set("lives", 1);
		ball(140, 170, 0, 5);
		stepUntil("Game Over", () -> phone.state() == 14);
		// The left soft key leaves Game Over at once for the main menu.
		key(Phone.SOFT_LEFT);
		assertEquals(3, phone.state());
	}

	@Test
	public void breakingTheLastBrickThatCountsClearsTheLevel() throws Exception
	{
		clearGrid();
		grid[10][4] = 1;
		// A type-23 brick isn't counted, so breaking the single type-1 brick with bricksLeft at 1
		// clears the level (state 10).
		grid[10][6] = 23;
		phone.set("bricksLeft", 1);
		phone.set("lives", 2);
		ball(90, 120, 0, -5);
		stepUntil("the level clear screen", () -> phone.state() == 10);
		// The left soft key loads level 1: 24 bricks, a type-4 brick at row 2, column 0, and the 2
		// lives carried over.
		key(Phone.SOFT_LEFT);
		assertEquals(5, phone.state());
		assertEquals(1, phone.integer("level"));
		assertEquals(24, phone.integer("bricksLeft"));
		assertEquals(4, grid[2][0]);
		assertEquals(2, phone.integer("lives"));

		// the thirtieth level is followed by the first
		phone.call("loadLevel", 29);
		grid[2][0] = 1;
		phone.set("bricksLeft", 1);
		// Breaking the last counted brick of level 29 and going on loads level 0.
		phone.call("hitBrick", 2, 0, 0, false);
		key(Phone.SOFT_LEFT);
		assertEquals(0, phone.integer("level"));
		assertEquals(24, phone.integer("bricksLeft"));
	}

	private int hitsToBreak(int row, int type) throws Exception
	{
		grid[row][0] = type;
		int hits = 0;
		// Capped at five hits, so a brick that never breaks can't loop forever.
		while (grid[row][0] != 0 && hits < 5)
		{
			phone.call("hitBrick", row, 0, 0, false);
			hits++;
		}
		return hits;
	}

	@Test
	public void hitBrickBreaksEachTypeByItsRule() throws Exception
	{
		clearGrid();
		phone.set("bricksLeft", 100);
		// Hits needed per type: 9 takes 1, 10 takes 2, 15 takes 2, 16 takes 3, 21 takes 3, 22
		// takes 1 when hit this way. Six bricks broken take bricksLeft from 100 to 94: one per
		// brick, not per hit.
		assertEquals(1, hitsToBreak(0, 9));
		assertEquals(2, hitsToBreak(1, 10));
		assertEquals(2, hitsToBreak(2, 15));
		assertEquals(3, hitsToBreak(3, 16));
		assertEquals(3, hitsToBreak(4, 21));
		assertEquals(1, hitsToBreak(5, 22));
		assertEquals(94, phone.integer("bricksLeft"));

		grid[6][0] = 23;
		// A type-23 brick stays. The hit only adds an explosion and counts nothing.
		phone.call("hitBrick", 6, 0, 0, false);
		assertEquals(23, grid[6][0]);
		assertEquals(1, phone.integer("explosionCount"));
		assertEquals(94, phone.integer("bricksLeft"));

		// a cross of 24s: the hit one goes, and the fire spreads one cell a pass, all four ways
		grid[8][3] = 24;
		grid[8][2] = 24;
		grid[8][4] = 24;
		grid[7][3] = 24;
		grid[9][3] = 24;
		grid[10][3] = 24;
		grid[9][4] = 1;
		// The hit 24 goes at once. Each spreadFire pass then removes the 24s next to burning
		// cells, up, down, left and right.
		phone.call("hitBrick", 8, 3, 0, false);
		assertEquals(0, grid[8][3]);
		phone.call("spreadFire");
		assertEquals(0, grid[8][2] + grid[8][4] + grid[7][3] + grid[9][3]);
		// The cell two away survives the first pass and goes in the second. The type-1 brick
		// beside the fire stays, so fire takes only 24s. Six 24s gone: 94 to 88.
		assertEquals(24, grid[10][3]);
		phone.call("spreadFire");
		assertEquals(0, grid[10][3]);
		assertEquals(1, grid[9][4]);
		assertEquals(88, phone.integer("bricksLeft"));

		// a penetrating ball takes a brick at once and goes on
		phone.set("penetrateMode", true);
		phone.set("ballFlashing", true);
		grid[11][3] = 21;
		ball(80, 100, 3, -5);
		// Row 11's lower edge is 27 + 12 * 6 = 99. A penetrating ball breaks a three-hit brick in
		// one hit and keeps its dy of -5.
		phone.call("bounceBall", 0, 1, 27 + 12 * 6, 11, 3, 0);
		assertEquals(0, grid[11][3]);
		assertEquals(-5, ballDY[0]);
		phone.set("penetrateMode", false);

		// a fire ball takes the 3 x 3 block around the hit, 23 too
		for (int row = 13; row <= 15; row++)
			for (int col = 3; col <= 5; col++)
				grid[row][col] = 16;
		grid[13][3] = 23;
		grid[14][6] = 1;
		phone.set("fireMode", true);
		// The fire ball clears all nine cells of the 3 x 3 block, the 23 included, so bricksLeft
		// drops by nine: 88 to 79. The cell outside the block stays, and fireMode is used up.
		phone.call("hitBrick", 14, 4, 0, false);
		for (int row = 13; row <= 15; row++)
			for (int col = 3; col <= 5; col++)
				assertEquals(0, grid[row][col]);
		assertEquals(1, grid[14][6]);
		assertFalse((Boolean) phone.get("fireMode"));
		assertEquals(79, phone.integer("bricksLeft"));

		phone.set("bricksLeft", 1);
		// Breaking a brick with bricksLeft at 1 clears the level (state 10).
		phone.call("hitBrick", 14, 6, 0, false);
		assertEquals(10, phone.state());
	}

	@Test
	public void type22TakesAHitOnlyOnItsTopOrFromFire() throws Exception
	{
		clearGrid();
		phone.set("bricksLeft", 10);
		grid[5][3] = 22;
		ball(80, 100, 3, -5);
		// Row 5 spans y 57 to 63, and column 3 starts at x 71. The hits below it (y 63) and on its
		// left side (x 65 for a 6-wide ball) don't break it; each only adds an explosion.
		phone.call("bounceBall", 0, 1, 27 + 6 * 6, 5, 3, 0);
		ball(70, 50, 3, 5);
		phone.call("bounceBall", 0, 2, 71 - 6, 5, 3, 0);
		assertEquals(22, grid[5][3]);
		assertEquals(2, phone.integer("explosionCount"));
		ball(80, 50, 3, 5);
		// The ball's bottom at the row's top, 51 + 6 = 57, breaks it.
		phone.call("bounceBall", 0, 0, 27 + 5 * 6 - 6, 5, 3, 0);
		assertEquals(0, grid[5][3]);

		grid[5][3] = 22;
		phone.set("fireMode", true);
		ball(80, 100, 3, -5);
		// With fireMode on, the same hit from below breaks it.
		phone.call("bounceBall", 0, 1, 27 + 6 * 6, 5, 3, 0);
		assertEquals(0, grid[5][3]);
	}

	@Test
	public void addScoreCapsAHitAndGivesOneLifeEachFiftyThousand() throws Exception
	{
		phone.set("score", 49950);
		// Crossing 50000 (49950 + 150 = 50100) gives a fifth... gives one life, 3 to 4, and 200
		// more gives none.
		phone.call("addScore", 150);
		assertEquals(50100, score());
		assertEquals(4, phone.integer("lives"));
		phone.call("addScore", 200);
		assertEquals(50250, score());
		assertEquals(4, phone.integer("lives"));
		// The jump past 100000 made by setting score directly is caught up one life per call: +150
		// reaches 150100 for the fifth life, +1 the sixth.
		phone.set("score", 149950);
		phone.call("addScore", 150);
		assertEquals(5, phone.integer("lives"));
		phone.call("addScore", 1);
		assertEquals(6, phone.integer("lives"));
	}

	@Test
	public void wrappedTextBreaksOnWidthAndNewLine() throws Exception
	{
		// drawText needs a Graphics. An offscreen image provides one while the loop is stopped.
		phone.set("graphics", javax.microedition.lcdui.Image.createImage(176, 208).getGraphics());
		int w = ((javax.microedition.lcdui.Font) phone.get("font")).charWidth('a');
		// With a width of five 'a's, "aaa bbb" can't fit on one line. It breaks after "aaa " at
		// index 4, then at the newline, so "cc" starts at 8: three lines.
		phone.call("drawText", "aaa bbb\ncc", 0, 4, 54, 5 * w, 110);
		assertEquals(3, phone.integer("textLines"));
		int[] breaks = phone.ints("textBreaks");
		assertEquals(4, breaks[1]);
		assertEquals(8, breaks[2]);
	}
}
