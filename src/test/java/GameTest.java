/*
 * Drives the game's screens end to end in MicroEmulator by key presses, with no fixed sleeps. Each
 * test gets a fresh Phone that starts CApp and waits for the main menu (state 3). Each key is held
 * until a canvas field, read by reflection, shows the game has seen it, and only then released.
 * The helpers pick menu items by stepping DOWN, wait out a screen's opening before sending input,
 * and close screens with a soft key. After each test the game loop is ended and the MIDlet is
 * awaited, so the next Phone finds a new one.
 */
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** The screens of the game as CApp starts it in MicroEmulator, driven by key presses. */
public class GameTest
{
	private Phone	phone;

	@Before
	public void startAtTheMainMenu() throws Exception
	{
		// Phone's constructor returns once CApp's canvas is current, but the canvas is still
		// loading, so the test also waits for state 3.
		phone = new Phone();
		phone.waitState(3);
	}

	@After
	public void stop() throws Exception
	{
		// Waiting for the MIDlet to end matters: the next test's Phone detects its own start by
		// seeing a different current MIDlet.
		phone.stop();
	}

	/**
	 * Steps DOWN one item per press, holding each press until menuIndex leaves the value it had
	 * before it, so one press can't count as two. The menu wraps, so any index the menu holds is
	 * reached; an index it lacks would loop forever.
	 */
	private void choose(int index) throws Exception
	{
		while (phone.integer("menuIndex") != index)
		{
			// The lambda needs an effectively final copy, and the press must compare against the
			// value from before it.
			int from = phone.integer("menuIndex");
			phone.press(Phone.DOWN, () -> phone.integer("menuIndex") != from);
		}
	}

	private void newGame() throws Exception
	{
		choose(0);
		// Item 0 with SELECT goes straight into play (state 5).
		phone.pressTo(Phone.SELECT, 5);
	}

	private void waitForInput() throws Exception
	{
		// Input sent while a screen's transitionTimer is still below 12 is not relied on. The
		// extra tick lets the next key land on a frame after the screen is open.
		Phone.waitFor("the screen to open", () -> phone.integer("transitionTimer") >= 12);
		phone.ticks(1);
	}

	/** The soft key starts the closing animation; the screen that opened this one follows. */
	private void close(int softKey, int opener) throws Exception
	{
		// The closing flag proves the soft key was taken before the key is released. The opener's
		// state then follows once the animation ends.
		phone.press(softKey, () -> (Boolean) phone.get("closing"));
		phone.waitState(opener);
	}

	@Test
	public void mainMenuWrapsAndOpensItsItems() throws Exception
	{
		// From index 0, UP wraps to 4 and DOWN wraps back to 0, so the main menu has five items, 0
		// to 4.
		phone.press(Phone.UP, () -> phone.integer("menuIndex") == 4);
		phone.press(Phone.DOWN, () -> phone.integer("menuIndex") == 0);
		phone.press(Phone.DOWN, () -> phone.integer("menuIndex") == 1);
		choose(2);
		// On Help the left soft key opens it too (state 8), and the right one closes it back to
		// the main menu.
		phone.pressTo(Phone.SOFT_LEFT, 8);
		waitForInput();
		close(Phone.SOFT_RIGHT, 3);
		choose(3);
		phone.pressTo(Phone.SELECT, 9);
	}

	@Test
	public void newGameLoadsLevelOneAndTheKeysMoveAndLaunch() throws Exception
	{
		choose(0);
		// a thumb holds the left soft key for a few ticks: play starts, not the game menu
		phone.display.keyPressed(Phone.SOFT_LEFT);
		phone.waitState(5);
		phone.ticks(3);
		phone.display.keyReleased(Phone.SOFT_LEFT);
		assertEquals(5, phone.state());
		assertEquals(0, phone.integer("level"));
		assertEquals(3, phone.integer("lives"));
		assertEquals(0, phone.integer("score"));
		assertEquals(24, phone.integer("bricksLeft"));
		// Level 0 starts with 3 lives, no score and 24 bricks counted, with a type-1 brick at row
		// 2, column 0.
		assertEquals(1, ((int[][]) phone.get("grid"))[2][0]);

		// While stuck, the ball keeps this offset from the paddle as the paddle moves.
		int offset = phone.ints("ballX")[0] - phone.integer("paddleX");
		// The arrows and the 4 and 6 keys both move the paddle. Its right edge stops at 151 and
		// its left at 23, and three more held ticks don't pass either limit.
		phone.press(Phone.RIGHT, () -> phone.integer("paddleX") + phone.integer("paddleWidth") == 151);
		phone.hold(Phone.KEY6, 3);
		assertEquals(151, phone.integer("paddleX") + phone.integer("paddleWidth"));
		phone.press(Phone.KEY4, () -> phone.integer("paddleX") == 23);
		phone.hold(Phone.LEFT, 3);
		assertEquals(23, phone.integer("paddleX"));
		phone.press(Phone.KEY6, () -> phone.integer("paddleX") > 23);
		assertEquals(offset, phone.ints("ballX")[0] - phone.integer("paddleX"));

		// 5 launches the stuck ball upward: a negative ballDY.
		phone.press(Phone.KEY5, () -> !((boolean[]) phone.get("ballStuck"))[0]);
		assertTrue(phone.ints("ballDY")[0] < 0);
	}

	@Test
	public void levelSelectStepsWithinItsGridAndPlaysFromEitherMenu() throws Exception
	{
		choose(1);
		// Item 1 opens Level Select (state 4), and the right soft key closes it back to the main
		// menu.
		phone.pressTo(Phone.SELECT, 4);
		waitForInput();
		close(Phone.SOFT_RIGHT, 3);
		phone.pressTo(Phone.SELECT, 4);
		// Pairs of key and expected selectedLevel. LEFT at 0 stays at 0, so there is no wrap. DOWN
		// adds 5, so a row holds five levels, and UP from 1 lands on 0. A two-tick hold moves
		// exactly one step.
		int[][] steps = { { Phone.LEFT, 0 }, { Phone.RIGHT, 1 }, { Phone.DOWN, 5 }, { Phone.UP, 1 }, { Phone.UP, 0 } };
		for (int[] step : steps)
		{
			phone.hold(step[0], 2);
			assertEquals(step[1], phone.integer("selectedLevel"));
		}
		// Eight DOWNs from 0 end on 29, the last of the 30 levels. DOWN past the last row stops
		// there, and RIGHT at 29 stays.
		for (int i = 0; i < 8; i++)
			phone.hold(Phone.DOWN, 2);
		assertEquals(29, phone.integer("selectedLevel"));
		phone.hold(Phone.RIGHT, 2);
		assertEquals(29, phone.integer("selectedLevel"));
		phone.press(Phone.LEFT, () -> phone.integer("selectedLevel") == 28);
		waitForInput();
		phone.pressTo(Phone.SELECT, 5);
		assertEquals(28, phone.integer("level"));
		// Playing from Level Select leaves an empty screen stack, so the menus left behind are
		// gone.
		assertEquals(0, phone.integer("stackSize"));

		// In play the left soft key opens the game menu (state 7). Level Select opened from it
		// closes back to it.
		phone.pressTo(Phone.SOFT_LEFT, 7);
		choose(1);
		phone.pressTo(Phone.SELECT, 4);
		waitForInput();
		close(Phone.SOFT_RIGHT, 7);
		phone.pressTo(Phone.SELECT, 4);
		// A worse score and fewer lives are planted to show that starting a level from Level
		// Select resets them: 3 lives, score 0.
		phone.set("score", 900);
		phone.set("lives", 1);
		phone.press(Phone.RIGHT, () -> phone.integer("selectedLevel") == 1);
		waitForInput();
		// The left soft key starts the selected level too, not only SELECT.
		phone.pressTo(Phone.SOFT_LEFT, 5);
		assertEquals(1, phone.integer("level"));
		assertEquals(3, phone.integer("lives"));
		assertEquals(0, phone.integer("score"));
		assertEquals(0, phone.integer("stackSize"));
	}

	@Test
	public void helpScrollsWithinItsLinesAndClosesToTheMainMenu() throws Exception
	{
		choose(2);
		phone.pressTo(Phone.SELECT, 8);
		waitForInput();
		int lines = phone.integer("textLines");
		// Help has more than ten lines, so it can scroll.
		assertTrue(lines > 10);
		// textScroll is clamped to 0..lines-1. RIGHT scrolls down and LEFT scrolls up, like DOWN
		// and UP.
		phone.hold(Phone.UP, 3);
		assertEquals(0, phone.integer("textScroll"));
		phone.press(Phone.RIGHT, () -> phone.integer("textScroll") > 0);
		phone.press(Phone.DOWN, () -> phone.integer("textScroll") == lines - 1);
		phone.hold(Phone.DOWN, 3);
		assertEquals(lines - 1, phone.integer("textScroll"));
		phone.press(Phone.LEFT, () -> phone.integer("textScroll") < lines - 1);
		// Either soft key closes Help. The main menu keeps the item it was opened from.
		close(Phone.SOFT_LEFT, 3);
		assertEquals(2, phone.integer("menuIndex"));
	}

	@Test
	public void aboutFromTheGameMenuScrollsAndClosesBackToIt() throws Exception
	{
		newGame();
		phone.pressTo(Phone.SOFT_LEFT, 7);
		choose(3);
		phone.pressTo(Phone.SELECT, 9);
		waitForInput();
		// About has two lines, so its scroll tops out at 1 however long DOWN is held.
		assertEquals(2, phone.integer("textLines"));
		phone.hold(Phone.DOWN, 4);
		assertEquals(1, phone.integer("textScroll"));
		phone.press(Phone.UP, () -> phone.integer("textScroll") == 0);
		close(Phone.SOFT_RIGHT, 7);
		assertEquals(3, phone.integer("menuIndex"));
		// In the game menu the right soft key resumes play.
		phone.pressTo(Phone.SOFT_RIGHT, 5);
	}

	@Test
	public void gameMenuResumesAndPauseHoldsPlay() throws Exception
	{
		newGame();
		// The ball is launched first, so pause can be checked by ballY standing still.
		phone.press(Phone.KEY5, () -> !((boolean[]) phone.get("ballStuck"))[0]);
		phone.pressTo(Phone.SOFT_LEFT, 7);
		choose(0);
		phone.pressTo(Phone.SELECT, 5);
		phone.pressTo(Phone.SOFT_LEFT, 7);
		phone.pressTo(Phone.SOFT_RIGHT, 5);
		// In play the right soft key pauses (state 6). For five ticks after that, ballY doesn't
		// change.
		phone.pressTo(Phone.SOFT_RIGHT, 6);
		int y = phone.ints("ballY")[0];
		phone.ticks(5);
		assertEquals(6, phone.state());
		assertEquals(y, phone.ints("ballY")[0]);
		// The left soft key resumes from pause and the ball moves again.
		phone.pressTo(Phone.SOFT_LEFT, 5);
		Phone.waitFor("the ball to move", () -> phone.ints("ballY")[0] != y);
	}

	@Test
	public void leavingTheScreenInPlayOpensTheGameMenuAtResume() throws Exception
	{
		newGame();
		// A non-zero index is planted to show that losing the screen resets the game menu to item
		// 0, Resume.
		phone.set("menuIndex", 3);
		// Showing another Displayable hides the canvas, as an incoming call would.
		phone.display.setCurrent(new Form("call"));
		phone.waitState(7);
		assertEquals(0, phone.integer("menuIndex"));
		phone.display.setCurrent((javax.microedition.lcdui.Displayable) phone.canvas);
		phone.pressTo(Phone.SELECT, 5);
	}

	@Test
	public void exitFromTheGameMenuEndsTheMidlet() throws Exception
	{
		newGame();
		phone.pressTo(Phone.SOFT_LEFT, 7);
		// Exit is the last item, reached by wrapping UP from 0. Picking it clears running, and the
		// loop then ends the MIDlet.
		phone.press(Phone.UP, () -> phone.integer("menuIndex") == 4);
		phone.press(Phone.SELECT, () -> !(Boolean) phone.get("running"));
		Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
	}
}
