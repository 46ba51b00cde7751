/*
 * Runs a complete brick-breaking game on one full-screen canvas. run calls updateState and then
 * forces a synchronous repaint, whose paint hands the Graphics to render, at most once per 50 ms,
 * so logic and drawing alternate and share every field. The static state code picks both the
 * update branch and the render branch, and submenus push the state they came from on a small stack
 * and pop it to return. During play, the move and update methods change positions and the brick
 * grid, and they queue grid cells and rectangles for repainting. render redraws only those parts
 * over the previous frame, because the play screen is not cleared between frames. Key handlers
 * only record keyCode and latch flags that the next update reads.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable so that run can drive the whole game; the same object also receives the key and paint
 * callbacks, which read and write the same fields as the loop.
 */
public class BreakoutCanvas extends FullCanvas implements Runnable
{
	// Key codes
	private final int		key0 = 48, key1 = 49, key2 = 50, key3 = 51, key4 = 52, key5 = 53, key6 = 54, key7 = 55, key8 =
			56, key9 = 57, keyStar = 42, keyHash = 35, keyUp = -1, keyDown = -2, keyLeft = -3, keyRight = -4,
			keySoftLeft = -6, keySoftRight = -7, keySelect = -5, keyBack = -6, keyMenu = -7, keyOk = -6, keyEnd = -7,
			keyFire = 53, keyCenter = -5;

	/**
	 * The fixed 176 by 208 screen size is used for full-screen fills, centring and clips instead
	 * of querying the canvas.
	 */
	private final int		screenWidth = 176;
	private final int		screenHeight = 208;

	/**
	 * fieldRight is fieldLeft + fieldWidth (23 + 128 = 151). The playfield height of 151 is
	 * written as a literal wherever the clip is set to the field.
	 */
	private final int		fieldWidth = 128;
	private final int		fieldLeft = 23;
	private final int		fieldRight = 151;
	private final int		fieldTop = 27;

	/**
	 * Bricks are 16 by 6 px, so the 8 columns fill the 128 px field exactly and the 18 rows span
	 * 108 px below fieldTop, down to y 135.
	 */
	private final int		brickWidth = 16;
	private final int		brickHeight = 6;

	private final int		gridRows = 18;
	private final int		gridCols = 8;
	/**
	 * Cell values index brickTiles as value - 1, and 0 means empty. hitBrick gives some values
	 * rules of their own: 10 to 21 lose 6 per ordinary hit, 22 and 23 have special hit rules, 23
	 * does not count towards bricksLeft, and 24 spreads destruction to neighbouring 24s.
	 */
	private int[][]			grid = new int[gridRows][gridCols];
	/**
	 * Number of counted bricks still standing; when hitBrick brings it to 0 the level is cleared.
	 */
	private int				bricksLeft = 0;

	private final int		maxBalls = 6;
	/**
	 * Live balls occupy slots 0 to ballCount - 1 of the ball arrays. Removal moves the last slot
	 * into the freed one, so slot order is not stable.
	 */
	private int				ballCount = 1;

	/**
	 * Per-ball index into ballSizes, whose entries give the ball side in pixels; drawBalls also
	 * uses the index to choose the image block.
	 */
	private int[]			ballSizeIdx = new int[maxBalls];
	private final int[]		ballSizes = new int[]
													{ 4, 6, 8, 12 };

	/**
	 * Ball positions are the top-left pixel of the ball square, and DX and DY are the pixels moved
	 * per tick. ballFrame cycles 0 to 3 for the fire and penetrate animations.
	 */
	private int[]			ballX = new int[maxBalls];
	private int[]			ballY = new int[maxBalls];
	private int[]			ballDX = new int[maxBalls];
	private int[]			ballDY = new int[maxBalls];
	private int[]			ballFrame = new int[maxBalls];
	/**
	 * A stuck ball rides on the paddle with zero velocity. moveBar carries it along with the
	 * paddle, and moveBalls launches it on the fire key.
	 */
	private boolean[]		ballStuck = new boolean[]
													{ true, true, true, true, true, true };
	/**
	 * Bullets travel straight up by bulletSpeed pixels per tick. The prev arrays keep the last
	 * position so moveBullets can test every row crossed in one step.
	 */
	private final int		maxBullets = 10;
	private int				bulletCount = 0;
	private final int		bulletSpeed = 8;
	private int[]			bulletX = new int[maxBullets];
	private int[]			bulletY = new int[maxBullets];
	private int[]			prevBulletX = new int[maxBullets];
	private int[]			prevBulletY = new int[maxBullets];

	/**
	 * Falling bonus items, at most five at a time; itemType holds one of the kinds below and also
	 * indexes itemImages.
	 */
	private final int		maxItems = 5;
	private int				itemCount = 0;

	private int[]			itemX = new int[maxItems];
	private int[]			itemY = new int[maxItems];
	private int[]			prevItemX = new int[maxItems];
	private int[]			prevItemY = new int[maxItems];
	private int[]			itemType = new int[maxItems];

	/**
	 * Item kinds 0 to 14, one for each of the 15 entries of itemImages.
	 */
	private final int		kindBigBall = 0, kindSmallBall = 1, kindPenetrate = 2, kindFireBall = 3, kindWiderPaddle =
			4, kindNarrowerPaddle = 5, kindReverse = 6, kindConfuse = 7, kindExtraLife = 8, kindLoseLife = 9, kindSpeedUp =
			10, kindSlowDown = 11, kindSticky = 12, kindGun = 13, kindSplit = 14;

	/**
	 * The pickup sets penetrateMode. ballFlashing turns on at the next paddle contact, and only
	 * from then on do bricks stop reflecting the ball. penetrateArmed records that a brick was
	 * passed, after which the next paddle contact ends the mode.
	 */
	private boolean			penetrateMode = false;
	private boolean			penetrateArmed = false;
	private boolean			ballFlashing = false;

	/**
	 * fireMode makes the next brick hit destroy a 3 by 3 block. fireModeArmed lets the first
	 * paddle contact after pickup keep the mode and makes the second one end it.
	 */
	private boolean			fireMode = false;
	private boolean			fireModeArmed = false;

	/**
	 * Timed effects count down once per playing tick from 100 and settle at -1. drawHud shows the
	 * remaining time as a bar while the value is 0 or more.
	 */
	private final int		maxReverseTimer = 100;
	private int				reverseTimer = 0;

	private final int		maxConfuseTimer = 100;
	private int				confuseTimer = 0;
	private boolean			stickyPaddle = false;

	private final int		maxGunTimer = 100;
	private int				gunTimer = 0;
	/**
	 * Alternates the gun barrel: true fires from the left end of the paddle next, false from the
	 * right end.
	 */
	private boolean			bulletSide = true;
	private final int		bulletCooldown = 8;

	/**
	 * Top-left corner of the paddle. The prev values keep the position from before this tick's
	 * move, which drawPaddle erases.
	 */
	private int				paddleX = 0;
	private int				paddleY = 0;
	private int				prevPaddleX = 0;
	private int				prevPaddleY = 0;
	/**
	 * paddleWidth stays 20 + 4 * paddleLevel. The paddle is drawn from an end piece, paddleLevel 4
	 * px middle pieces starting 10 px in, and a second end at x + 10 + 4 * level. resetBall sets
	 * level 5 and width 40.
	 */
	private int				paddleWidth = 20;
	private int				paddleHeight = 5;
	private int				paddleLevel = 1;
	private final int		paddleStep = 6;
	/**
	 * Computed from the initial width 20 as 23 + ((128 - 20) >> 1) = 77, because >> binds more
	 * loosely than minus. The start row is 178 - 5 = 173.
	 */
	private final int		paddleStartX = fieldLeft + (fieldWidth - paddleWidth >> 1);
	private final int		paddleStartY = 178 - paddleHeight;

	private final int		startPaddleWidth = 40;
	private final int		bounceRate = 5;
	private final int		ballStep = 1;
	/**
	 * Centres a 6 px ball (size index 1) on the 40 px start paddle: 77 + ((40 - 6) >> 1) = 94,
	 * with y 173 - 6 = 167 so that it rests on the paddle top.
	 */
	private final int		ballStartX = paddleStartX + (startPaddleWidth - ballSizes[1] >> 1);
	private final int		ballStartY = paddleStartY - ballSizes[1];

	/**
	 * Brick break animations. Each entry draws effectImages[effectFrame] at its pixel position
	 * until the frame passes the last frame of its type.
	 */
	private final int		maxEffects = 60;
	private int				effectCount = 0;
	private int[]			effectX = new int[maxEffects];
	private int[]			effectY = new int[maxEffects];
	private int[]			effectFrame = new int[maxEffects];
	private int[]			effectType = new int[maxEffects];

	/**
	 * Sparks decorate the level clear screen; sparkLife grows by 2 per tick and pushes the rays
	 * outward.
	 */
	private final int		maxSparks = 10;
	private int				sparkCount = 0;
	private int[]			sparkX = new int[maxSparks];
	private int[]			sparkY = new int[maxSparks];
	private int[]			sparkLife = new int[maxSparks];
	private int[]			sparkColor = new int[maxSparks];

	/**
	 * Explosion animations are placed on grid cells and play frames 0 to 3 of explosionImages over
	 * bricks that a hit did not remove.
	 */
	private final int		maxExplosions = 5;

	private int				explosionCount = 0;
	private int[]			explosionRow = new int[maxExplosions];
	private int[]			explosionCol = new int[maxExplosions];
	private int[]			explosionFrame = new int[maxExplosions];

	/**
	 * Cells of removed chain bricks (type 24) that still have to set off their neighbours;
	 * spreadFire drains this list.
	 */
	private final int		maxPending = 50;
	private int				pendingCount = 0;
	private int[]			pendingRow = new int[maxPending];
	private int[]			pendingCol = new int[maxPending];

	/**
	 * Set on each paint call. render and every draw helper use it, so they can only work inside
	 * paint.
	 */
	private Graphics		graphics;
	private Random			random;

	/**
	 * Current state code, one of the constants below; updateState and render both switch on it.
	 */
	public static int		state = 0;

	/**
	 * level is the current map number, 0 to 29. comboCount counts brick hits since the ball last
	 * touched the paddle and raises the points given for each hit.
	 */
	private int				level, comboCount, score, lives = 0;

	private final int		stateInit = 0, stateSplash = 1, stateTitle = 2, stateMenu = 3, stateLevelSelect =
			4, statePlaying = 5, statePaused = 6, stateGameMenu = 7, stateHelp = 8, stateAbout = 9, stateLevelClear =
			10, stateResume = 11, stateNewGame = 12, stateLoad = 13, stateGameOver = 14;

	/**
	 * Cleared by the quit entries of both menus; run then leaves its loop and exits the
	 * application.
	 */
	private boolean			running = true;
	/**
	 * Counts completed ticks; its lowest bit makes spreadFire run on every second tick.
	 */
	private long			frameCounter = 0;

	private Image			backgroundImage;
	/**
	 * loadImages fills these image groups in a fixed order from one packed resource, and the array
	 * lengths are the counts it reads. ballImages holds 4 plain balls, then 16 fire frames and 16
	 * penetrate frames, four frames for each size.
	 */
	private Image[]			hudImages = new Image[11], ballImages = new Image[36], brickTiles = new Image[24],
			paddleImages = new Image[5], effectImages = new Image[9], itemImages = new Image[15],
			explosionImages = new Image[4], frameImages = new Image[2], menuImages = new Image[7];

	private Image			shineImage, fontImage;

	/**
	 * menuIndex is the highlighted entry, 0 to 4. The main menu and the game menu share it, so
	 * each submenu's exit sets it back to the entry that opened that submenu.
	 */
	private int				menuScroll = 0, menuIndex = 0;

	/**
	 * titleY and titleTick drive the title slide. transitionTimer drives the open and close wipes
	 * of level select, help and about. selectedLevel is the highlighted level, 0 to 29, and
	 * closing selects the close wipe.
	 */
	private int				titleY = 0, titleTick = 0, transitionTimer = 0, selectedLevel = 0;
	private boolean			closing = false;

	private int				splashTimer = 0;

	/**
	 * splashIndex picks the splash image to load, and setting splashImage back to null requests
	 * loading the next one.
	 */
	private int				splashIndex = 0;
	private Image			splashImage;
	/**
	 * textLines is the line count of the last measured text, and textScroll is the first visible
	 * line.
	 */
	private int				textLines = 0, textScroll = 0;
	/**
	 * Redraw requests for the playing screen: needRedraw repaints the HUD frame, while scoreDirty
	 * and livesDirty repaint the numbers. The screen keeps what was last drawn wherever nothing is
	 * requested.
	 */
	private boolean			needRedraw = false, scoreDirty = false, livesDirty = false;

	/**
	 * Digits are 8 px wide in fontImage and are placed 8 px apart on screen.
	 */
	private final int		charSpacing = 8;

	private final Font		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private final int		fontHeight = font.getHeight();
	private final String	copyrightText = "CopyRight \n" + "Sample Studio ";
	private final String	helpText = "This game is strengthened and more abundant, basing on the classical game-"
			+"\u201cBreakout\u201d. The whole game is optimized according "
			+"to different models, and it is running fluently on every cell-phone platform. The background of this game is "
			+"Twelve Horoscopes. The most outstanding term of this game is that the props are very abundant, including the props of "
			+"about 20 kinds with different function in the whole game. The props are divided into two kinds, which are benign props and "
			+"malignant props. And the characteristic props, such as \u201cBullet\u201d, \u201cPenetrate\u201d, \u201cReverse\u201d, "
			+"\u201cconfusion\u201d, make the picture of the whole game unusually impassioned. The game has been set up altogether "
			+"30 toll-gates with different difficulty. The player could choose the degree of difficulty freely. This game will be "
			+"the best choice of your idle pastime. \nControl\uff1a\nright soft key: GAME MENU\nleft soft key: BACK\nkey left"
			+"\uff1amove left\nkey right\uff1amove right\nkey 5\uff1astart/bullet";
	/**
	 * First ten characters of the last text measured; drawText compares them with the new text to
	 * decide whether to measure again.
	 */
	private String			lastText = "";
	/**
	 * textCount is the number of lines that fit in the last drawn box, and textLength is the
	 * character count of the last measured text.
	 */
	public int				textCount, textLength;

	private final int		lineHeightPad = fontHeight + 2;
	/**
	 * textBreaks[n] holds the character index where wrapped line n starts, plus one more entry
	 * after the last line. drawWrappedText fills it when measuring.
	 */
	private int[]			textBreaks = new int[100];
	/**
	 * Colours selected by the markers $a to $e in a text, as colorTable[letter - 'a'].
	 */
	private final int[]		colorTable = new int[]
													{ 6305566, 32260, 255, 13516032, 9240762 };

	/**
	 * Pairs of (character index, colour), one pair for each colour marker in the measured text,
	 * with the number of pairs kept in the last slot. 21 slots allow ten markers.
	 */
	private int[]			colorRuns = new int[21];

	/**
	 * Set by showLoading and used by the next render, which draws the bar at progressValue
	 * percent.
	 */
	private boolean			hasProgress = false;
	private int				progressValue = 0;
	/**
	 * backgroundDirty repaints the whole field image, and bricksDirty repaints every brick on top
	 * of it. The shown code sets the two together each time.
	 */
	private boolean			backgroundDirty = false, bricksDirty = false;
	/**
	 * Ball positions one and two ticks back; bounceBall compares all three to find a ball that has
	 * stopped moving.
	 */
	private int[]			prevBallX = new int[maxBalls], prevBallY = new int[maxBalls], prevBallX2 = new int[maxBalls],
			prevBallY2 = new int[maxBalls];
	public int				hitFlag = 0;
	/**
	 * Requests a redraw of the panel below the field, which items and the paddle area can overlap.
	 */
	private boolean			lowerPanelDirty = false;

	/**
	 * overTimer counts ticks on the game over screen, which returns to the menu after 40 of them.
	 */
	private int				overTimer = 0, idleTimer = 0;

	/**
	 * Effect type 0 plays effectImages 0 to 3, and type 1 plays effectImages 4 to 8.
	 */
	private int[]			effectFirstFrame = new int[]
													{ 0, 4 };
	private final int[]		effectLastFrame = new int[]
													{ 3, 8 };

	/**
	 * Grid cells to redraw in the next frame as brick or background; entries past 50 in one tick
	 * are dropped.
	 */
	private final int		maxDirty = 50;
	private int				dirtyCount = 0;
	private int[]			dirtyRow = new int[maxDirty], dirtyCol = new int[maxDirty];

	/**
	 * Pixel rectangles where sprites were drawn, whose background must be restored in the next
	 * frame; entries past 20 are dropped.
	 */
	private final int		maxRects = 20;
	private int				rectCount = 0;
	private int[]			rectX = new int[maxRects], rectY = new int[maxRects], rectW = new int[maxRects],
			rectH = new int[maxRects];

	/**
	 * An extra life is given each time the score reaches levelUps * 50000, so at 50000, 100000 and
	 * so on.
	 */
	private int				levelUps = 0;
	private final int		scoreThreshold = 50000;

	/**
	 * Each submenu pushes the state it came from, and its exit pops that state again; the stack is
	 * ten entries deep.
	 */
	private int[]			stateStack = new int[10];
	private int				stackSize = 0;

	/**
	 * keyCode holds the last pressed key until a release. The four direction flags are one-shot
	 * menu presses that are cleared when an update uses them. fireHeld latches a fire press for
	 * launching a stuck ball.
	 */
	private int				keyCode = 0;
	private boolean			keyPressedUp = false, keyPressedDown = false, fireHeld = false, keyPressedLeft = false,
			keyPressedRight = false;

	/**
	 * Sets play values only. The images, the random generator and the first level come later,
	 * through stateInit, stateLoad and the menus.
	 */
	public BreakoutCanvas()
	{
		lives = 3;
		ballCount = 0;
		score = 0;
		// The first bonus life comes at 1 * 50000 points.
		levelUps = 1;
		stackSize = 0;
	}

	/**
	 * Each pass updates the state once and then forces a synchronous repaint, so render sees the
	 * fields just updated. It then busy-waits with yield until 50 ms have passed since the pass
	 * began. A slow pass is not made up for, so the game slows down rather than skipping frames.
	 */
	public void run()
	{
		while (running) // main game loop - logic and rendering ticks
		{
			try
			{
				long startMillis = System.currentTimeMillis();

				updateState();

				repaint();
				serviceRepaints();

				Thread.yield();

				while (System.currentTimeMillis() - startMillis < 50)
					Thread.yield();

				frameCounter++;
			}
			catch (Exception e)
			{
				// An exception in one tick is printed, and the loop goes on with the next tick.
				e.printStackTrace();
			}
		}

		CApp.quitApp(); // Exit
	}

	/**
	 * Reads every image from one packed resource. Each record is a 2-byte little-endian length
	 * followed by that many bytes of encoded image, so the groups must be read in exactly the
	 * order they were packed. One buffer is reused and only grows when a record is larger. Between
	 * groups, showLoading repaints the progress bar. Any exception ends loading quietly and leaves
	 * the remaining images null.
	 */
	private void loadImages()
	{
		// The random generator is created here, so nextByte cannot be used before loading.
		random = new Random();
		random.setSeed(System.currentTimeMillis());

		try
		{
			InputStream is = getClass().getResourceAsStream("/i");
			byte[] binary = null;

			short imageSize = 0;

			// The values up to 51 equal the number of images loaded so far: 1 font image, then +2,
			// +7, +11, +24, +5 and +1. The later groups use steps of their own.
			showLoading(0);

			int i = 0;

			imageSize = readShort(is);

			if (binary == null || binary.length < imageSize)
				binary = new byte[imageSize];

			is.read(binary, 0, imageSize);

			fontImage = Image.createImage(binary, 0, imageSize);

			showLoading(1);

			for (i = 0; i < frameImages.length; i++)
			{
				imageSize = readShort(is);

				if (binary == null || binary.length < imageSize)
					binary = new byte[imageSize];

				is.read(binary, 0, imageSize);

				frameImages[i] = Image.createImage(binary, 0, imageSize);
			}

			showLoading(3);

			for (i = 0; i < menuImages.length; i++)
			{
				imageSize = readShort(is);

				if (binary == null || binary.length < imageSize)
					binary = new byte[imageSize];

				is.read(binary, 0, imageSize);

				menuImages[i] = Image.createImage(binary, 0, imageSize);
			}

			showLoading(10);

			for (i = 0; i < hudImages.length; i++)
			{
				imageSize = readShort(is);

				if (binary == null || binary.length < imageSize)
					binary = new byte[imageSize];

				is.read(binary, 0, imageSize);

				hudImages[i] = Image.createImage(binary, 0, imageSize);
			}

			showLoading(21);

			for (i = 0; i < brickTiles.length; i++)
			{
				imageSize = readShort(is);

				if (binary == null || binary.length < imageSize)
					binary = new byte[imageSize];

				is.read(binary, 0, imageSize);

				brickTiles[i] = Image.createImage(binary, 0, imageSize);
			}

			showLoading(45);

			for (i = 0; i < paddleImages.length; i++)
			{
				imageSize = readShort(is);

				if (binary == null || binary.length < imageSize)
					binary = new byte[imageSize];

				is.read(binary, 0, imageSize);

				paddleImages[i] = Image.createImage(binary, 0, imageSize);
			}

			showLoading(50);

			imageSize = readShort(is);

			if (binary == null || binary.length < imageSize)
				binary = new byte[imageSize];

			is.read(binary, 0, imageSize);

			shineImage = Image.createImage(binary, 0, imageSize);

			showLoading(51);

			for (i = 0; i < ballImages.length; i++)
			{
				imageSize = readShort(is);

				if (binary == null || binary.length < imageSize)
					binary = new byte[imageSize];

				is.read(binary, 0, imageSize);

				ballImages[i] = Image.createImage(binary, 0, imageSize);
			}

			showLoading(71);

			for (i = 0; i < effectImages.length; i++)
			{
				imageSize = readShort(is);

				if (binary == null || binary.length < imageSize)
					binary = new byte[imageSize];

				is.read(binary, 0, imageSize);

				effectImages[i] = Image.createImage(binary, 0, imageSize);
			}

			showLoading(80);

			for (i = 0; i < itemImages.length; i++)
			{
				imageSize = readShort(is);

				if (binary == null || binary.length < imageSize)
					binary = new byte[imageSize];

				is.read(binary, 0, imageSize);

				itemImages[i] = Image.createImage(binary, 0, imageSize);
			}

			showLoading(95);

			for (i = 0; i < explosionImages.length; i++)
			{
				imageSize = readShort(is);

				if (binary == null || binary.length < imageSize)
					binary = new byte[imageSize];

				is.read(binary, 0, imageSize);

				explosionImages[i] = Image.createImage(binary, 0, imageSize);
			}

			showLoading(100);

			binary = null;

			is.close();
		}
		catch (Exception e)
		{}
	}

	// little-endian 16 bit length prefix
	private final short readShort(InputStream is) throws IOException
	{
		// Reads two bytes, low byte first: the bytes 0x10 and 0x02 give 0x0210, which is 528.
		return (short) (is.read() & 0xFF | is.read() << 8 & 0xFF00);
	}

	/**
	 * Advances the game by one tick for the current state. Menu-like states read keyCode and the
	 * one-shot direction flags and clear what they use, so one press acts once. Branches that
	 * switch to another state mostly clear keyCode as well, so the new state does not read the
	 * same press again.
	 */
	private void updateState()
	{
		switch (state)
		{
			case stateInit:

				// Loading itself happens on the next tick, in the stateLoad case.
				state = stateLoad;

				break;

			case stateSplash:

				// switch splash screens every 20 ticks
				if (++splashTimer == 20)
				{
					// stateLoad enters this state with splashIndex 1, so the first expiry already
					// moves on to the title.
					if (splashIndex >= 1)
					{
						state = stateTitle;

						// The title image starts just above the top of the screen and slides into
						// view.
						titleY = -frameImages[1].getHeight();

						titleTick = 0;

						splashImage = null;

						break;
					}

					splashIndex++;

					splashImage = null;
				}

				// A successful load restarts splashTimer, so each screen shows for 20 ticks from
				// when its image was created. A failed load leaves splashImage null and is retried
				// every tick.
				if (splashImage == null)
				{
					try
					{
						splashImage = Image.createImage("/l" + splashIndex + ".png");

						splashTimer = 0;
					}
					catch (Exception e)
					{}
				}

				break;

			case stateTitle:

				// titleTick counts title ticks. Ticks 1-14 slide the image down 8 px each (112 px),
				// 15-26 hold it, and 27-40 slide it up 16 px each, after which the menu opens.
				if ((++titleTick) < 15)
					titleY += 8;
				else if (titleTick > 26)
				{
					titleY -= 16;

					if (titleTick > 39)
					{
						state = stateMenu;

						// Clearing the key stops a press that skipped the title from also
						// selecting a menu entry.
						keyCode = 0;
					}
				}

				// Any key pressed before tick 26 jumps straight to the slide-out, which then
				// starts from wherever the image is.
				if (titleTick < 26 && keyCode != 0)
					titleTick = 27;

				break;

			// MAIN MENU ////////////////////////////////////////////////////////////
			case stateMenu:

				// Up and down wrap around the five entries. The tick ends after a move, so a move
				// and a selection never happen in the same tick.
				if (keyPressedUp)
				{
					keyPressedUp = false;

					menuIndex--;

					if (menuIndex < 0)
						menuIndex = 4;

					break;
				}

				if (keyPressedDown)
				{
					keyPressedDown = false;

					menuIndex++;

					if (menuIndex > 4)
						menuIndex = 0;

					break;
				}

				// Only keyOk (the left soft key) or keySelect chooses the highlighted entry.
				if (keyCode != keyOk && keyCode != keySelect)
					break;

				switch (menuIndex)
				{
					case 0:

						// stateNewGame loads the level on the next tick. Clearing fireHeld stops
						// the select press from launching the ball at once.
						state = stateNewGame;

						keyCode = 0;

						fireHeld = false;

						break;

					case 1:

						// The pushed state tells the close wipe which menu to redraw and which
						// state to return to.
						pushState(stateMenu);

						state = stateLevelSelect;

						keyCode = 0;

						selectedLevel = 0;

						transitionTimer = 0;

						closing = false;

						break;

					case 2:

						pushState(stateMenu);

						state = stateHelp;

						keyCode = 0;

						transitionTimer = 0;

						textScroll = 0;

						closing = false;

						break;

					case 3:

						pushState(stateMenu);

						state = stateAbout;

						keyCode = 0;

						transitionTimer = 0;

						textScroll = 0;

						closing = false;

						break;

					case 4:

						// Ends the loop in run, which then quits the application.
						running = false;

						break;
				}

				break;

			case stateLevelSelect:

				// transitionTimer drives the opening animation (ticks 0-10). Input is read from tick 12
				// on, and the timer stops at 100.
				if (transitionTimer < 100)
					transitionTimer++;

				// Levels are laid out four to a row, so up and down move by 4 and left and right
				// by 1, all clamped to 0..29: 27 + 4 gives 31, which is clamped to 29.
				if (keyPressedDown)
				{
					selectedLevel += 4;

					if (selectedLevel > 29)
						selectedLevel = 29;

					keyPressedDown = false;
				}
				else if (keyPressedUp)
				{
					selectedLevel -= 4;

					if (selectedLevel < 0)
						selectedLevel = 0;

					keyPressedUp = false;
				}
				else if (keyPressedLeft)
				{
					selectedLevel--;

					if (selectedLevel < 0)
						selectedLevel = 0;

					keyPressedLeft = false;
				}
				else if (keyPressedRight)
				{
					selectedLevel++;

					if (selectedLevel > 29)
						selectedLevel = 29;

					keyPressedRight = false;
				}

				// Keys count only once the opening wipe has finished, at tick 12.
				if (transitionTimer >= 12)
				{
					switch (keyCode)
					{
						case keyMenu:

							// Starts the close wipe; render pops the state when the wipe ends.
							closing = true;

							transitionTimer = 0;

							break;

						case keySoftLeft:
						case keySelect:
						case keyFire:

							// From the main menu the stack holds [menu], and from the game menu it
							// holds [playing, gameMenu], so popping once or twice empties it
							// before play starts. Score, bonus-life step and lives are reset after
							// loadLevel, whose dirty flags make the HUD show the new values in the
							// next frame.
							loadLevel(selectedLevel);

							popState();

							if (stackSize > 0)
								popState();

							state = statePlaying;

							score = 0;
							levelUps = 1;

							keyCode = 0;

							fireHeld = false;

							lives = 3;

							break;
					}
				}

				break;

			case statePlaying:

				// The order matters. The paddle moves first so stuck balls follow it before a
				// launch, and balls and bullets change the grid before effects, items and
				// explosions update.
				moveBar();
				moveBalls();

				moveBullets();

				updateEffects();
				updateItems();
				updateExplosions();

				// Chain destruction advances one step every second tick.
				if ((frameCounter & 1) == 0)
				{
					spreadFire();
				}

				// The menu key pauses without clearing keyCode, and the pause screen waits for
				// keyOk. keyOk here opens the game menu instead.
				if (keyCode == keyMenu)
				{
					state = statePaused;

					pushState(statePlaying);
				}
				else if (keyCode == keyOk)
				{
					state = stateGameMenu;

					keyCode = 0;

					pushState(statePlaying);
				}

				// the gun fires alternately from the left and right end of the paddle
				if (gunTimer > 0 && keyCode == keyFire)
				{
					if (bulletSide)
					{
						addBullet(paddleX + 4, paddleY - 8);
						bulletSide = false;
					}
					else
					{
						addBullet(paddleX + paddleWidth - 5, paddleY - 8);
						bulletSide = true;
					}
				}

				// Timers settle at -1, and a value of 0 still makes drawHud blank its bar once.
				// The effects themselves only act while the value is above 0.
				if (reverseTimer >= 0)
					reverseTimer--;
				if (confuseTimer >= 0)
					confuseTimer--;
				if (gunTimer >= 0)
					gunTimer--;

				idleTimer++;

				break;

			case statePaused:

				// Only drawSoftKeys runs while paused, so the last game frame stays on screen;
				// keyOk pops back to play.
				if (keyCode == keyOk)
				{
					popState();

					keyCode = 0;
				}

				break;

			case stateGameMenu:

				if (keyPressedUp)
				{
					keyPressedUp = false;

					menuIndex--;

					if (menuIndex < 0)
						menuIndex = 4;

					break;
				}

				if (keyPressedDown)
				{
					keyPressedDown = false;

					menuIndex++;

					if (menuIndex > 4)
						menuIndex = 0;

					break;
				}

				if (keyCode != keyOk && keyCode != keySelect)
				{
					if (keyCode == keyMenu)
					{
						popState();

						// The game menu drew over the whole screen, so every part of the play
						// screen is marked for a full redraw.
						needRedraw = true;
						backgroundDirty = true;
						bricksDirty = true;
						scoreDirty = true;
						livesDirty = true;

						keyCode = 0;
						fireHeld = false;
					}

					break;
				}

				switch (menuIndex)
				{
					case 0:

						popState();

						needRedraw = true;
						backgroundDirty = true;
						bricksDirty = true;
						scoreDirty = true;
						livesDirty = true;

						keyCode = 0;
						fireHeld = false;

						break;

					case 1:

						// Opens level select from the game menu. Choosing a level there pops both
						// pushed states and starts play.
						pushState(stateGameMenu);

						state = stateLevelSelect;

						keyCode = 0;

						selectedLevel = 0;

						transitionTimer = 0;

						closing = false;

						break;

					case 2:

						pushState(stateGameMenu);

						state = stateHelp;

						keyCode = 0;

						transitionTimer = 0;

						textScroll = 0;

						closing = false;

						break;

					case 3:

						pushState(stateGameMenu);

						state = stateAbout;

						keyCode = 0;

						transitionTimer = 0;

						closing = false;
						textScroll = 0;

						break;

					case 4:

						running = false;

						break;
				}

				break;

			case stateHelp:

				if (transitionTimer < 100)
					transitionTimer++;

				// Right and down scroll one line forward and left and up one line back, within
				// 0..textLines - 1. keyCode stays set while a key is held, so holding it scrolls
				// one line per tick.
				if (transitionTimer >= 12)
				{
					switch (keyCode)
					{
						case keySoftRight:
						case keySoftLeft:

							closing = true;

							transitionTimer = 0;

							break;

						case keyRight:
						case keyDown:
							if (textScroll < textLines - 1)
								textScroll++;

							break;

						case keyLeft:
						case keyUp:

							if (textScroll > 0)
								textScroll--;

							break;
					}
				}

				break;

			case stateAbout:

				if (transitionTimer < 100)
					transitionTimer++;

				if (transitionTimer >= 12)
				{
					switch (keyCode)
					{
						case keySoftRight:
						case keySoftLeft:

							closing = true;

							transitionTimer = 0;

							break;

						case keyRight:
						case keyDown:

							if (textScroll < textLines - 1)
								textScroll++;

							break;

						case keyLeft:
						case keyUp:

							if (textScroll > 0)
								textScroll--;

							break;
					}
				}

				break;

			case stateLevelClear:

				// Each tick ages the sparks and spawns a new one with a chance of 128 in 256.
				updateSparkles();

				if (nextByte() < 128)
					spawnSparkle();

				if (keyCode == keyOk)
				{
					// Goes on to the next map, wrapping from 29 back to 0. Score and lives carry
					// over because only loadLevel runs.
					loadLevel((level + 1) % 30);

					state = statePlaying;

					keyCode = 0;
				}

				break;

			case stateResume:

				state = statePlaying;

				break;

			case stateNewGame:

				loadLevel(0);

				state = statePlaying;

				break;

			// LOADING ///////////////////////////////////////////////////////////////
			case stateLoad:

				// loadImages holds this tick until every image is read, and it repaints the
				// progress bar itself through showLoading.
				loadImages();

				state = stateSplash;

				splashIndex = 1;

				splashTimer = 0;

				break;

			case stateGameOver:

				// Waits 40 ticks, or less if keyOk is pressed, then resets the game and returns to
				// the main menu.
				if (++overTimer < 40 && keyCode != keyOk)
					break;

				resetGame();

				state = stateMenu;

				keyCode = 0;

				break;
		}
	}

	/**
	 * Restores lives, score and the bonus-life step and loads level 0, so the next game starts
	 * fresh; leaving the game over screen calls it.
	 */
	private void resetGame()
	{
		lives = 3;

		pendingCount = 0;

		score = 0;
		levelUps = 1;

		loadLevel(0);

		keyCode = 0;
		fireHeld = false;
	}

	/**
	 * Draws the current state into graphics. Menus and text screens redraw everything they show,
	 * while the playing screen is built from dirty lists and flags on top of the previous frame.
	 */
	private void render()
	{
		// The loading bar is drawn whenever showLoading asked for it, whatever the state.
		if (hasProgress) // loading progress bar
		{
			drawLoadingBar(progressValue);

			hasProgress = false;
		}

		switch (state)
		{
			case stateSplash:

				if (splashImage != null)
				{
					// splashIndex 1 uses a black backdrop and any other index a white one. The
					// image is centred as (176 - width) >> 1, because >> binds after minus.
					if (splashIndex == 1)
						graphics.setColor(0x000000);
					else
						graphics.setColor(0x00FFFFFF);

					graphics.fillRect(0, 0, screenWidth, screenHeight);

					graphics.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1, screenHeight
							- splashImage.getHeight() >> 1, 0);
				}
				break;

			case stateTitle:

				graphics.drawImage(frameImages[0], 0, 0, 0);

				graphics.drawImage(frameImages[1], 0, titleY, 0);

				break;

			case stateMenu:

				graphics.drawImage(frameImages[0], 0, 0, 0);

				// The highlight bar is drawn first, 5 px above the entry it marks (37 against 42 +
				// 30 * i), and the centred entries are drawn over it.
				graphics.drawImage(menuImages[6], 0, 37 + menuIndex * 30, 0);

				for (int i = 0; i < 5; i++)
					graphics.drawImage(menuImages[i], screenWidth - menuImages[i].getWidth() >> 1, 42 + 30 * i, 0);

				// hudImages[6] goes on the left soft key and nothing on the right.
				drawSoftKeys(6, -1);

				break;

			case stateLevelSelect:

				if (closing)
				{
					// The closing animation runs over transitionTimer 0-10. The lower band wipes upwards
					// while the upper band reveals the menu underneath. At 11 the state pops and
					// the menu highlight returns to this item.
					if (transitionTimer < 11)
					{
						// Lower clip band: at timer 0 it covers y 167..208 and at 10 it covers y
						// 67..208. The menu and a highlight bar moving up are drawn inside it.
						graphics.setClip(0, 167 - 10 * transitionTimer, screenWidth, 41 + 10 * transitionTimer);

						graphics.drawImage(frameImages[0], 0, 0, 0);

						for (int i = 0; i < 5; i++)
							graphics.drawImage(menuImages[i], screenWidth - menuImages[i].getWidth() >> 1, 42 + 30 * i, 0);

						graphics.drawImage(menuImages[6], 0, 167 - 10 * transitionTimer, 0);

						// The upper band grows from 51 to 91 px. Its highlight bar moves from y 27
						// down to 67, which is where the menu highlights entry 1 (37 + 30), so the
						// wipe ends on the entry that opened this screen.
						graphics.setClip(0, 0, screenWidth, 51 + 4 * transitionTimer);

						graphics.drawImage(frameImages[0], 0, 0, 0);

						// The state below on the stack decides which menu to show: the main menu's
						// five entries, or the game menu with menuImages[5] as its first entry.
						if (stateStack[stackSize - 1] == stateMenu)
						{
							for (int i = 0; i < 5; i++)
								graphics.drawImage(menuImages[i], screenWidth - menuImages[i].getWidth() >> 1, 42 + 30 * i,
										0);
						}
						else
						{
							graphics.drawImage(menuImages[5], screenWidth - menuImages[5].getWidth() >> 1, 42, 0);

							for (int i = 1; i < 5; i++)
								graphics.drawImage(menuImages[i], screenWidth - menuImages[i].getWidth() >> 1, 42 + 30 * i,
										0);
						}

						graphics.drawImage(menuImages[6], 0, 27 + 4 * transitionTimer, 0);

						graphics.drawImage(menuImages[1], screenWidth - menuImages[1].getWidth() >> 1, 33 + 4 * transitionTimer,
								0);
					}
					else
					{
						popState();

						menuIndex = 1;
					}
				}
				else if (transitionTimer < 11)
				{
					// Opening wipe: the clip grows from y 67..91 at tick 0 to y 27..191 at tick
					// 10. Meanwhile one bar slides down 10 px per tick and another, with the entry
					// title, slides up 4 px. At tick 11 neither branch draws.
					graphics.setClip(0, 67 - 4 * transitionTimer, screenWidth, 24 + 14 * transitionTimer);

					graphics.drawImage(frameImages[0], 0, 0, 0);

					graphics.drawImage(menuImages[6], 0, 67 + 10 * transitionTimer, 0);

					graphics.drawImage(menuImages[6], 0, 67 - 4 * transitionTimer, 0);

					graphics.drawImage(menuImages[1], screenWidth - menuImages[1].getWidth() >> 1, 73 - 4 * transitionTimer, 0);
				}
				else if (transitionTimer >= 12)
				{
					graphics.setClip(0, 50, screenWidth, 116);

					// BACKGROUND
					graphics.drawImage(frameImages[0], 0, 0, 0);

					// Levels 1 to 30 sit in a 4-column grid: index i goes to x 37 + 30 * (i % 4),
					// y 56 + 14 * (i >> 2), so level 5 (i = 4) is at 37, 70.
					for (int i = 0; i < 30; i++)
					{
						drawDigitPair(37 + 30 * (i % 4), 56 + 14 * (i >> 2), i + 1);

						drawHighlight(selectedLevel);
					}

					drawSoftKeys(6, 7);
				}

				break;

			case statePlaying:

				// Draw order matters. Restoring the background, the dirty cells and the dirty
				// rectangles erases what the last frame drew, and then the paddle, balls, bullets,
				// items, effects and explosions are drawn on top. drawHud leaves the clip on the
				// playfield, so the later drawing cannot spill over the HUD.
				try
				{
					drawBackgroundIfNeeded();

					drawHud();
					redrawDirtyCells();
					repaintDirty();
					drawPaddle();
					drawBalls();
					drawBullets();
					drawItems();
					drawEffects();
					drawExplosions();

					drawSoftKeys(9, 8);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				break;

			case statePaused:

				drawSoftKeys(6, -1);

				break;

			case stateGameMenu:

				graphics.drawImage(frameImages[0], 0, 0, 0);

				graphics.drawImage(menuImages[6], 0, 37 + menuIndex * 30, 0);

				// The game menu replaces main-menu entry 0 with menuImages[5]; entries 1 to 4 are
				// the same in both menus.
				graphics.drawImage(menuImages[5], screenWidth - menuImages[5].getWidth() >> 1, 42, 0);

				for (int i = 1; i < 5; i++)
					graphics.drawImage(menuImages[i], screenWidth - menuImages[i].getWidth() >> 1, 42 + 30 * i, 0);

				drawSoftKeys(6, 7);

				break;

			case stateHelp:

				if (closing)
				{
					if (transitionTimer < 11)
					{
						// The same close wipe as level select, with 7 px steps: the bar ends at 27
						// + 70 = 97, the highlight position of entry 2, and menuIndex then becomes
						// 2.
						graphics.setClip(0, 167 - 7 * transitionTimer, screenWidth, 41 + 7 * transitionTimer);

						graphics.drawImage(frameImages[0], 0, 0, 0);

						for (int i = 0; i < 5; i++)
							graphics.drawImage(menuImages[i], 55, 42 + 30 * i, 0);

						graphics.drawImage(menuImages[6], 0, 167 - 7 * transitionTimer, 0);

						graphics.setClip(0, 0, screenWidth, 51 + 7 * transitionTimer);

						graphics.drawImage(frameImages[0], 0, 0, 0);

						if (stateStack[stackSize - 1] == stateMenu)
						{
							for (int i = 0; i < 5; i++)
								graphics.drawImage(menuImages[i], screenWidth - menuImages[i].getWidth() >> 1, 42 + 30 * i,
										0);
						}
						else
						{
							graphics.drawImage(menuImages[5], screenWidth - menuImages[5].getWidth() >> 1, 42, 0);

							for (int i = 1; i < 5; i++)
								graphics.drawImage(menuImages[i], screenWidth - menuImages[i].getWidth() >> 1, 42 + 30 * i,
										0);
						}

						graphics.drawImage(menuImages[6], 0, 27 + 7 * transitionTimer, 0);

						graphics.drawImage(menuImages[2], screenWidth - menuImages[2].getWidth() >> 1, 33 + 7 * transitionTimer,
								0);
					}

					else
					{
						popState();

						menuIndex = 2;
					}
				}

				else if (transitionTimer < 11)
				{
					graphics.setClip(0, 97 - 7 * transitionTimer, screenWidth, 24 + 14 * transitionTimer);

					graphics.drawImage(frameImages[0], 0, 0, 0);

					graphics.drawImage(menuImages[6], 0, 97 + 7 * transitionTimer, 0);

					graphics.drawImage(menuImages[6], 0, 97 - 7 * transitionTimer, 0);

					graphics.drawImage(menuImages[2], screenWidth - menuImages[2].getWidth() >> 1, 103 - 7 * transitionTimer, 0);
				}

				else if (transitionTimer >= 12)
				{
					graphics.setClip(0, 50, screenWidth, 117);

					// BACKGROUND
					graphics.setColor(0x000000);
					graphics.fillRect(0, 50, screenWidth, 117);

					graphics.setColor(0x00FFFFFF);

					// Draws the help text from line textScroll in a 168 by 110 box at (4, 54).
					// drawText measures it again only when the text differs from the last one.
					drawText(helpText, textScroll, 4, 54, 168, 110);

					drawSoftKeys(-1, 7);
				}

				break;

			case stateAbout:

				if (closing)
				{
					if (transitionTimer < 11)
					{
						// The about wipe moves the upper bar 10 px per tick, ending at 27 + 100 =
						// 127, the highlight position of entry 3.
						graphics.setClip(0, 167 - 4 * transitionTimer, screenWidth, 41 + 4 * transitionTimer);

						graphics.drawImage(frameImages[0], 0, 0, 0);

						for (int i = 0; i < 5; i++)
							graphics.drawImage(menuImages[i], screenWidth - menuImages[i].getWidth() >> 1, 42 + 30 * i, 0);

						graphics.drawImage(menuImages[6], 0, 167 - 4 * transitionTimer, 0);

						graphics.setClip(0, 0, screenWidth, 51 + 10 * transitionTimer);

						graphics.drawImage(frameImages[0], 0, 0, 0);

						if (stateStack[stackSize - 1] == stateMenu)
						{
							for (int i = 0; i < 5; i++)
								graphics.drawImage(menuImages[i], screenWidth - menuImages[i].getWidth() >> 1, 42 + 30 * i,
										0);
						}
						else
						{
							graphics.drawImage(menuImages[5], screenWidth - menuImages[5].getWidth() >> 1, 42, 0);

							for (int i = 1; i < 5; i++)
								graphics.drawImage(menuImages[i], screenWidth - menuImages[i].getWidth() >> 1, 42 + 30 * i,
										0);
						}

						graphics.drawImage(menuImages[6], 0, 27 + 10 * transitionTimer, 0);

						graphics.drawImage(menuImages[3], screenWidth - menuImages[3].getWidth() >> 1, 33 + 10 * transitionTimer,
								0);
					}
					else
					{
						popState();

						menuIndex = 3;
					}
				}
				else if (transitionTimer < 11)
				{
					graphics.setClip(0, 127 - 10 * transitionTimer, screenWidth, 24 + 14 * transitionTimer);

					graphics.drawImage(frameImages[0], 0, 0, 0);

					graphics.drawImage(menuImages[6], 0, 127 + 4 * transitionTimer, 0);

					graphics.drawImage(menuImages[6], 0, 127 - 10 * transitionTimer, 0);

					graphics.drawImage(menuImages[3], screenWidth - menuImages[3].getWidth() >> 1, 133 - 10 * transitionTimer, 0);
				}
				else
				{
					// Unlike help, any timer value from 11 on draws the text, tick 11 included.
					graphics.setClip(0, 50, screenWidth, 117);

					graphics.setColor(0x000000);
					graphics.fillRect(0, 50, screenWidth, 117);

					graphics.setColor(0x00FFFFFF);

					drawText(copyrightText, textScroll, 4, 54, 168, 110);

					drawSoftKeys(-1, 7);
				}

				break;

			case stateLevelClear:

				// The level clear screen repaints the field image and the HUD each frame and draws
				// sparks over them; no bricks are drawn.
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, screenWidth, screenHeight);

				graphics.drawImage(backgroundImage, fieldLeft, fieldTop, 0);

				graphics.drawImage(hudImages[0], 0, 0, 0);
				graphics.drawImage(hudImages[1], 150, 42, 0);
				graphics.drawImage(hudImages[2], 0, 42, 0);

				graphics.drawImage(hudImages[3], 0, 179, 0);

				drawSparkles();

				drawSoftKeys(10, -1);

				break;

			case stateGameOver:

				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, screenWidth, screenHeight);

				graphics.setColor(0x00FFFFFF);

				graphics.drawString("Game Over", (screenWidth - font.stringWidth("Game Over")) >> 1, (screenHeight - font.charWidth('\u7A0B')) >> 1, 0);

				drawSoftKeys(6, -1);

				break;
		}
	}

	/************************************************************************************************************
	 * HEADS UP DISPLAY
	 ***********************************************************************************************************/

	private void drawHud()
	{
		// Draws only the HUD parts that are flagged or timed, and at the end leaves the clip set
		// to the playfield for the draw calls that follow in render.
		graphics.setClip(0, 0, screenWidth, screenHeight);

		// The full HUD frame images are drawn only on request, since they cover the numbers and
		// bars as well.
		if (needRedraw)
		{
			needRedraw = false;

			graphics.drawImage(hudImages[0], 0, 0, 0);
			graphics.drawImage(hudImages[1], 150, 41, 0);
			graphics.drawImage(hudImages[2], 0, 41, 0);

			graphics.drawImage(hudImages[3], 0, 178, 0);
		}

		// remaining time bars of the timed bonuses
		if (confuseTimer >= 0)
		{
			// Bar height is 18 x timer / 100 with 6 fraction bits: 100 gives 18 and 50 gives 9.
			// The rest of the 18 px is blacked out. The reverse bar is at y 68, confusion at 91 and
			// gun at 115.
			int h = (confuseTimer * 18 << 6) / maxConfuseTimer >> 6;
			if (h > 0)
			{
				graphics.setColor(1103896);
				graphics.drawLine(173, 91, 173, 90 + h);
				graphics.setColor(0x7F00);
				graphics.drawLine(174, 91, 174, 90 + h);
				if (h < 18)
				{
					graphics.setColor(0x000000);
					graphics.fillRect(173, 91 + h, 2, 18 - h);
				}
			}
			else
			{
				graphics.setColor(0x000000);
				graphics.fillRect(173, 91, 2, 18);
			}
		}

		if (reverseTimer >= 0)
		{
			int h = (reverseTimer * 18 << 6) / maxReverseTimer >> 6;
			if (h > 0)
			{
				graphics.setColor(1103896);
				graphics.drawLine(173, 68, 173, 67 + h);
				graphics.setColor(0x7F00);
				graphics.drawLine(174, 68, 174, 67 + h);
				if (h < 18)
				{
					graphics.setColor(0x000000);
					graphics.fillRect(173, 68 + h, 2, 18 - h);
				}
			}
			else
			{
				graphics.setColor(0x000000);
				graphics.fillRect(173, 68, 2, 18);
			}
		}

		if (gunTimer >= 0)
		{
			int h = (gunTimer * 18 << 6) / maxGunTimer >> 6;
			if (h > 0)
			{
				graphics.setColor(1103896);
				graphics.drawLine(173, 115, 173, 114 + h);
				graphics.setColor(0x7F00);
				graphics.drawLine(174, 115, 174, 114 + h);
				if (h < 18)
				{
					graphics.setColor(0x000000);
					graphics.fillRect(173, 115 + h, 2, 18 - h);
				}
			}
			else
			{
				graphics.setColor(0x000000);
				graphics.fillRect(173, 115, 2, 18);
			}
		}

		// Counts the decimal digits first (0 still gets one) and then draws from the last digit
		// leftwards, so the number starts at x 40: 1234 puts the 4 at x 64 and the 1 at x 40.
		if (scoreDirty)
		{
			scoreDirty = false;
			int length = 0, rest = score;

			while (rest > 0)
			{
				length++;

				rest /= 10;
			}

			if (length == 0)
				length = 1;

			rest = score;

			for (int place = 0; place < length; place++)
			{
				drawDigit(40 + (length - place - 1) * charSpacing, 5, rest % 10);

				rest /= 10;
			}
		}

		if (livesDirty)
		{
			livesDirty = false;

			// Up to 9 lives use the cell at x 142. For 10 or more, the tens go at 142 and the
			// units at 150.
			if (lives > 9)
			{
				drawDigit(150, 5, lives % 10);

				drawDigit(142, 5, lives / 10);
			}
			else
				drawDigit(142, 5, lives);
		}

		graphics.setClip(fieldLeft, fieldTop, fieldWidth, 151);
	}

	/**
	 * Clips to one 8 by 10 cell, fills it with the HUD colour and draws the whole digit strip
	 * shifted left by digit * 8, so only that glyph lands in the cell: digit 3 places the strip at
	 * x - 24.
	 */
	private void drawDigit(int x, int y, int digit)
	{
		graphics.setClip(x, y, charSpacing, 10);

		graphics.setColor(1579033);

		graphics.fillRect(x, y, charSpacing, 10);

		graphics.drawImage(fontImage, x - digit * charSpacing, y, 0);
	}

	/**
	 * Level numbers use the same strip, but the units cell is one cell to the right of x, hence
	 * the - 1. For 23, the units clip is at x + 8 with the strip at x - 16, which shows glyph 3,
	 * and the tens clip is at x with the strip at x - 16, which shows glyph 2. The backdrop is
	 * redrawn under each clip first so old digits vanish.
	 */
	private void drawDigitPair(int x, int y, int value) // two digit numbers only
	{
		graphics.setClip(x + charSpacing, y, charSpacing, 10);

		graphics.drawImage(frameImages[0], 0, 0, 0);

		graphics.drawImage(fontImage, x - ((value % 10) - 1) * charSpacing, y, 0);

		if (value > 9)
		{
			graphics.setClip(x, y, charSpacing, 10);

			graphics.drawImage(frameImages[0], 0, 0, 0);

			graphics.drawImage(fontImage, x - (value / 10) * charSpacing, y, 0);
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Frames a level number: one pixel left of x 37 + 30 * column and two pixels above y 56 + 14 *
	 * row, matching the grid in render.
	 */
	private void drawHighlight(int index)
	{
		graphics.setColor(0x00FF0000);

		graphics.drawRect(36 + 30 * (index % 4), 54 + 14 * (index >> 2), 18, 13);
	}

	/**
	 * Repaints both soft key labels from hudImages; an index below 0 leaves that corner blank. The
	 * blanking colour follows the state: black on menu screens, the HUD colour on the play
	 * screens.
	 */
	private void drawSoftKeys(int leftIndex, int rightIndex)
	{
		graphics.setClip(0, 0, screenWidth, screenHeight);

		if (state != statePlaying && state != statePaused && state != stateLevelClear)
			graphics.setColor(0x000000);
		else
			graphics.setColor(1579033);

		graphics.fillRect(2, 193, 25, 13);
		graphics.fillRect(149, 193, 25, 13);

		if (leftIndex >= 0)
			graphics.drawImage(hudImages[leftIndex], 2, 193, 0);
		if (rightIndex >= 0)
			graphics.drawImage(hudImages[rightIndex], 149, 193, 0);
	}

	/**
	 * Draws word-wrapped text starting at the given line. When measuring, the line starts and the colour changes
	 * ("$a".."$e") are recorded first.
	 */
	private final void drawWrappedText(char[] text, int start, int end, int lineIndex, int x, int y, int width,
			int height, boolean measure)
	{
		int index;
		int lineStart;
		int lineWidth = 0;

		// Measuring starts from the first character and, in the same pass, draws the lines that
		// fall inside the window. Drawing alone starts at the recorded start of lineIndex.
		if (measure)
		{
			textLength = end;

			index = 0;
			lineStart = index;
		}
		else
		{
			index = textBreaks[lineIndex];
			lineStart = index;
		}

		// Number of lines that fit in the box: with a 12 px font, lineHeightPad would be 14 and
		// 110 / 14 gives 7.
		int max = height / lineHeightPad;

		textCount = max;

		int line = measure ? 0 : lineIndex;

		if (!measure)
		{
			// Stops at the start of the first line below the window; both mins keep the index
			// inside the measured break table.
			end = Math.min(textBreaks[Math.min(textLines, lineIndex + Math.min(textLines, max))], end);

			// Replays the colour markers that lie before the start, so the first visible line has
			// the right colour. The loop stops at the first marker at or past index.
			for (int i = 0; i < colorRuns[colorRuns.length - 1] && index > colorRuns[i << 1]; i++)
				graphics.setColor(colorRuns[(i << 1) + 1]);
		}
		else
		{
			// A new measurement resets the start of the break table and the marker count.
			textBreaks[0] = 0;
			colorRuns[colorRuns.length - 1] = 0;
		}

		// blank is true while the current line has no word yet. wordChange asks for the next word
		// to be measured before it is drawn.
		boolean blank = true;
		boolean wordChange = true;

		while (index < end)
		{
			int drawY = y + lineHeightPad * (line - lineIndex);

			char letter = text[index];

			// measure the next word
			if (wordChange)
			{
				// Sums character widths from here to the next space or newline, stopping once the
				// line would be wider than width.
				int trail = lineWidth, wordEnd = index;

				while ((wordEnd < end) && (trail <= width))
				{
					if ((text[wordEnd] == ' ') || (text[wordEnd] == '\n'))
					{
						wordChange = false;

						if (trail > 0)
							blank = false;

						break;
					}

					trail += font.charWidth(text[wordEnd]);

					wordEnd++;
				}

				// The word does not fit and the line already holds text, so the line is drawn and
				// the word starts a new one. A single word wider than the box on an empty line is
				// split later by the per-character check.
				if (trail > width && !blank)
				{
					if ((line >= lineIndex) && (line < lineIndex + max) && (index > lineStart))
						graphics.drawChars(text, lineStart, index - lineStart, x, drawY, 0);

					line++;

					if (measure)
						textBreaks[line] = index;

					lineWidth = 0;
					lineStart = index;
					blank = true;
					wordChange = true;

					continue;
				}
			}

			// A newline always ends the line, however short it is.
			if (letter == '\n')
			{
				if ((line >= lineIndex) && (line < lineIndex + max) && (index > lineStart))
					graphics.drawChars(text, lineStart, index - lineStart, x, drawY, 0);

				line++;
				index++;

				if (measure)
					textBreaks[line] = index;

				lineWidth = 0;
				lineStart = index;
				blank = true;
				wordChange = true;

				continue;
			}

			// The marker and its letter are not drawn: index skips the letter here and again at
			// the end of the loop, and lineStart moves past both. For example, $c sets
			// colorTable[2].
			if (letter == '$')
			{
				index++;

				graphics.setColor(colorTable[text[index] - 'a']);

				lineStart = index + 1;

				if (measure)
				{
					colorRuns[colorRuns[colorRuns.length - 1] << 1] = index;
					colorRuns[(colorRuns[colorRuns.length - 1] << 1) + 1] = colorTable[text[index] - 'a'];

					colorRuns[colorRuns.length - 1]++;
				}
			}
			else
			{
				if (letter == ' ')
				{
					// Spaces at the start of a line are skipped and take no width.
					if (blank)
					{
						lineStart++;

						lineWidth -= font.charWidth(letter);
					}

					wordChange = true;
				}

				lineWidth += font.charWidth(letter);
			}

			// A single character overflows the line. The line is drawn without it, and because
			// index is not advanced, the same character is processed again as the start of the
			// next line.
			if (lineWidth > width)
			{
				if ((line >= lineIndex) && (line < lineIndex + max))
					graphics.drawChars(text, lineStart, index - lineStart, x, drawY, 0);

				line++;

				if (measure)
					textBreaks[line] = index;

				lineWidth = 0;
				lineStart = index;
				blank = true;

				continue;
			}

			index++;
		}

		// Draws the last partial line and, when measuring, closes it in the break table.
		if (index > lineStart)
		{
			if ((line >= lineIndex) && (line < lineIndex + max))
				graphics.drawChars(text, lineStart, index - lineStart, x, y + lineHeightPad * (line - lineIndex), 0);

			line++;

			if (measure)
				textBreaks[line] = index;
		}

		if (measure)
			textLines = line;
	}

	/**
	 * Measures again only if the length differs or, for texts over ten characters, if the first
	 * ten differ. Help and about therefore share one break table, which is measured again whenever
	 * the screen switches between them.
	 */
	private final void drawText(String text, int lineIndex, int x, int y, int width, int height)
	{
		char[] buffer = text.toCharArray();

		int length = buffer.length;

		// re-measure when the text changed
		boolean changed = textLength != length || (length > 10 && lastText.compareTo(text.substring(0, 10)) != 0);

		if (changed && (length > 10))
			lastText = text.substring(0, 10);

		drawWrappedText(buffer, 0, length, lineIndex, x, y, width, height, changed);
	}

	/****************************************************************************************************************
	 * LOADING STAGE
	 ****************************************************************************************************************/

	private void showLoading(int value)
	{
		// Requests the bar and paints at once, because loadImages holds the loop thread and no
		// normal tick would repaint.
		hasProgress = true;
		progressValue = value;

		repaint();
		serviceRepaints();
	}

	/**
	 * The red fill spans 145 * value / 100 px, so 50 gives 72.
	 */
	private void drawLoadingBar(int value)
	{
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		graphics.setColor(0x00FFFFFF);
		graphics.drawRect(15, 100, 146, 8);

		graphics.setColor(0x00FF0000);
		graphics.fillRect(16, 101, 145 * value / 100, 7);
	}

	/**
	 * Repaints the whole field background and, through drawBricks, every brick. A level load, a
	 * ball reset and leaving the game menu request it.
	 */
	private void drawBackgroundIfNeeded()
	{
		if (backgroundDirty)
		{
			backgroundDirty = false;
			graphics.drawImage(backgroundImage, fieldLeft, fieldTop, 0);
			drawBricks();
		}
	}

	/**
	 * The brick at row r, column c is drawn at (23 + 16c, 27 + 6r) with tile grid - 1, so row 2,
	 * column 3 lands at (71, 39).
	 */
	private void drawBricks()
	{
		if (bricksDirty)
		{
			bricksDirty = false;

			for (int y = 0; y < gridRows; y++)
			{
				for (int x = 0; x < gridCols; x++)
				{
					if (grid[y][x] != 0)
						graphics.drawImage(brickTiles[grid[y][x] - 1], fieldLeft + x * brickWidth, fieldTop + y
								* brickHeight, 0);
				}
			}
		}
	}

	/******************************************************************************************************************
	 * MOVING ROUTINE
	 ******************************************************************************************************************/

	private void moveBar()
	{
		// Moves the paddle while left or right is held (arrows or 4 and 6) and carries stuck balls
		// along by the same amount. The step is shortened to stop exactly at the wall: at x 108
		// with width 40, a step of 6 would reach 154, so it becomes 3 and the right edge ends at
		// 151. The old position is saved first so drawPaddle can erase it.
		prevPaddleX = paddleX;

		prevPaddleY = paddleY;

		switch (keyCode)
		{
			case keyRight:
			case key6:

				if (paddleX + paddleWidth < fieldRight)
				{
					int movement;

					// While the confusion timer runs, each step is a random 0-7 px (nextByte() >> 5).
					if (confuseTimer > 0)
						movement = nextByte() >> 5;
					else
						movement = paddleStep;

					if (paddleX + paddleWidth + movement > fieldRight)
						movement = fieldRight - paddleX - paddleWidth;

					paddleX += movement;

					for (int i = 0; i < maxBalls; i++)
					{
						if (ballStuck[i])
						{
							// The ball's previous position moves along with it, so its path this
							// tick starts from where it rode.
							prevBallX[i] = ballX[i];
							prevBallY[i] = ballY[i];

							ballX[i] += movement;
						}
					}
				}

				break;

			case keyLeft:
			case key4:

				if (paddleX > fieldLeft)
				{
					int movement;

					if (confuseTimer > 0)
						movement = nextByte() >> 5;
					else
						movement = paddleStep;
					if (paddleX - movement < fieldLeft)
						movement = paddleX - fieldLeft;

					paddleX -= movement;

					for (int i = 0; i < maxBalls; i++)
					{
						if (ballStuck[i])
						{
							prevBallX[i] = ballX[i];
							prevBallY[i] = ballY[i];

							ballX[i] -= movement;
						}
					}
				}

				break;
		}
	}

	// converts an 8.8 fixed point value to an integer, optionally rounding up
	private int ceilShift(int value, boolean round)
	{
		// Rounds up for either sign because >> floors: 0x0280 (2.5) gives 3 with round and 2
		// without, and -0x0180 (-1.5) gives -2 + 1 = -1 with round.
		int result = 0;

		if (((value & 0xFF) > 0) && round)
			result = (value >> 8) + 1;
		else
			result = value >> 8;

		return result;
	}

	/**
	 * Advances each ball by its velocity and then resolves, in order, bricks, the walls and
	 * ceiling, the paddle and the bottom. Brick collisions use the segment from the previous to
	 * the new position. The cells the ball covers at both ends bound the search, and the face that
	 * was hit is found by working out, in 8.8 fixed point, where the ball centre or a corner was
	 * when it reached each brick edge. bounceBall then moves the ball back to that edge and
	 * reflects it.
	 */
	private void moveBalls()
	{
		for (int i = 0; i < ballCount; i++)
		{
			// animate the ball while fire or penetrate is active
			if (fireMode || (penetrateMode && ballFlashing))
			{
				ballFrame[i]++;

				if (ballFrame[i] > 3)
					ballFrame[i] = 0;
			}

			// a ball resting on the paddle is launched with key 5 or FIRE
			if (ballStuck[i] && fireHeld)
			{
				fireHeld = false;
				ballStuck[i] = false;

				// Launches at 3 px sideways in a random direction and 5 px up per tick.
				if (nextByte() < 128)
					ballDX[i] = 3;
				else
					ballDX[i] = -3;

				ballDY[i] = -5;
			}
			// keep the positions of the last two frames
			prevBallX2[i] = prevBallX[i];
			prevBallX[i] = ballX[i];
			prevBallY2[i] = prevBallY[i];
			prevBallY[i] = ballY[i];
			// move the ball
			ballX[i] += ballDX[i];
			ballY[i] += ballDY[i];
			// grid cells covered by the ball now and in the previous frame
			int spanY = (ballY[i] + (ballSizes[ballSizeIdx[i]] >> 1) - fieldTop) / brickHeight;

			int spanX = (ballX[i] + (ballSizes[ballSizeIdx[i]] >> 1) - fieldLeft) / brickWidth;

			// span* is the cell of the ball centre now and otherY/otherX the centre cell before
			// the move. place* are the rows and columns of the top, bottom, left and right edges
			// now, and otherY2/otherY3 and otherX2/otherX3 the same edges before. Division
			// truncates toward zero, so up to 5 px above the field still maps to row 0.
			int placeY = (ballY[i] - fieldTop) / brickHeight;

			int placeY2 = (ballY[i] + ballSizes[ballSizeIdx[i]] - 1 - fieldTop) / brickHeight;

			int placeX = (ballX[i] - fieldLeft) / brickWidth;

			int placeX2 = (ballX[i] + ballSizes[ballSizeIdx[i]] - 1 - fieldLeft) / brickWidth;

			int otherY = (prevBallY[i] + (ballSizes[ballSizeIdx[i]] >> 1) - fieldTop) / brickHeight;

			int otherX = (prevBallX[i] + (ballSizes[ballSizeIdx[i]] >> 1) - fieldLeft) / brickWidth;

			int otherY2 = (prevBallY[i] - fieldTop) / brickHeight;

			int otherY3 = (prevBallY[i] + ballSizes[ballSizeIdx[i]] - 1 - fieldTop) / brickHeight;

			int otherX2 = (prevBallX[i] - fieldLeft) / brickWidth;

			int otherX3 = (prevBallX[i] + ballSizes[ballSizeIdx[i]] - 1 - fieldLeft) / brickWidth;

			// Brick tests run only while the centre is inside the 18-row grid or in the row just
			// below it, now or before the move.
			if (spanY <= gridRows || otherY <= gridRows)
			{
				// brick collisions; the cell order depends on which grid line the ball crosses first
				if (ballDX[i] > 0 && ballDY[i] > 0) // DOWN RIGHT
				{
					boolean more = true;

					// Compares the time, in 8.8 fixed point, the leading corner needs to reach the
					// next column line with the time to the next row line. Example: with the right
					// edge 13 px into its column and dx 3, (3 << 8) / 3 = 256; with the bottom
					// edge 2 px into its row and dy 5, (4 << 8) / 5 = 204. The row line comes
					// first, so the else branch runs, with columns as the outer loop, and the cell
					// below is tested first.
					if (Math.abs(((brickWidth - (prevBallX[i] + ballSizes[ballSizeIdx[i]] - 1 - fieldLeft) % brickWidth) << 8)
							/ ballDX[i]) <= Math.abs(((brickHeight - (prevBallY[i] + ballSizes[ballSizeIdx[i]] - 1 - fieldTop) % brickHeight) << 8)
							/ ballDY[i]))
					{
						// Rows run from the old top row to the new bottom row and columns from the
						// old left column to the new right column, as offsets from the old centre
						// cell. The first brick that passes a test ends both loops.
						for (int rowOff = otherY2 - otherY; rowOff < placeY2 - otherY + 1 && more; rowOff++)
						{
							for (int colOff = otherX2 - otherX; colOff < placeX2 - otherX + 1 && more; colOff++)
							{
								if (otherY + rowOff >= 0 && otherY + rowOff < gridRows && otherX + colOff >= 0
										&& otherX + colOff < gridCols && grid[otherY + rowOff][otherX + colOff] != 0)
								{
									// offset is how far the centre had moved down when it reached
									// this brick's left edge. If the centre was then in the
									// brick's row, the ball hit the left face, and it is placed
									// with its right edge against that face.
									int offset = ceilShift(((fieldLeft + (otherX + colOff) * brickWidth - prevBallX[i] - (ballSizes[ballSizeIdx[i]] >> 1)) << 8)
											/ ballDX[i] * ballDY[i], true);

									if (colOff > 0 && otherX + colOff <= spanX
											&& (prevBallY[i] + (ballSizes[ballSizeIdx[i]] >> 1) + offset - fieldTop) / brickHeight == otherY + rowOff)
									{
										bounceBall(i, 2, fieldLeft + (otherX + colOff) * brickWidth - ballSizes[ballSizeIdx[i]],
												otherY + rowOff, otherX + colOff, 0);

										more = false;
										hitFlag = 0;

										break;
									}

									// The same test for the brick's top face, using the sideways
									// distance covered by the time the centre reached the top
									// edge.
									int offset2 = ceilShift(((fieldTop + (otherY + rowOff) * brickHeight - prevBallY[i] - (ballSizes[ballSizeIdx[i]] >> 1)) << 8)
											/ ballDY[i] * ballDX[i], true);

									if (rowOff > 0 && otherY + rowOff <= spanY
											&& (prevBallX[i] + (ballSizes[ballSizeIdx[i]] >> 1) + offset2 - fieldLeft) / brickWidth == otherX + colOff)
									{
										bounceBall(i, 0, fieldTop + (otherY + rowOff) * brickHeight - ballSizes[ballSizeIdx[i]],
												otherY + rowOff, otherX + colOff, 0);

										more = false;

										break;
									}

									// When the centre missed both faces, these check the ball's
									// corners: the row of its top or bottom edge at the moment its
									// right or left edge reached the brick's left side.
									int edgeA = ceilShift(((fieldLeft + (otherX + colOff) * brickWidth - prevBallX[i] - ballSizes[ballSizeIdx[i]] + 1) << 8)
											/ ballDX[i] * ballDY[i], true) + prevBallY[i] - fieldTop;

									int edgeB = ceilShift(((fieldLeft + (otherX + colOff) * brickWidth - prevBallX[i]) << 8)
											/ ballDX[i] * ballDY[i], false) + prevBallY[i] + ballSizes[ballSizeIdx[i]] - 1 - fieldTop;

									int edgeC = ceilShift(((fieldLeft + (otherX + colOff) * brickWidth - prevBallX[i] - ballSizes[ballSizeIdx[i]] + 1) << 8)
											/ ballDX[i] * ballDY[i], true) + prevBallY[i] + ballSizes[ballSizeIdx[i]] - 1 - fieldTop;

									if (otherX + colOff > otherX3 && edgeA / brickHeight == otherY + rowOff
											|| otherX + colOff > otherX2 && otherX + colOff <= placeX && edgeB / brickHeight == otherY + rowOff
											|| otherX + colOff > otherX3 && edgeC / brickHeight == otherY + rowOff)
									{
										bounceBall(i, 2, fieldLeft + (otherX + colOff) * brickWidth - ballSizes[ballSizeIdx[i]],
												otherY + rowOff, otherX + colOff, 0);

										more = false;

										break;
									}

									// Corner checks for the top face: the column of the ball's
									// left or right edge when its bottom or top edge reached the
									// brick's top.
									int sideA = ceilShift(((fieldTop + (otherY + rowOff) * brickHeight - prevBallY[i]) << 8)
											/ ballDY[i] * ballDX[i], true) + prevBallX[i] + ballSizes[ballSizeIdx[i]] - 1 - fieldLeft;

									int sideB = ceilShift(((fieldTop + (otherY + rowOff) * brickHeight - prevBallY[i] - ballSizes[ballSizeIdx[i]] + 1) << 8)
											/ ballDY[i] * ballDX[i], true) + prevBallX[i] - fieldLeft;

									int sideC = ceilShift(((fieldTop + (otherY + rowOff) * brickHeight - prevBallY[i] - ballSizes[ballSizeIdx[i]] + 1) << 8)
											/ ballDY[i] * ballDX[i], true) + prevBallX[i] + ballSizes[ballSizeIdx[i]] - 1 - fieldLeft;

									if (otherY + rowOff > otherY2 && otherY + rowOff <= placeY && sideA / brickWidth == otherX + colOff
											|| otherY + rowOff > otherY3 && sideB / brickWidth == otherX + colOff
											|| otherY + rowOff > otherY3 && sideC / brickWidth == otherX + colOff)
									{
										bounceBall(i, 0, fieldTop + (otherY + rowOff) * brickHeight - ballSizes[ballSizeIdx[i]],
												otherY + rowOff, otherX + colOff, 0);

										more = false;

										break;
									}
								}
							}
						}
					}
					else
					{
						// The same tests with columns as the outer loop and the top-face checks
						// before the left-face ones, for a ball that reaches a row line first.
						for (int colOff = otherX2 - otherX; colOff < placeX2 - otherX + 1 && more; colOff++)
						{
							for (int rowOff = otherY2 - otherY; rowOff < placeY2 - otherY + 1 && more; rowOff++)
							{
								if (otherY + rowOff >= 0 && otherY + rowOff < gridRows && otherX + colOff >= 0
										&& otherX + colOff < gridCols && grid[otherY + rowOff][otherX + colOff] != 0)
								{
									int offset = ceilShift(((fieldTop + (otherY + rowOff) * brickHeight - prevBallY[i] - (ballSizes[ballSizeIdx[i]] >> 1)) << 8)
											/ ballDY[i] * ballDX[i], true);

									if (rowOff > 0 && otherY + rowOff <= spanY
											&& (prevBallX[i] + (ballSizes[ballSizeIdx[i]] >> 1) + offset - fieldLeft) / brickWidth == otherX + colOff)
									{
										bounceBall(i, 0, fieldTop + (otherY + rowOff) * brickHeight - ballSizes[ballSizeIdx[i]],
												otherY + rowOff, otherX + colOff, 0);

										more = false;

										break;
									}

									int offset2 = ceilShift(((fieldLeft + (otherX + colOff) * brickWidth - prevBallX[i] - (ballSizes[ballSizeIdx[i]] >> 1)) << 8)
											/ ballDX[i] * ballDY[i], true);

									if (colOff > 0 && otherX + colOff <= spanX
											&& (prevBallY[i] + (ballSizes[ballSizeIdx[i]] >> 1) + offset2 - fieldTop) / brickHeight == otherY + rowOff)
									{
										bounceBall(i, 2, fieldLeft + (otherX + colOff) * brickWidth - ballSizes[ballSizeIdx[i]],
												otherY + rowOff, otherX + colOff, 0);
										more = false;
										hitFlag = 0;

										break;
									}

									int sideA = ceilShift(((fieldTop + (otherY + rowOff) * brickHeight - prevBallY[i]) << 8)
											/ ballDY[i] * ballDX[i], false) + prevBallX[i] + ballSizes[ballSizeIdx[i]] - 1 - fieldLeft;

									int sideB = ceilShift(((fieldTop + (otherY + rowOff) * brickHeight - prevBallY[i] - ballSizes[ballSizeIdx[i]] + 1) << 8)
											/ ballDY[i] * ballDX[i], true) + prevBallX[i] - fieldLeft;

									int sideC = ceilShift(((fieldTop + (otherY + rowOff) * brickHeight - prevBallY[i] - ballSizes[ballSizeIdx[i]] + 1) << 8)
											/ ballDY[i] * ballDX[i], true) + prevBallX[i] + ballSizes[ballSizeIdx[i]] - 1 - fieldLeft;

									if (otherY + rowOff > otherY2 && otherY + rowOff <= placeY && sideA / brickWidth == otherX + colOff
											|| otherY + rowOff > otherY3 && sideB / brickWidth == otherX + colOff
											|| otherY + rowOff > otherY3 && sideC / brickWidth == otherX + colOff)
									{
										bounceBall(i, 0, fieldTop + (otherY + rowOff) * brickHeight - ballSizes[ballSizeIdx[i]],
												otherY + rowOff, otherX + colOff, 0);

										more = false;

										break;
									}

									int edgeA = ceilShift(((fieldLeft + (otherX + colOff) * brickWidth - prevBallX[i] - ballSizes[ballSizeIdx[i]] + 1) << 8)
											/ ballDX[i] * ballDY[i], true) + prevBallY[i] - fieldTop;

									int edgeB = ceilShift(((fieldLeft + (otherX + colOff) * brickWidth - prevBallX[i]) << 8)
											/ ballDX[i] * ballDY[i], true) + prevBallY[i] + ballSizes[ballSizeIdx[i]] - 1 - fieldTop;

									int edgeC = ceilShift(((fieldLeft + (otherX + colOff) * brickWidth - prevBallX[i] - ballSizes[ballSizeIdx[i]] + 1) << 8)
											/ ballDX[i] * ballDY[i], true) + prevBallY[i] + ballSizes[ballSizeIdx[i]] - 1 - fieldTop;

									if (otherX + colOff > otherX3 && edgeA / brickHeight == otherY + rowOff
											|| otherX + colOff > otherX2 && otherX + colOff <= placeX && edgeB / brickHeight == otherY + rowOff
											|| otherX + colOff > otherX3 && edgeC / brickHeight == otherY + rowOff)
									{
										bounceBall(i, 2, fieldLeft + (otherX + colOff) * brickWidth - ballSizes[ballSizeIdx[i]],
												otherY + rowOff, otherX + colOff, 0);

										more = false;

										break;
									}
								}
							}
						}
					}
				}
				else if (ballDX[i] > 0 && ballDY[i] < 0) // UP RIGHT
				{
					boolean more = true;

					// Moving up, the row time uses the distance from the ball's top edge back to
					// its own row line, and row numbers run from the old bottom row down to the
					// new top row. A hit on a brick's underside is side 1 and places the ball's
					// top at the brick's bottom, fieldTop + (row + 1) * 6.
					if (Math.abs(((brickWidth - (prevBallX[i] + ballSizes[ballSizeIdx[i]] - 1 - fieldLeft) % brickWidth) << 8)
							/ ballDX[i]) <= Math.abs((((prevBallY[i] - fieldTop) % brickHeight) << 8) / ballDY[i]))
					{
						for (int rowOff = otherY3 - otherY; rowOff > placeY - otherY - 1 && more; rowOff--)
						{
							for (int colOff = otherX2 - otherX; colOff < placeX2 - otherX + 1 && more; colOff++)
							{
								if (otherY + rowOff >= 0 && otherY + rowOff < gridRows && otherX + colOff >= 0
										&& otherX + colOff < gridCols && grid[otherY + rowOff][otherX + colOff] != 0)
								{
									int offset = ceilShift(((fieldLeft + (otherX + colOff) * brickWidth - prevBallX[i] - (ballSizes[ballSizeIdx[i]] >> 1)) << 8)
											/ ballDX[i] * -ballDY[i], true);

									if (colOff > 0 && otherX + colOff <= spanX
											&& (prevBallY[i] + (ballSizes[ballSizeIdx[i]] >> 1) - offset - fieldTop) / brickHeight == otherY + rowOff)
									{
										bounceBall(i, 2, fieldLeft + (otherX + colOff) * brickWidth - ballSizes[ballSizeIdx[i]],
												otherY + rowOff, otherX + colOff, 0);

										more = false;
									}
									else
									{
										int offset2 = ceilShift(((prevBallY[i] + (ballSizes[ballSizeIdx[i]] >> 1) - fieldTop - (otherY + rowOff + 1) * brickHeight) << 8)
												/ -ballDY[i] * ballDX[i], true);

										if (rowOff < 0 && otherY + rowOff >= spanY
												&& (prevBallX[i] + (ballSizes[ballSizeIdx[i]] >> 1) + offset2 - fieldLeft) / brickWidth == otherX + colOff)
										{
											bounceBall(i, 1, fieldTop + (otherY + rowOff + 1) * brickHeight,
													otherY + rowOff, otherX + colOff, 0);

											more = false;
										}
										else
										{
											int edgeA = ceilShift(((fieldLeft + (otherX + colOff) * brickWidth - prevBallX[i] - ballSizes[ballSizeIdx[i]] + 1) << 8)
													/ ballDX[i] * -ballDY[i], true);

											int edgeB = ceilShift(((fieldLeft + (otherX + colOff) * brickWidth - prevBallX[i]) << 8)
													/ ballDX[i] * -ballDY[i], true);

											int edgeC = ceilShift(((fieldLeft + (otherX + colOff) * brickWidth - prevBallX[i] - ballSizes[ballSizeIdx[i]] + 1) << 8)
													/ ballDX[i] * -ballDY[i], true);

											if (otherX + colOff > otherX3 && (prevBallY[i] + ballSizes[ballSizeIdx[i]] - 1 - edgeA - fieldTop) / brickHeight == otherY + rowOff
													|| otherX + colOff > otherX2 && otherX + colOff <= placeX && (prevBallY[i] - edgeB - fieldTop) / brickHeight == otherY + rowOff
													|| otherX + colOff > otherX3 && (prevBallY[i] - edgeC - fieldTop) / brickHeight == otherY + rowOff)
											{
												bounceBall(i, 2, fieldLeft + (otherX + colOff) * brickWidth - ballSizes[ballSizeIdx[i]],
														otherY + rowOff, otherX + colOff, 0);

												more = false;

												break;
											}

											int sideA = ceilShift(((prevBallY[i] - fieldTop - (otherY + rowOff + 1) * brickHeight) << 8)
													/ -ballDY[i] * ballDX[i], true);

											int sideB = ceilShift(((prevBallY[i] + ballSizes[ballSizeIdx[i]] - 1 - fieldTop - (otherY + rowOff + 1) * brickHeight) << 8)
													/ -ballDY[i] * ballDX[i], true);

											int sideC = ceilShift(((prevBallY[i] - fieldTop - (otherY + rowOff + 1) * brickHeight) << 8)
													/ -ballDY[i] * ballDX[i], true);

											if (otherY + rowOff < otherY2 && (prevBallX[i] + sideA - fieldLeft) / brickWidth == otherX + colOff
													|| otherY + rowOff < otherY3 && otherY + rowOff >= spanY
													&& (prevBallX[i] + ballSizes[ballSizeIdx[i]] - 1 + sideB - fieldLeft) / brickWidth == otherX + colOff
													|| otherY + rowOff < otherY2 && (prevBallX[i] + ballSizes[ballSizeIdx[i]] - 1 + sideC - fieldLeft) / brickWidth == otherX + colOff)
											{
												bounceBall(i, 1, fieldTop + (otherY + rowOff + 1) * brickHeight,
														otherY + rowOff, otherX + colOff, 0);

												more = false;

												break;
											}
										}
									}
								}
							}
						}
					}
					else
					{
						for (int colOff = otherX2 - otherX; colOff < placeX2 - otherX + 1 && more; colOff++)
						{
							for (int rowOff = otherY3 - otherY; rowOff > placeY - otherY - 1 && more; rowOff--)
							{
								if (otherY + rowOff >= 0 && otherY + rowOff < gridRows && otherX + colOff >= 0
										&& otherX + colOff < gridCols && grid[otherY + rowOff][otherX + colOff] != 0)
								{
									int offset = ceilShift(((prevBallY[i] + (ballSizes[ballSizeIdx[i]] >> 1) - fieldTop - (otherY + rowOff + 1) * brickHeight) << 8)
											/ -ballDY[i] * ballDX[i], true);

									if (rowOff < 0 && otherY + rowOff >= spanY
											&& (prevBallX[i] + (ballSizes[ballSizeIdx[i]] >> 1) + offset - fieldLeft) / brickWidth == otherX + colOff)
									{
										bounceBall(i, 1, fieldTop + (otherY + rowOff + 1) * brickHeight, otherY + rowOff,
												otherX + colOff, 0);

										more = false;
									}
									else
									{
										int offset2 = ceilShift(((fieldLeft + (otherX + colOff) * brickWidth - prevBallX[i] - (ballSizes[ballSizeIdx[i]] >> 1)) << 8)
												/ ballDX[i] * -ballDY[i], true);

										if (colOff > 0 && otherX + colOff <= spanX
												&& (prevBallY[i] + (ballSizes[ballSizeIdx[i]] >> 1) - offset2 - fieldTop) / brickHeight == otherY + rowOff)
										{
											bounceBall(i, 2, fieldLeft + (otherX + colOff) * brickWidth - ballSizes[ballSizeIdx[i]],
													otherY + rowOff, otherX + colOff, 0);

											more = false;
										}
										else
										{
											int sideA = ceilShift(((prevBallY[i] - fieldTop - (otherY + rowOff + 1) * brickHeight) << 8)
													/ -ballDY[i] * ballDX[i], true);

											int sideB = ceilShift(((prevBallY[i] + ballSizes[ballSizeIdx[i]] - 1 - fieldTop - (otherY + rowOff + 1) * brickHeight) << 8)
													/ -ballDY[i] * ballDX[i], false);

											int sideC = ceilShift(((prevBallY[i] - fieldTop - (otherY + rowOff + 1) * brickHeight) << 8)
													/ -ballDY[i] * ballDX[i], true);

											if (otherY + rowOff < otherY2 && (prevBallX[i] + sideA - fieldLeft) / brickWidth == otherX + colOff
													|| otherY + rowOff < otherY3 && otherY + rowOff >= spanY
													&& (prevBallX[i] + ballSizes[ballSizeIdx[i]] - 1 + sideB - fieldLeft) / brickWidth == otherX + colOff
													|| otherY + rowOff < otherY2 && (prevBallX[i] + ballSizes[ballSizeIdx[i]] - 1 + sideC - fieldLeft) / brickWidth == otherX + colOff)
											{
												bounceBall(i, 1, fieldTop + (otherY + rowOff + 1) * brickHeight,
														otherY + rowOff, otherX + colOff, 0);

												more = false;

												break;
											}

											int edgeA = ceilShift(((fieldLeft + (otherX + colOff) * brickWidth - prevBallX[i] - ballSizes[ballSizeIdx[i]] + 1) << 8)
													/ ballDX[i] * -ballDY[i], true);

											int edgeB = ceilShift(((fieldLeft + (otherX + colOff) * brickWidth - prevBallX[i]) << 8)
													/ ballDX[i] * -ballDY[i], true);

											int edgeC = ceilShift(((fieldLeft + (otherX + colOff) * brickWidth - prevBallX[i] - ballSizes[ballSizeIdx[i]] + 1) << 8)
													/ ballDX[i] * -ballDY[i], true);

											if (otherX + colOff > otherX3 && (prevBallY[i] + ballSizes[ballSizeIdx[i]] - 1 - edgeA - fieldTop) / brickHeight == otherY + rowOff
													|| otherX + colOff > otherX2 && otherX + colOff <= placeX && (prevBallY[i] - edgeB - fieldTop) / brickHeight == otherY + rowOff
													|| otherX + colOff > otherX3 && (prevBallY[i] - edgeC - fieldTop) / brickHeight == otherY + rowOff)
											{
												bounceBall(i, 2, fieldLeft + (otherX + colOff) * brickWidth - ballSizes[ballSizeIdx[i]],
														otherY + rowOff, otherX + colOff, 0);

												more = false;

												break;
											}
										}
									}
								}
							}
						}
					}
				}
				else if (ballDX[i] < 0 && ballDY[i] > 0) // DOWN LEFT
				{
					boolean more = true;

					// Mirror of the right-moving cases. The column time uses the distance from the
					// left edge back to its own column line, and columns run from right to left. A
					// hit on a brick's right face is side 3 and places the ball's left edge at
					// fieldLeft + (col + 1) * 16.
					if (Math.abs((((prevBallX[i] - fieldLeft) % brickWidth) << 8) / ballDX[i]) <= Math
							.abs(((brickHeight - (prevBallY[i] + ballSizes[ballSizeIdx[i]] - 1 - fieldTop) % brickHeight) << 8) / ballDY[i]))
					{
						for (int rowOff = otherY2 - otherY; rowOff < placeY2 - otherY + 1 && more; rowOff++)
						{
							for (int colOff = otherX3 - otherX; colOff > placeX - otherX - 1 && more; colOff--)
							{
								if (otherY + rowOff >= 0 && otherY + rowOff < gridRows && otherX + colOff >= 0
										&& otherX + colOff < gridCols && grid[otherY + rowOff][otherX + colOff] != 0)
								{
									int offset = ceilShift(((prevBallX[i] + (ballSizes[ballSizeIdx[i]] >> 1) - fieldLeft - (otherX + colOff + 1) * brickWidth) << 8)
											/ -ballDX[i] * ballDY[i], true);

									if (colOff < 0 && otherX + colOff >= spanX
											&& (prevBallY[i] + (ballSizes[ballSizeIdx[i]] >> 1) + offset - fieldTop) / brickHeight == otherY + rowOff)
									{
										bounceBall(i, 3, fieldLeft + (otherX + colOff + 1) * brickWidth, otherY + rowOff,
												otherX + colOff, 0);

										more = false;
									}
									else
									{
										int offset2 = ceilShift(((fieldTop + (otherY + rowOff) * brickHeight - prevBallY[i] - (ballSizes[ballSizeIdx[i]] >> 1)) << 8)
												/ ballDY[i] * -ballDX[i], true);

										if (rowOff > 0 && otherY + rowOff <= spanY
												&& (prevBallX[i] + (ballSizes[ballSizeIdx[i]] >> 1) - offset2 - fieldLeft) / brickWidth == otherX + colOff)
										{
											bounceBall(i, 0, fieldTop + (otherY + rowOff) * brickHeight - ballSizes[ballSizeIdx[i]],
													otherY + rowOff, otherX + colOff, 0);

											more = false;
										}
										else
										{
											int edgeA = ceilShift(((prevBallX[i] - fieldLeft - (otherX + colOff + 1) * brickWidth) << 8)
													/ -ballDX[i] * ballDY[i], true) + prevBallY[i] - fieldTop;

											int edgeB = ceilShift(((prevBallX[i] + ballSizes[ballSizeIdx[i]] - 1 - fieldLeft - (otherX + colOff + 1) * brickWidth) << 8)
													/ -ballDX[i] * ballDY[i], false) + prevBallY[i] + ballSizes[ballSizeIdx[i]] - 1 - fieldTop;

											int edgeC = ceilShift(((prevBallX[i] - fieldLeft - (otherX + colOff + 1) * brickWidth) << 8)
													/ -ballDX[i] * ballDY[i], true) + prevBallY[i] + ballSizes[ballSizeIdx[i]] - 1 - fieldTop;

											if (otherX + colOff < otherX2 && edgeA / brickHeight == otherY + rowOff
													|| otherX + colOff < otherX3 && otherX + colOff >= placeX2 && edgeB / brickHeight == otherY + rowOff
													|| otherX + colOff < otherX2 && edgeC / brickHeight == otherY + rowOff)
											{
												bounceBall(i, 3, fieldLeft + (otherX + colOff + 1) * brickWidth,
														otherY + rowOff, otherX + colOff, 0);

												more = false;

												break;
											}

											int sideA = ceilShift(((fieldTop + (otherY + rowOff) * brickHeight - prevBallY[i]) << 8)
													/ ballDY[i] * -ballDX[i], true);

											int sideB = ceilShift(((fieldTop + (otherY + rowOff) * brickHeight - prevBallY[i] - ballSizes[ballSizeIdx[i]] + 1) << 8)
													/ ballDY[i] * -ballDX[i], true);

											int sideC = ceilShift(((fieldTop + (otherY + rowOff) * brickHeight - prevBallY[i] - ballSizes[ballSizeIdx[i]] + 1) << 8)
													/ ballDY[i] * -ballDX[i], true);

											if (otherY + rowOff > otherY2 && otherY + rowOff <= placeY && (prevBallX[i] - sideA - fieldLeft) / brickWidth == otherX + colOff
													|| otherY + rowOff > otherY3
													&& (prevBallX[i] + ballSizes[ballSizeIdx[i]] - 1 - sideB - fieldLeft) / brickWidth == otherX + colOff
													|| otherY + rowOff > otherY3 && (prevBallX[i] - sideC - fieldLeft) / brickWidth == otherX + colOff)
											{
												bounceBall(i, 0, fieldTop + (otherY + rowOff) * brickHeight - ballSizes[ballSizeIdx[i]],
														otherY + rowOff, otherX + colOff, 0);

												more = false;

												break;
											}
										}
									}
								}
							}
						}
					}
					else
					{
						for (int colOff = otherX3 - otherX; colOff > placeX - otherX - 1 && more; colOff--)
						{
							for (int rowOff = otherY2 - otherY; rowOff < placeY2 - otherY + 1 && more; rowOff++)
							{
								if (otherY + rowOff >= 0 && otherY + rowOff < gridRows && otherX + colOff >= 0
										&& otherX + colOff < gridCols && grid[otherY + rowOff][otherX + colOff] != 0)
								{
									int offset = ceilShift(((fieldTop + (otherY + rowOff) * brickHeight - prevBallY[i] - (ballSizes[ballSizeIdx[i]] >> 1)) << 8)
											/ ballDY[i] * -ballDX[i], true);

									if (rowOff > 0 && otherY + rowOff <= spanY
											&& (prevBallX[i] + (ballSizes[ballSizeIdx[i]] >> 1) - offset - fieldLeft) / brickWidth == otherX + colOff)
									{
										bounceBall(i, 0, fieldTop + (otherY + rowOff) * brickHeight - ballSizes[ballSizeIdx[i]],
												otherY + rowOff, otherX + colOff, 0);

										more = false;
									}
									else
									{
										int offset2 = ceilShift(((prevBallX[i] + (ballSizes[ballSizeIdx[i]] >> 1) - fieldLeft - (otherX + colOff + 1) * brickWidth) << 8)
												/ -ballDX[i] * ballDY[i], true);

										if (colOff < 0 && otherX + colOff >= spanX
												&& (prevBallY[i] + (ballSizes[ballSizeIdx[i]] >> 1) + offset2 - fieldTop) / brickHeight == otherY + rowOff)
										{
											bounceBall(i, 3, fieldLeft + (otherX + colOff + 1) * brickWidth, otherY + rowOff,
													otherX + colOff, 0);

											more = false;
										}
										else
										{
											int sideA = ceilShift(((fieldTop + (otherY + rowOff) * brickHeight - prevBallY[i]) << 8)
													/ ballDY[i] * -ballDX[i], true);

											int sideB = ceilShift(((fieldTop + (otherY + rowOff) * brickHeight - prevBallY[i] - ballSizes[ballSizeIdx[i]] + 1) << 8)
													/ ballDY[i] * -ballDX[i], true);

											int sideC = ceilShift(((fieldTop + (otherY + rowOff) * brickHeight - prevBallY[i] - ballSizes[ballSizeIdx[i]] + 1) << 8)
													/ ballDY[i] * -ballDX[i], true);

											if (otherY + rowOff > otherY2 && otherY + rowOff <= placeY && (prevBallX[i] - sideA - fieldLeft) / brickWidth == otherX + colOff
													|| otherY + rowOff > otherY3
													&& (prevBallX[i] + ballSizes[ballSizeIdx[i]] - 1 - sideB - fieldLeft) / brickWidth == otherX + colOff
													|| otherY + rowOff > otherY3 && (prevBallX[i] - sideC - fieldLeft) / brickWidth == otherX + colOff)
											{
												bounceBall(i, 0, fieldTop + (otherY + rowOff) * brickHeight - ballSizes[ballSizeIdx[i]],
														otherY + rowOff, otherX + colOff, 0);

												more = false;

												break;
											}

											int edgeA = ceilShift(((prevBallX[i] - fieldLeft - (otherX + colOff + 1) * brickWidth) << 8)
													/ -ballDX[i] * ballDY[i], true) + prevBallY[i] - fieldTop;

											int edgeB = ceilShift(((prevBallX[i] + ballSizes[ballSizeIdx[i]] - 1 - fieldLeft - (otherX + colOff + 1) * brickWidth) << 8)
													/ -ballDX[i] * ballDY[i], true) + prevBallY[i] + ballSizes[ballSizeIdx[i]] - 1 - fieldTop;

											int edgeC = ceilShift(((prevBallX[i] - fieldLeft - (otherX + colOff + 1) * brickWidth) << 8)
													/ -ballDX[i] * ballDY[i], true) + prevBallY[i] + ballSizes[ballSizeIdx[i]] - 1 - fieldTop;

											if (otherX + colOff < otherX2 && edgeA / brickHeight == otherY + rowOff
													|| otherX + colOff < otherX3 && otherX + colOff >= placeX2 && edgeB / brickHeight == otherY + rowOff
													|| otherX + colOff < otherX2 && edgeC / brickHeight == otherY + rowOff)
											{
												bounceBall(i, 3, fieldLeft + (otherX + colOff + 1) * brickWidth,
														otherY + rowOff, otherX + colOff, 0);

												more = false;

												break;
											}
										}
									}
								}
							}
						}
					}
				}
				else if (ballDX[i] < 0 && ballDY[i] < 0) // UP LEFT
				{
					boolean more = true;

					// Both distances are measured back to the ball's own row and column lines, and
					// both row and column numbers decrease through the loops.
					if (Math.abs((((prevBallX[i] - fieldLeft) % brickWidth) << 8) / ballDX[i]) <= Math
							.abs((((prevBallY[i] - fieldTop) % brickHeight) << 8) / ballDY[i]))
					{
						for (int rowOff = otherY3 - otherY; rowOff > placeY - otherY - 1 && more; rowOff--)
						{
							for (int colOff = otherX3 - otherX; colOff > placeX - otherX - 1 && more; colOff--)
							{
								if (otherY + rowOff >= 0 && otherY + rowOff < gridRows && otherX + colOff >= 0
										&& otherX + colOff < gridCols && grid[otherY + rowOff][otherX + colOff] != 0)
								{
									int offset = ceilShift(((prevBallX[i] + (ballSizes[ballSizeIdx[i]] >> 1) - fieldLeft - (otherX + colOff + 1) * brickWidth) << 8)
											/ -ballDX[i] * -ballDY[i], true);

									if (colOff < 0 && otherX + colOff >= spanX
											&& (prevBallY[i] + (ballSizes[ballSizeIdx[i]] >> 1) - offset - fieldTop) / brickHeight == otherY + rowOff)
									{
										bounceBall(i, 3, fieldLeft + (otherX + colOff + 1) * brickWidth, otherY + rowOff,
												otherX + colOff, 0);

										more = false;
									}
									else
									{
										int offset2 = ceilShift(((prevBallY[i] + (ballSizes[ballSizeIdx[i]] >> 1) - fieldTop - (otherY + rowOff + 1) * brickHeight) << 8)
												/ -ballDY[i] * -ballDX[i], true);

										if (rowOff < 0 && otherY + rowOff >= spanY
												&& (prevBallX[i] + (ballSizes[ballSizeIdx[i]] >> 1) - offset2 - fieldLeft) / brickWidth == otherX + colOff)
										{
											bounceBall(i, 1, fieldTop + (otherY + rowOff + 1) * brickHeight, otherY + rowOff,
													otherX + colOff, 0);

											more = false;
										}
										else
										{
											int edgeA = ceilShift(((prevBallX[i] - fieldLeft - (otherX + colOff + 1) * brickWidth) << 8)
													/ -ballDX[i] * -ballDY[i], true);

											int edgeB = ceilShift(((prevBallX[i] + ballSizes[ballSizeIdx[i]] - 1 - fieldLeft - (otherX + colOff + 1) * brickWidth) << 8)
													/ -ballDX[i] * -ballDY[i], true);

											int edgeC = ceilShift(((prevBallX[i] - fieldLeft - (otherX + colOff + 1) * brickWidth) << 8)
													/ -ballDX[i] * -ballDY[i], true);

											if (otherX + colOff < otherX2 && (prevBallY[i] + ballSizes[ballSizeIdx[i]] - 1 - edgeA - fieldTop) / brickHeight == otherY + rowOff
													|| otherX + colOff < otherX3 && otherX + colOff >= spanX && (prevBallY[i] - edgeB - fieldTop) / brickHeight == otherY + rowOff
													|| otherX + colOff < otherX2 && (prevBallY[i] - edgeC - fieldTop) / brickHeight == otherY + rowOff)
											{
												bounceBall(i, 3, fieldLeft + (otherX + colOff + 1) * brickWidth,
														otherY + rowOff, otherX + colOff, 0);

												more = false;

												break;
											}

											int sideA = ceilShift(((prevBallY[i] + ballSizes[ballSizeIdx[i]] - 1 - fieldTop - (otherY + rowOff + 1) * brickHeight) << 8)
													/ -ballDY[i] * -ballDX[i], true);

											int sideB = ceilShift(((prevBallY[i] - fieldTop - (otherY + rowOff + 1) * brickHeight) << 8)
													/ -ballDY[i] * -ballDX[i], true);

											int sideC = ceilShift(((prevBallY[i] - fieldTop - (otherY + rowOff + 1) * brickHeight) << 8)
													/ -ballDY[i] * -ballDX[i], true);

											if (otherY + rowOff < otherY3 && otherY + rowOff >= placeY2 && (prevBallX[i] - sideA - fieldLeft) / brickWidth == otherX + colOff
													|| otherY + rowOff < otherY2 && (prevBallX[i] + ballSizes[ballSizeIdx[i]] - 1 - sideB - fieldLeft) / brickWidth == otherX + colOff
													|| otherY + rowOff < otherY2 && (prevBallX[i] - sideC - fieldLeft) / brickWidth == otherX + colOff)
											{
												bounceBall(i, 1, fieldTop + (otherY + rowOff + 1) * brickHeight,
														otherY + rowOff, otherX + colOff, 0);

												more = false;

												break;
											}
										}
									}
								}
							}
						}
					}
					else
					{
						for (int colOff = otherX3 - otherX; colOff > placeX - otherX - 1 && more; colOff--)
						{
							for (int rowOff = otherY3 - otherY; rowOff > placeY - otherY - 1 && more; rowOff--)
							{
								if (otherY + rowOff >= 0 && otherY + rowOff < gridRows && otherX + colOff >= 0
										&& otherX + colOff < gridCols && grid[otherY + rowOff][otherX + colOff] != 0)
								{
									int offset = ceilShift(((prevBallY[i] + (ballSizes[ballSizeIdx[i]] >> 1) - fieldTop - (otherY + rowOff + 1) * brickHeight) << 8)
											/ -ballDY[i] * -ballDX[i], true);

									if (rowOff < 0 && otherY + rowOff >= spanY
											&& (prevBallX[i] + (ballSizes[ballSizeIdx[i]] >> 1) - offset - fieldLeft) / brickWidth == otherX + colOff)
									{
										bounceBall(i, 1, fieldTop + (otherY + rowOff + 1) * brickHeight, otherY + rowOff,
												otherX + colOff, 0);

										more = false;
									}
									else
									{
										int offset2 = ceilShift(((prevBallX[i] + (ballSizes[ballSizeIdx[i]] >> 1) - fieldLeft - (otherX + colOff + 1) * brickWidth) << 8)
												/ -ballDX[i] * -ballDY[i], true);

										if (colOff < 0 && otherX + colOff >= spanX
												&& (prevBallY[i] + (ballSizes[ballSizeIdx[i]] >> 1) - offset2 - fieldTop) / brickHeight == otherY + rowOff)
										{
											bounceBall(i, 3, fieldLeft + (otherX + colOff + 1) * brickWidth, otherY + rowOff,
													otherX + colOff, 0);

											more = false;
										}
										else
										{
											int sideA = ceilShift(((prevBallY[i] + ballSizes[ballSizeIdx[i]] - 1 - fieldTop - (otherY + rowOff + 1) * brickHeight) << 8)
													/ -ballDY[i] * -ballDX[i], true);

											int sideB = ceilShift(((prevBallY[i] - fieldTop - (otherY + rowOff + 1) * brickHeight) << 8)
													/ -ballDY[i] * -ballDX[i], true);

											int sideC = ceilShift(((prevBallY[i] - fieldTop - (otherY + rowOff + 1) * brickHeight) << 8)
													/ -ballDY[i] * -ballDX[i], true);

											if (otherY + rowOff < otherY3 && otherY + rowOff >= placeY2 && (prevBallX[i] - sideA - fieldLeft) / brickWidth == otherX + colOff
													|| otherY + rowOff < otherY2 && (prevBallX[i] + ballSizes[ballSizeIdx[i]] - 1 - sideB - fieldLeft) / brickWidth == otherX + colOff
													|| otherY + rowOff < otherY2 && (prevBallX[i] - sideC - fieldLeft) / brickWidth == otherX + colOff)
											{
												bounceBall(i, 1, fieldTop + (otherY + rowOff + 1) * brickHeight,
														otherY + rowOff, otherX + colOff, 0);

												more = false;

												break;
											}

											int edgeA = ceilShift(((prevBallX[i] - fieldLeft - (otherX + colOff + 1) * brickWidth) << 8)
													/ -ballDX[i] * -ballDY[i], true);

											int edgeB = ceilShift(((prevBallX[i] + ballSizes[ballSizeIdx[i]] - 1 - fieldLeft - (otherX + colOff + 1) * brickWidth) << 8)
													/ -ballDX[i] * -ballDY[i], true);

											int edgeC = ceilShift(((prevBallX[i] - fieldLeft - (otherX + colOff + 1) * brickWidth) << 8)
													/ -ballDX[i] * -ballDY[i], true);

											if (otherX + colOff < otherX2 && (prevBallY[i] + ballSizes[ballSizeIdx[i]] - 1 - edgeA - fieldTop) / brickHeight == otherY + rowOff
													|| otherX + colOff < otherX3 && otherX + colOff >= spanX && (prevBallY[i] - edgeB - fieldTop) / brickHeight == otherY + rowOff
													|| otherX + colOff < otherX2 && (prevBallY[i] - edgeC - fieldTop) / brickHeight == otherY + rowOff)
											{
												bounceBall(i, 3, fieldLeft + (otherX + colOff + 1) * brickWidth,
														otherY + rowOff, otherX + colOff, 0);

												more = false;

												break;
											}
										}
									}
								}
							}
						}
					}
				}
				else if (ballDX[i] == 0 && ballDY[i] > 0) // STRAIGHT DOWN
				{
					// A ball moving straight down checks the rows from its old centre row to its
					// new one. It tests its old centre column and the other column its width
					// reaches: at x 37 with size 6, these are columns (37 - 23) / 16 = 0 and (43 -
					// 23) / 16 = 1.
					for (int rowOff = 0; rowOff < spanY - otherY + 1; rowOff++)
					{
						if (otherY + rowOff >= 0 && otherY + rowOff < gridRows)
						{
							if (grid[otherY + rowOff][otherX] != 0)
							{
								bounceBall(i, 0, fieldTop + (otherY + rowOff) * brickHeight - ballSizes[ballSizeIdx[i]],
										otherY + rowOff, otherX, 0);
								break;
							}

							// the ball may also overlap the neighbouring column
							int leftCol = (ballX[i] - fieldLeft) / brickWidth;
							int rightCol = (ballX[i] + ballSizes[ballSizeIdx[i]] - fieldLeft) / brickWidth;

							if (leftCol != rightCol)
							{
								// When the ball spans two columns, this picks the column that is
								// not the centre column already tested.
								if (leftCol == otherX)
									leftCol = rightCol;

								if (grid[otherY + rowOff][leftCol] != 0)
								{
									bounceBall(i, 0, fieldTop + (otherY + rowOff) * brickHeight - ballSizes[ballSizeIdx[i]],
											otherY + rowOff, leftCol, 0);
									break;
								}
							}
						}
					}
				}
				else if (ballDX[i] == 0 && ballDY[i] < 0) // STRAIGHT UP
				{
					// Rows from the old centre row up to the new top row, checking for hits on
					// brick undersides.
					for (int rowOff = 0; rowOff > placeY - otherY - 1; rowOff--)
					{
						if (otherY + rowOff >= 0 && otherY + rowOff < gridRows)
						{
							if (grid[otherY + rowOff][otherX] != 0)
							{
								bounceBall(i, 1, fieldTop + (otherY + rowOff + 1) * brickHeight, otherY + rowOff, otherX, 0);
								break;
							}

							int leftCol = (ballX[i] - fieldLeft) / brickWidth;
							int rightCol = (ballX[i] + ballSizes[ballSizeIdx[i]] - fieldLeft) / brickWidth;

							if (leftCol != rightCol)
							{
								if (leftCol == otherX)
									leftCol = rightCol;

								if (grid[otherY + rowOff][leftCol] != 0)
								{
									bounceBall(i, 1, fieldTop + (otherY + rowOff + 1) * brickHeight, otherY + rowOff,
											leftCol, 0);
									break;
								}
							}
						}
					}
				}
			}

			// side walls and ceiling
			if (ballX[i] <= fieldLeft)
				bounceBall(i, 3, 24, 0, 0, -1);
			else if (ballX[i] + ballSizes[ballSizeIdx[i]] >= fieldRight)
				bounceBall(i, 2, fieldRight - ballSizes[ballSizeIdx[i]] - 1, 0, 0, -1);

			// The ceiling, like both side walls, passes damage -1, so bounceBall touches no brick.
			if (ballY[i] <= fieldTop)
				bounceBall(i, 1, fieldTop, 0, 0, -1);

			// paddle
			if (!ballStuck[i] && ballDY[i] > 0 && ballY[i] + ballSizes[ballSizeIdx[i]] >= paddleY)
			{
				// In penetrate mode, the first paddle touch after pickup starts the flashing. Once
				// a brick has been passed (penetrateArmed), the next touch ends the mode.
				if (penetrateMode && !ballFlashing && !penetrateArmed)
					ballFlashing = true;
				else if (penetrateMode && penetrateArmed)
					penetrateMode = false;

				// Any paddle contact restarts the combo, so the next brick scores 100 + 16 = 116.
				comboCount = 0;

				if (ballDX[i] > 0)
				{
					// hitPos is the x of the ball centre at the moment the centre reaches the
					// paddle top, worked out from the previous position along the velocity. The
					// top bounce counts only if the ball was fully above the paddle before and
					// hitPos runs from paddleX to width + size beyond it: a 40 px paddle at 77
					// with a 6 px ball accepts 77 to 122.
					int hitPos = ceilShift(((paddleY - prevBallY[i] - (ballSizes[ballSizeIdx[i]] >> 1)) << 8) / ballDY[i] * ballDX[i], true)
							+ prevBallX[i] + (ballSizes[ballSizeIdx[i]] >> 1);

					if (prevBallY[i] + ballSizes[ballSizeIdx[i]] < paddleY && hitPos >= paddleX
							&& hitPos < paddleX + paddleWidth + ballSizes[ballSizeIdx[i]])
					{
						if (fireMode && !fireModeArmed)
							fireModeArmed = true;
						else if (fireMode && fireModeArmed)
							fireMode = false;

						// Sticky paddle: the ball is set where its bottom meets the paddle top and
						// then rides along until launched. stickyPaddle stays on until resetBall.
						if (stickyPaddle)
						{
							if (ballDX[i] != 0)
							{
								ballX[i] = prevBallX[i] + (((paddleY - ballSizes[ballSizeIdx[i]] - prevBallY[i]) << 8) / ballDY[i] * ballDX[i] >> 8);
								ballY[i] = paddleY - ballSizes[ballSizeIdx[i]];
							}

							ballDX[i] = 0;
							ballDY[i] = 0;
							ballStuck[i] = true;
						}
						else
						{
							bounceBall(i, 0, paddleY - ballSizes[ballSizeIdx[i]], 0, 0, -1);

							// A centre past the right end, within the extra margin above, adds 3
							// to dx for a sharper angle, and a held key adds or removes one more.
							// keyCode has already been swapped if the controls are reversed.
							if (hitPos > paddleX + paddleWidth)
								ballDX[i] += 3;

							// paddle movement adds spin
							if (keyCode == keyLeft || keyCode == key4)
								ballDX[i]--;
							else if (keyCode == keyRight || keyCode == key6)
								ballDX[i]++;
						}
					}
					else if (ballX[i] + ballSizes[ballSizeIdx[i]] >= paddleX && prevBallX[i] + ballSizes[ballSizeIdx[i]] < paddleX)
					{
						// Otherwise the ball may have crossed the paddle's left end this tick.
						// hitY is its top y at that moment, and any vertical overlap with the
						// paddle reflects the ball sideways.
						int hitY = (((paddleX - prevBallX[i] - ballSizes[ballSizeIdx[i]]) << 8) / ballDX[i] * ballDY[i] >> 8) + prevBallY[i];

						if (hitY > paddleY - ballSizes[ballSizeIdx[i]] && hitY < paddleY + paddleHeight)
							bounceBall(i, 2, paddleX - ballSizes[ballSizeIdx[i]], 0, 0, -1);
					}
				}
				else if (ballDX[i] < 0)
				{
					// Mirror for a left-moving ball: hitPos is found by subtracting, and the
					// accepted range reaches one ball size to the left of the paddle.
					int hitPos = prevBallX[i] + (ballSizes[ballSizeIdx[i]] >> 1)
							- (((paddleY - prevBallY[i] - (ballSizes[ballSizeIdx[i]] >> 1)) << 8) / ballDY[i] * -ballDX[i] >> 8);

					if (prevBallY[i] + ballSizes[ballSizeIdx[i]] < paddleY && hitPos > paddleX - ballSizes[ballSizeIdx[i]]
							&& hitPos <= paddleX + paddleWidth)
					{
						if (fireMode && !fireModeArmed)
							fireModeArmed = true;
						else if (fireMode && fireModeArmed)
							fireMode = false;

						if (stickyPaddle)
						{
							if (ballDX[i] != 0)
							{
								ballX[i] = prevBallX[i] + (((paddleY - ballSizes[ballSizeIdx[i]] - prevBallY[i]) << 8) / ballDY[i] * ballDX[i] >> 8);
								ballY[i] = paddleY - ballSizes[ballSizeIdx[i]];
							}

							ballDX[i] = 0;
							ballDY[i] = 0;
							ballStuck[i] = true;
						}
						else
						{
							bounceBall(i, 0, paddleY - ballSizes[ballSizeIdx[i]], 0, 0, -1);

							if (hitPos < paddleX)
								ballDX[i] -= 3;

							if (keyCode == keyLeft || keyCode == key4)
								ballDX[i]--;
							else if (keyCode == keyRight || keyCode == key6)
								ballDX[i]++;
						}
					}
					else if (ballX[i] <= paddleX + paddleWidth && prevBallX[i] > paddleX + paddleWidth)
					{
						int hitY = (((prevBallX[i] - paddleX - paddleWidth) << 8) / -ballDX[i] * ballDY[i] >> 8) + prevBallY[i];

						if (hitY > paddleY - ballSizes[ballSizeIdx[i]] && hitY < paddleY + paddleHeight)
							bounceBall(i, 3, paddleX + paddleWidth, 0, 0, -1);
					}
				}
				else if (ballX[i] >= paddleX && ballX[i] <= paddleX + paddleWidth
						|| ballX[i] + ballSizes[ballSizeIdx[i]] >= paddleX && ballX[i] + ballSizes[ballSizeIdx[i]] <= paddleX + paddleWidth)
				{
					// A ball with no sideways speed bounces if either of its edges lies over the
					// paddle.
					bounceBall(i, 0, paddleY - ballSizes[ballSizeIdx[i]], 0, 0, -1);

					if (keyCode == keyLeft || keyCode == key4)
						ballDX[i]--;
					else if (keyCode == keyRight || keyCode == key6)
						ballDX[i]++;
				}
			}

			// the ball fell below the playfield
			if (ballY[i] > 178)
				loseBall(i);
		}
	}

	/**
	 * Moves each bullet up 8 px and checks every grid row it passed this tick in its column, so no
	 * row is skipped. A bullet that meets a brick, or leaves the top of the grid, is removed by
	 * moving the last bullet into its slot. Example: from y 99 (row 12) to 91 (row 10), rows 11
	 * and 10 are checked.
	 */
	private void moveBullets()
	{
		int i = 0;

		while (i < bulletCount)
		{
			int row, col;

			// moving our bullet
			prevBulletX[i] = bulletX[i];
			prevBulletY[i] = bulletY[i];

			bulletY[i] -= bulletSpeed;
			// calculate where the bullet is on the grid
			row = (bulletY[i] - fieldTop) / brickHeight;

			col = (bulletX[i] - fieldLeft) / brickWidth;

			int prevRow = (prevBulletY[i] - fieldTop) / brickHeight;

			// Nothing can be hit below the grid; bullets start at paddleY - 8 = 165, which is row
			// 23.
			if (row < gridRows)
			{
				// check every row passed since the last frame
				for (int k = 1; k < prevRow - row + 1; k++)
				{
					if (prevRow - k >= 0 && prevRow - k < gridRows && grid[prevRow - k][col] != 0)
					{
						// A bullet always counts as one ordinary hit.
						hitBrick(prevRow - k, col, 0, false);
						// remove our bullet
						bulletCount--;

						bulletX[i] = bulletX[bulletCount];
						bulletY[i] = bulletY[bulletCount];
						prevBulletX[i] = prevBulletX[bulletCount];
						prevBulletY[i] = prevBulletY[bulletCount];

						break;
					}

					if (prevRow - k < 0)
					{
						// remove our bullet
						bulletCount--;

						bulletX[i] = bulletX[bulletCount];
						bulletY[i] = bulletY[bulletCount];
						prevBulletX[i] = prevBulletX[bulletCount];
						prevBulletY[i] = prevBulletY[bulletCount];

						break;
					}
				}
			}

			i++;
		}
	}

	/**
	 * Advances each explosion and marks its cell dirty on every tick, so the cell's brick or
	 * background is redrawn under the next frame. New explosions start at frame -1 and become 0
	 * here; after frame 3 the entry is replaced by the last one. Walking backwards means the
	 * swapped-in entry has already been advanced this tick and is not advanced twice.
	 */
	private void updateExplosions()
	{
		int i = explosionCount - 1;

		while (i >= 0)
		{
			addDirty(explosionRow[i], explosionCol[i]);

			explosionFrame[i]++;

			if (explosionFrame[i] > 3)
			{
				explosionCount--;

				explosionRow[i] = explosionRow[explosionCount];
				explosionCol[i] = explosionCol[explosionCount];
				explosionFrame[i] = explosionFrame[explosionCount];
			}

			i--;
		}
	}

	private void drawExplosions()
	{
		for (int i = 0; i < explosionCount; i++)
			graphics.drawImage(explosionImages[explosionFrame[i]], fieldLeft + explosionCol[i] * brickWidth, fieldTop
					+ explosionRow[i] * brickHeight, 0);
	}

	/**
	 * Removes item i by copying the last item into its slot, so item order is not kept.
	 */
	private void removeItem(int i)
	{
		itemCount--;
		itemX[i] = itemX[itemCount];
		itemY[i] = itemY[itemCount];
		prevItemX[i] = prevItemX[itemCount];
		prevItemY[i] = prevItemY[itemCount];
		itemType[i] = itemType[itemCount];
	}

	/**
	 * Puts the paddle back at its start with width 40 (level 5), adds a 6 px ball stuck on it,
	 * clears every power-up and marks the whole screen for redrawing. The ball is appended, and
	 * both callers first bring ballCount to 0.
	 */
	private void resetBall()
	{
		// reset our paddle and put a new ball on it
		paddleX = paddleStartX;
		paddleY = paddleStartY;

		addDirtyRect(fieldLeft, paddleY - 3, fieldWidth, paddleWidth + 3);
		lowerPanelDirty = true;

		paddleWidth = startPaddleWidth;
		paddleLevel = 5;

		addBall(ballStartX, ballStartY, 0, 0, 1, true);

		// The timers are set to 0 rather than -1, so drawHud blanks each bar once.
		gunTimer = 0;
		confuseTimer = 0;
		reverseTimer = 0;

		stickyPaddle = false;
		fireMode = false;
		penetrateMode = false;

		needRedraw = backgroundDirty = bricksDirty = scoreDirty = livesDirty = true;
	}

	/**
	 * Removes ball i. If it was the last ball, a life is spent and a fresh ball is put on the
	 * paddle. With one life left, the game goes to the game over screen instead, and lives stays
	 * at 1.
	 */
	private void loseBall(int i)
	{
		// remove the ball by moving the last one into its slot
		ballCount--;
		if (ballCount == 0)
		{
			if (lives > 1)
			{
				lives--;
				livesDirty = true;

				resetBall();
			}
			else
			{
				itemCount = 0;
				effectCount = 0;

				state = stateGameOver;
				overTimer = 0;
			}
		}
		else
		{
			// Copies the last ball into slot i.
			ballX[i] = ballX[ballCount];
			ballY[i] = ballY[ballCount];
			prevBallX[i] = prevBallX[ballCount];
			prevBallY[i] = prevBallY[ballCount];
			ballSizeIdx[i] = ballSizeIdx[ballCount];

			ballDX[i] = ballDX[ballCount];
			ballDY[i] = ballDY[ballCount];

			ballStuck[i] = ballStuck[ballCount];
		}
	}

	/**
	 * Drops each item 3 px per tick, applies its effect when its box overlaps the paddle's box,
	 * and then removes it. Items that pass the paddle's bottom are removed without effect. A
	 * caught item's old rectangle is queued for erasing, because drawItems only queues grid cells
	 * for items inside the grid.
	 */
	private void updateItems()
	{
		for (int i = 0; i < itemCount; i++)
		{
			prevItemX[i] = itemX[i];
			prevItemY[i] = itemY[i];

			itemY[i] += 3;

			// An item reaching below the paddle overlaps the lower panel, which then needs
			// redrawing.
			if (itemY[i] + itemImages[itemType[i]].getHeight() > paddleY + paddleHeight)
				lowerPanelDirty = true;

			if (itemY[i] + itemImages[itemType[i]].getHeight() >= paddleY && itemY[i] <= paddleY + paddleHeight
					&& itemX[i] + itemImages[itemType[i]].getWidth() >= paddleX && itemX[i] <= paddleX + paddleWidth)
			{
				// caught: erase the item and apply it
				addDirtyRect(prevItemX[i], prevItemY[i], itemImages[itemType[i]].getWidth(), itemImages[itemType[i]].getHeight());

				idleTimer = 0;

				switch (itemType[i])
				{
					case kindBigBall:

						// bigger balls
						for (int k = 0; k < ballCount; k++)
						{
							if (ballSizeIdx[k] < ballSizes.length - 1)
							{
								// Raises the ball by the size growth so that its bottom stays in
								// place: growing from 6 to 8 px moves it up 2.
								ballY[k] -= ballSizes[ballSizeIdx[k] + 1] - ballSizes[ballSizeIdx[k]];

								ballSizeIdx[k]++;

								if (ballStuck[k])
								{
									ballY[k] = paddleY - ballSizes[ballSizeIdx[k]];
								}
							}
						}

						break;

					case kindSmallBall:

						// smaller balls
						for (int k = 0; k < ballCount; k++)
						{
							if (ballSizeIdx[k] > 0)
							{
								// The larger old image is erased explicitly, because drawBalls
								// will only queue the new, smaller square.
								addDirtyRect(ballX[k], ballY[k], ballSizes[ballSizeIdx[k]], ballSizes[ballSizeIdx[k]]);

								ballSizeIdx[k]--;

								if (ballStuck[k])
								{
									ballY[k] = paddleY - ballSizes[ballSizeIdx[k]];
								}
							}
						}

						break;

					case kindPenetrate:

						penetrateMode = true;
						penetrateArmed = false;
						ballFlashing = false;

						break;

					case kindFireBall:

						fireMode = true;
						fireModeArmed = false;

						break;

					case kindWiderPaddle:

						// Each step adds 4 px and one middle piece, up to the field width of 128.
						// A paddle that now overlaps the right wall is pushed back inside.
						if (paddleLevel >= 0)
						{
							if (paddleWidth + 4 <= fieldWidth)
							{
								paddleLevel++;
								paddleWidth += 4;
							}

							if (paddleX + paddleWidth > fieldRight)
								paddleX = fieldRight - paddleWidth;
						}

						break;

					case kindNarrowerPaddle:

						// Stops at level 0, the 20 px minimum. The whole paddle row is queued for
						// erasing so the removed piece disappears.
						if (paddleLevel > 0)
						{
							addDirtyRect(0, paddleY - 3, screenWidth, paddleHeight + 3);

							paddleLevel--;
							paddleWidth -= 4;
						}

						break;

					case kindReverse:

						// reversed controls
						reverseTimer = maxReverseTimer;

						// keyPressed swaps only new presses, so a key that is already held is
						// swapped here.
						if (keyCode == keyLeft || keyCode == key4)
							keyCode = keyRight;
						else if (keyCode == keyRight || keyCode == key6)
							keyCode = keyLeft;

						break;

					case kindConfuse:

						confuseTimer = maxConfuseTimer;

						break;

					case kindExtraLife:

						lives++;
						livesDirty = true;

						break;

					case kindLoseLife:

						// Forces the single-ball path of loseBall, so a life is lost and all balls
						// are replaced by one stuck ball, however many were in play.
						ballCount = 1;

						loseBall(0);

						break;

					case kindSpeedUp:

						// speed up
						for (int k = 0; k < ballCount; k++)
						{
							// Multiplies by 5/4 and floors: dx 3 stays 3, and dy -5 becomes -25 >>
							// 2 = -7.
							ballDX[k] = ballDX[k] * 5 >> 2;
							ballDY[k] = ballDY[k] * 5 >> 2;
						}

						break;

					case kindSlowDown:

						// slow down
						for (int k = 0; k < ballCount; k++)
						{
							// x3 >> 2 floors: 3 becomes 2, and -5 becomes -4. A falling ball keeps a dy
							// of at least 1, so it still comes down to the paddle.
							ballDX[k] = ballDX[k] * 3 >> 2;
							ballDY[k] = (ballDY[k] == 1) ? 1 : ballDY[k] * 3 >> 2;
						}

						break;

					case kindSticky:

						stickyPaddle = true;

						break;

					case kindGun:

						gunTimer = maxGunTimer;

						break;

					case kindSplit:

						// Only balls that existed before the split are copied. Each moving ball
						// gets two copies with dx - 2 and dx + 2, using 3 instead of 2 where the
						// result would be 0, so dx 2 gives copies with -1 and 4. addBall drops any
						// copies beyond six balls.
						int amount = ballCount;

						// split every moving ball into two more
						for (int k = 0; k < amount; k++)
						{
							if (!ballStuck[k])
							{
								addBall(ballX[k], ballY[k], ((ballDX[k] - 2) == 0) ? (ballDX[k] - 3)
										: (ballDX[k] - 2), ballDY[k], ballSizeIdx[k], false);

								addBall(ballX[k], ballY[k], ((ballDX[k] + 2) == 0) ? (ballDX[k] + 3)
										: (ballDX[k] + 2), ballDY[k], ballSizeIdx[k], false);
							}
						}

						break;
				}

				removeItem(i);
			}
			else if (itemY[i] > paddleY + paddleHeight)
				removeItem(i); // the item has gone offscreen
		}
	}

	/**
	 * Advances each effect by one frame. When an effect runs past the last frame of its type it is
	 * removed, and its cell, plus the cell below for type 1, is marked dirty so the area is
	 * restored.
	 */
	private void updateEffects()
	{
		int i = 0;

		while (i < effectCount)
		{
			effectFrame[i]++;

			if (effectFrame[i] > effectLastFrame[effectType[i]])
			{
				addDirty((effectY[i] - fieldTop) / brickHeight, (effectX[i] - fieldLeft) / brickWidth);

				if (effectType[i] == 1)
					addDirty((effectY[i] - fieldTop) / brickHeight + 1, (effectX[i] - fieldLeft) / brickWidth);

				effectCount--;
				effectX[i] = effectX[effectCount];
				effectY[i] = effectY[effectCount];
				effectType[i] = effectType[effectCount];
				effectFrame[i] = effectFrame[effectCount];
			}

			i++;
		}
	}

	/**
	 * Ages sparks by 2 per tick and removes them once their life is above 16, so each lasts nine
	 * updates; the others fade by 10 per colour channel each tick, stopping at 0. The loop runs
	 * backwards, so the entry swapped in on removal has already been handled.
	 */
	private void updateSparkles()
	{
		for (int i = sparkCount - 1; i >= 0; i--)
		{
			sparkLife[i] += 2;

			if (sparkLife[i] > 16)
			{
				sparkCount--;

				sparkX[i] = sparkX[sparkCount];
				sparkY[i] = sparkY[sparkCount];
				sparkLife[i] = sparkLife[sparkCount];
				sparkColor[i] = sparkColor[sparkCount];
			}
			else
			{
				// fade the colour
				int r = ((sparkColor[i] & 0xFF0000) >> 16) - 10;
				int g = ((sparkColor[i] & 0x00FF00) >> 8) - 10;
				int b = (sparkColor[i] & 0x0000FF) - 10;

				if (r < 0)
					r = 0;
				if (g < 0)
					g = 0;
				if (b < 0)
					b = 0;

				sparkColor[i] = (r << 16) + (g << 8) + b;
			}
		}
	}

	/**
	 * Each spark is eight rays: four axis rays 15 px long starting sparkLife px from the centre,
	 * and four diagonals 10 px long starting at two thirds of that distance, so life 6 starts the
	 * diagonals 4 px out.
	 */
	private void drawSparkles()
	{
		for (int i = 0; i < sparkCount; i++)
		{
			graphics.setColor(sparkColor[i]);

			int diagonal = (sparkLife[i] * 2 / 3);

			graphics.drawLine(sparkX[i] - sparkLife[i], sparkY[i], sparkX[i] - 15 - sparkLife[i], sparkY[i]);
			graphics.drawLine(sparkX[i] + sparkLife[i], sparkY[i], sparkX[i] + 15 + sparkLife[i], sparkY[i]);
			graphics.drawLine(sparkX[i], sparkY[i] - sparkLife[i], sparkX[i], sparkY[i] - sparkLife[i] - 15);
			graphics.drawLine(sparkX[i], sparkY[i] + sparkLife[i], sparkX[i], sparkY[i] + sparkLife[i] + 15);

			graphics.drawLine(sparkX[i] - diagonal, sparkY[i] - diagonal, sparkX[i] - diagonal - 10, sparkY[i] - diagonal - 10);
			graphics.drawLine(sparkX[i] + diagonal, sparkY[i] + diagonal, sparkX[i] + diagonal + 10, sparkY[i] + diagonal + 10);
			graphics.drawLine(sparkX[i] - diagonal, sparkY[i] + diagonal, sparkX[i] - diagonal - 10, sparkY[i] + diagonal + 10);
			graphics.drawLine(sparkX[i] + diagonal, sparkY[i] - diagonal, sparkX[i] + diagonal + 10, sparkY[i] - diagonal - 10);
		}
	}

	/**
	 * x is (0..255 >> 1) + 24, which gives 24 to 151. y is drawn again until it is at most 208,
	 * and the colour takes one random byte per channel.
	 */
	private void spawnSparkle()
	{
		if (sparkCount < maxSparks)
		{
			sparkX[sparkCount] = (nextByte() >> 1) + 24;
			sparkY[sparkCount] = nextByte();

			while (sparkY[sparkCount] > screenHeight)
				sparkY[sparkCount] = nextByte();

			sparkLife[sparkCount] = 0;
			sparkColor[sparkCount] = (nextByte() << 16) + (nextByte() << 8) + nextByte();

			sparkCount++;
		}
	}

	/**
	 * Erases the old paddle by drawing the field background clipped to its old box, including 3 px
	 * above it for the gun marks. The new paddle is then drawn from pieces: an end at x,
	 * paddleLevel 4 px middle pieces from x + 10, and an end at x + 10 + 4 * level. A sticky
	 * paddle uses the other pair of end images.
	 */
	private void drawPaddle()
	{
		// erase the paddle at its previous position
		graphics.setClip(prevPaddleX, prevPaddleY - 3, paddleWidth, paddleHeight + 3);
		graphics.drawImage(backgroundImage, fieldLeft, fieldTop, 0);

		graphics.setClip(fieldLeft, fieldTop, fieldWidth, 151);

		if (stickyPaddle)
		{
			graphics.drawImage(paddleImages[3], paddleX, paddleY, 0);
			graphics.drawImage(paddleImages[4], paddleX + 10 + (paddleLevel << 2), paddleY, 0);
		}
		else
		{
			graphics.drawImage(paddleImages[1], paddleX, paddleY, 0);
			graphics.drawImage(paddleImages[2], paddleX + 10 + (paddleLevel << 2), paddleY, 0);
		}

		for (int i = 0; i < paddleLevel; i++)
			graphics.drawImage(paddleImages[0], paddleX + 10 + (i << 2), paddleY, 0);

		// While the gun is active, a mark sits 3 px above each end of the paddle.
		if (gunTimer > 0)
		{
			graphics.drawImage(shineImage, paddleX + 2, paddleY - 3, 0);
			graphics.drawImage(shineImage, (paddleX + paddleWidth) - 7, paddleY - 3, 0);
		}
	}

	/**
	 * Queues each ball's square for erasing in the next frame and draws the ball. Plain balls use
	 * image index size, fire balls 4 + 4 * size + frame, and flashing penetrate balls 20 + 4 *
	 * size + frame, so size 2 at frame 1 on fire uses image 13.
	 */
	private void drawBalls()
	{
		// draw our ball
		for (int i = 0; i < ballCount; i++)
		{
			addDirtyRect(ballX[i], ballY[i], ballSizes[ballSizeIdx[i]], ballSizes[ballSizeIdx[i]]);

			if (!fireMode)
			{
				if (penetrateMode && ballFlashing)
					graphics.drawImage(ballImages[20 + (ballSizeIdx[i] << 2) + ballFrame[i]], ballX[i], ballY[i], 0);
				else
					graphics.drawImage(ballImages[ballSizeIdx[i]], ballX[i], ballY[i], 0);
			}
			else
				graphics.drawImage(ballImages[4 + (ballSizeIdx[i] << 2) + ballFrame[i]], ballX[i], ballY[i], 0);

		}
	}

	/**
	 * Each bullet is a 5 px vertical line in three colours and is queued for erasing in the next
	 * frame.
	 */
	private void drawBullets()
	{
		for (int i = 0; i < bulletCount; i++)
		{
			graphics.setColor(16700444);

			graphics.drawLine(bulletX[i], bulletY[i], bulletX[i], bulletY[i]);
			graphics.setColor(16348695);
			graphics.drawLine(bulletX[i], bulletY[i] + 1, bulletX[i], bulletY[i] + 2);

			graphics.setColor(16134420);
			graphics.drawLine(bulletX[i], bulletY[i] + 3, bulletX[i], bulletY[i] + 4);

			addDirtyRect(bulletX[i], bulletY[i], 1, 5);
		}
	}

	/**
	 * Queues what must be restored under each item in the next frame, then draws the item. Inside
	 * the grid the cells it can cover are queued, so bricks it passed over are redrawn; below the
	 * grid its rectangle is queued instead.
	 */
	private void drawItems()
	{
		for (int i = 0; i < itemCount; i++)
		{
			if ((itemY[i] - fieldTop) / brickHeight >= gridRows)
				addDirtyRect(itemX[i], itemY[i], itemImages[itemType[i]].getWidth(), itemImages[itemType[i]].getHeight());
			else
			{
				// the item's trail covers one to four grid cells
				int row = (itemY[i] - fieldTop) / brickHeight;

				int col = (itemX[i] - fieldLeft) / brickWidth;

				// Two rows are queued when the top plus the 3 px fall step crosses a row line, and
				// two columns when the item's width crosses a column line.
				if ((itemY[i] + 3 - fieldTop) / brickHeight != (itemY[i] - fieldTop) / brickHeight)
				{
					if ((itemX[i] - fieldLeft) / brickWidth != (itemX[i] - fieldLeft + itemImages[itemType[i]].getWidth())
							/ brickWidth)
					{
						addDirty(row, col);

						addDirty(row, col + 1);

						addDirty(row + 1, col);

						addDirty(row + 1, col + 1);
					}
					else
					{
						addDirty(row, col);

						addDirty(row + 1, col);
					}
				}
				else if ((itemX[i] - fieldLeft) / brickWidth != (itemX[i] - fieldLeft + itemImages[itemType[i]].getWidth())
						/ brickWidth)
				{
					addDirty(row, col);

					addDirty(row, col + 1);
				}
				else
					addDirty(row, col);

			}

			graphics.drawImage(itemImages[itemType[i]], itemX[i], itemY[i], 0);
		}
	}

	private void drawEffects()
	{
		for (int i = 0; i < effectCount; i++)
			graphics.drawImage(effectImages[effectFrame[i]], effectX[i], effectY[i], 0);
	}

	/**********************************************************************************************************
	 * HELPER FUNCTIONS
	 *********************************************************************************************************/

	private void spawnItem(int x, int y, int type)
	{
		// Adds an item unless five are already falling; it is shifted left if its image would
		// stick out past the right wall.
		if (itemCount < maxItems)
		{
			itemType[itemCount] = type;
			if (x + itemImages[itemType[itemCount]].getWidth() > fieldRight)
				itemX[itemCount] = fieldRight - itemImages[itemType[itemCount]].getWidth();
			else
				itemX[itemCount] = x;

			itemY[itemCount] = y;

			itemCount++;
		}
	}

	/**
	 * Appends a ball unless six already exist. The previous position equals the start, so the
	 * first collision segment has zero length.
	 */
	private void addBall(int x, int y, int vx, int vy, int size, boolean stuck)
	{
		if (ballCount < maxBalls)
		{
			ballX[ballCount] = x;
			ballY[ballCount] = y;
			prevBallX[ballCount] = x;
			prevBallY[ballCount] = y;
			ballDX[ballCount] = vx;
			ballDY[ballCount] = vy;
			ballSizeIdx[ballCount] = size;
			ballStuck[ballCount] = stuck;

			ballCount++;
		}
	}

	/**
	 * Appends an effect at the first frame of its type; ignored when 60 are active.
	 */
	private void addEffect(int x, int y, int type)
	{
		if (effectCount < maxEffects)
		{
			effectX[effectCount] = x;
			effectY[effectCount] = y;
			effectType[effectCount] = type;
			effectFrame[effectCount] = effectFirstFrame[type];

			effectCount++;
		}
	}

	private void addBullet(int x, int y)
	{
		// make sure we have room for the bullet
		if (bulletCount < maxBullets)
		{
			bulletX[bulletCount] = x;
			bulletY[bulletCount] = y;

			bulletCount++;
		}
	}

	/**
	 * Starts at frame -1 so that the next updateExplosions call brings it to frame 0.
	 */
	private void addExplosion(int row, int col)
	{
		// make sure we have room for the explosion
		if (explosionCount < maxExplosions)
		{
			explosionRow[explosionCount] = row;
			explosionCol[explosionCount] = col;
			explosionFrame[explosionCount] = -1;

			explosionCount++;
		}
	}

	/**
	 * Takes the cell as row, then column.
	 */
	private void addDirty(int y, int x)
	{
		// make sure we have room for the dirty list
		if (dirtyCount < maxDirty)
		{
			dirtyRow[dirtyCount] = y;
			dirtyCol[dirtyCount] = x;

			dirtyCount++;
		}
	}

	private void addDirtyRect(int x, int y, int width, int height)
	{
		// make sure we have room for the dirty list
		if (rectCount < maxRects)
		{
			rectX[rectCount] = x;
			rectY[rectCount] = y;
			rectW[rectCount] = width;
			rectH[rectCount] = height;

			rectCount++;
		}
	}

	/**
	 * Restores the field background under each queued rectangle by clipping to it and drawing the
	 * whole background image at the field origin, then empties the queue. When flagged, the panel
	 * below the field, y 178 to 208, is redrawn from hudImages[3].
	 */
	private void repaintDirty()
	{
		// restore the background under any dirty rects
		for (int i = 0; i < rectCount; i++)
		{
			graphics.setClip(rectX[i], rectY[i], rectW[i], rectH[i]);

			graphics.drawImage(backgroundImage, fieldLeft, fieldTop, 0);
			// reset clip
			graphics.setClip(fieldLeft, fieldTop, fieldWidth, 151);
		}

		rectCount = 0;

		if (lowerPanelDirty)
		{
			lowerPanelDirty = false;

			// area below the playfield
			graphics.setClip(fieldLeft, fieldTop + 151, fieldWidth, screenHeight - fieldTop - 151);

			// redraw the lower panel
			graphics.drawImage(hudImages[3], 0, screenHeight - hudImages[3].getHeight(), 0);

			// restore clipping region
			graphics.setClip(fieldLeft, fieldTop, fieldWidth, 151);
		}
	}

	/**
	 * redraws the grid cells in the dirty list, either as background or as the brick they hold
	 */
	private void redrawDirtyCells()
	{
		for (int i = 0; i < dirtyCount; i++)
		{
			// Cells outside the grid, such as item trails below it, only get background.
			if (dirtyRow[i] >= 0 && dirtyCol[i] >= 0 && dirtyRow[i] < gridRows && dirtyCol[i] < gridCols)
			{
				if (grid[dirtyRow[i]][dirtyCol[i]] == 0)
				{
					graphics.setClip(fieldLeft + dirtyCol[i] * brickWidth, fieldTop + dirtyRow[i] * brickHeight,
							brickWidth, brickHeight);

					graphics.drawImage(backgroundImage, fieldLeft, fieldTop, 0);

					// reset clip
					graphics.setClip(fieldLeft, fieldTop, fieldWidth, 151);
				}
				else
					graphics.drawImage(brickTiles[grid[dirtyRow[i]][dirtyCol[i]] - 1], fieldLeft + dirtyCol[i]
							* brickWidth, fieldTop + dirtyRow[i] * brickHeight, 0);
			}
			else
			{
				graphics.setClip(fieldLeft + dirtyCol[i] * brickWidth, fieldTop + dirtyRow[i] * brickHeight, brickWidth,
						brickHeight);

				graphics.drawImage(backgroundImage, fieldLeft, fieldTop, 0);
				// reset clip
				graphics.setClip(fieldLeft, fieldTop, fieldWidth, 151);
			}
		}

		dirtyCount = 0;
	}

	/**
	 * Moves ball i back to the given edge and reflects it. side: 0 top of an obstacle, 1 bottom, 2 left, 3 right.
	 * A negative damage means a wall or the paddle was hit, otherwise the brick at row/col.
	 */
	private void bounceBall(int i, int side, int position, int row, int col, int damage)
	{
		switch (side)
		{
			case 0:

				// Side 0 slides the ball back along its path to where its top reached the given y.
				// From (100, 90) with dx 3, dy 5 and position 93, x becomes 100 + ((3 << 8) / 5 *
				// 3 >> 8) = 101. The clamp stops rounding from moving x back past its previous
				// value.
				if (ballDX[i] != 0)
					ballX[i] = prevBallX[i] + ((((position - prevBallY[i]) << 8) / ballDY[i] * ballDX[i]) >> 8);

				if (ballDX[i] > 0)
				{
					if (ballX[i] < prevBallX[i])
						ballX[i] = prevBallX[i];
				}
				else if (ballDX[i] < 0)
				{
					if (ballX[i] > prevBallX[i])
						ballX[i] = prevBallX[i];
				}

				ballY[i] = position;

				// a penetrating ball passes through bricks
				if (penetrateMode && ballFlashing && damage >= 0)
					penetrateArmed = true;
				else
					ballDY[i] = -ballDY[i];

				break;

			case 1:

				// Side 1 corrects x from the current position by the share of dy that went past
				// the given y.
				if (ballDX[i] != 0)
					ballX[i] += (((position - ballY[i]) << 8) / ballDY[i] * ballDX[i]) >> 8;

				if (ballDX[i] > 0)
				{
					if (ballX[i] < prevBallX[i])
						ballX[i] = prevBallX[i];
				}
				else if (ballDX[i] < 0)
				{
					if (ballX[i] > prevBallX[i])
						ballX[i] = prevBallX[i];
				}

				ballY[i] = position;

				if (penetrateMode && ballFlashing && damage >= 0)
					penetrateArmed = true;
				else
					ballDY[i] = -ballDY[i];

				break;

			case 2:

				// A stuck ball has no velocity to reflect and is only pinned against the right
				// wall.
				if (ballStuck[i])
					ballX[i] = fieldRight - ballSizes[ballSizeIdx[i]];
				else
				{
					// Moves y back by the share of dx that went past the given x.
					ballY[i] += (prevBallY[i] - ballY[i]) * ((ballX[i] - position) << 8) / ballDX[i] >> 8;

					if (ballDY[i] > 0)
					{
						if (ballY[i] < prevBallY[i])
							ballY[i] = prevBallY[i];
					}
					else if (ballDY[i] < 0)
					{
						if (ballY[i] > prevBallY[i])
							ballY[i] = prevBallY[i];
					}

					ballX[i] = position;

					if (penetrateMode && ballFlashing && damage >= 0)
						penetrateArmed = true;
					else
						ballDX[i] = -ballDX[i];
				}

				break;

			case 3:

				if (ballStuck[i])
					ballX[i] = fieldLeft;
				else
				{
					ballY[i] += (prevBallY[i] - ballY[i]) * (position - ballX[i] << 8) / (prevBallX[i] - ballX[i]) >> 8;

					if (ballDY[i] > 0)
					{
						if (ballY[i] < prevBallY[i])
							ballY[i] = prevBallY[i];
					}
					else if (ballDY[i] < 0)
					{
						if (ballY[i] > prevBallY[i])
							ballY[i] = prevBallY[i];
					}

					ballX[i] = position;

					if (penetrateMode && ballFlashing && damage >= 0)
						penetrateArmed = true;
					else
						ballDX[i] = -ballDX[i];
				}

				break;
		}

		// nudge a ball that has not moved for two frames
		if (!ballStuck[i] && (prevBallX[i] == prevBallX2[i]) && (prevBallY[i] == prevBallY2[i])
				&& (prevBallX[i] == ballX[i]) && (prevBallY[i] == ballY[i]))
			switch (side)
			{
				case 0:
				case 1:

					if (ballDX[i] >= 0)
						ballX[i]++;
					else
						ballX[i]--;

					break;

				case 2:
				case 3:

					if (ballDY[i] > 0)
						ballY[i]++;
					else
						ballY[i]--;

					break;
			}

		// Update grid
		if (damage >= 0)
		{
			// A flashing penetrate ball removes the brick whatever its type, by passing the cell's
			// own value. Otherwise type 23 never breaks, and type 22 breaks only when hit on its
			// top face (side 0) or by a fire ball; both show an explosion instead.
			if (penetrateMode && ballFlashing)
				hitBrick(row, col, grid[row][col], false);
			else if (grid[row][col] != 23 && (grid[row][col] != 22 || side == 0 || fireMode))
				hitBrick(row, col, damage, false);
			else
				addExplosion(row, col);
		}
	}

	/**
	 * When all 50 slots are used, the cell is dropped and does not spread.
	 */
	private void addPending(int row, int col)
	{
		if (pendingCount < maxPending)
		{
			pendingRow[pendingCount] = row;
			pendingCol[pendingCount] = col;
			pendingCount++;
		}
	}

	private void removePending(int i)
	{
		// remove a pending location
		pendingCount--;

		if (pendingCount > 0)
		{
			pendingRow[i] = pendingRow[pendingCount];
			pendingCol[i] = pendingCol[pendingCount];
		}
	}

	// destroyed bricks of type 24 set their neighbours of the same type off
	private void spreadFire()
	{
		// 7 and 17 are the last column and row. The
		// loop walks backwards. Entries that hitBrick appends sit above i, and the entry
		// removePending swaps into i has already been passed, so new entries wait for the next
		// pass. The chain therefore advances one cell per pass, which is every second tick.
		for (int i = pendingCount - 1; i >= 0; i--)
		{
			// Each neighbouring chain brick is removed through hitBrick with fromChain true, which
			// scores it and queues its own cell for the next pass.
			if ((pendingCol[i] > 0) && (grid[pendingRow[i]][pendingCol[i] - 1] == 24))
				hitBrick(pendingRow[i], pendingCol[i] - 1, 0, true);
			if ((pendingRow[i] > 0) && (grid[pendingRow[i] - 1][pendingCol[i]] == 24))
				hitBrick(pendingRow[i] - 1, pendingCol[i], 0, true);
			if ((pendingCol[i] < 7) && (grid[pendingRow[i]][pendingCol[i] + 1] == 24))
				hitBrick(pendingRow[i], pendingCol[i] + 1, 0, true);
			if ((pendingRow[i] < 17) && (grid[pendingRow[i] + 1][pendingCol[i]] == 24))
				hitBrick(pendingRow[i] + 1, pendingCol[i], 0, true);

			removePending(i);
		}
	}

	/**
	 * Adds at most 150 per hit: combo 3 gives 100 + 48 = 148, while combo 4 gives 164, which is
	 * capped to 150.
	 */
	private void addScore(int worth)
	{
		if (worth > 150)
			worth = 150;

		score += worth;

		scoreDirty = true;

		// extra life every scoreThreshold points
		if (score >= levelUps * scoreThreshold)
		{
			lives++;
			livesDirty = true;

			levelUps++;
		}
	}

	/**
	 * brickType 0 means one hit: values 10-21 drop by 6 (15 -> 9 -> gone), 1-9 and 22 vanish, and
	 * 23 only explodes. A positive brickType is subtracted, so passing the cell's own value
	 * removes it. fromChain is true only from spreadFire, which skips the fire-ball area effect.
	 */
	private void hitBrick(int row, int col, int brickType, boolean fromChain)
	{
		boolean removedWhole = false;
		boolean uncounted = false;

		// fireMode is switched off before recursing, so the nine calls take the ordinary path.
		// Each non-empty cell in the 3 by 3 block, the hit cell included, is hit with its own
		// value and removed, and only those calls score.
		if (fireMode && !fromChain)
		{
			// a fire ball destroys the bricks around the hit one
			fireMode = false;

			for (int rowOff = -1; rowOff < 2; rowOff++)
			{
				for (int colOff = -1; colOff < 2; colOff++)
				{
					if ((((row + rowOff) < gridRows) && ((row + rowOff) >= 0)) && (((col + colOff) < gridCols) && ((col + colOff) >= 0)))
					{
						if (grid[row + rowOff][col + colOff] != 0)
							hitBrick(row + rowOff, col + colOff, grid[row + rowOff][col + colOff], false);
					}
				}
			}

			return;
		}

		if (brickType >= 0)
		{
			// Each hit raises the combo and scores 100 + 16 * combo, capped in addScore.
			comboCount++;

			addScore(100 + (comboCount << 4));
		}

		// A chain brick goes at once whatever the damage, and its cell is queued so spreadFire can
		// reach its neighbours.
		if (grid[row][col] == 24)
		{
			// chain brick: remove it and let it spread
			grid[row][col] = 0;

			removedWhole = true;

			addPending(row, col);
		}
		else if (brickType == 0)
		{
			if (grid[row][col] < 22)
			{
				if (grid[row][col] > 9)
				{
					grid[row][col] = grid[row][col] - 6;
				}
				else
					grid[row][col] = 0;
			}
			else if (grid[row][col] == 22)
			{
				grid[row][col] = 0;
			}
			else if (grid[row][col] == 23)
			{
				addExplosion(row, col);
			}
		}
		else
		{
			if (grid[row][col] == 24)
				addPending(row, col);
			else if (grid[row][col] == 23)
				uncounted = true;

			removedWhole = true;

			// Subtracting the cell's own value leaves 0; a type 23 cell was marked uncounted
			// first.
			grid[row][col] = grid[row][col] - brickType;
		}
		// add the cell we have hit to the dirty list
		addDirty(row, col);

		// uncounted keeps type 23 out of bricksLeft, matching the count in loadLevel.
		if (grid[row][col] <= 0)
		{
			grid[row][col] = 0;

			// type 23 bricks do not count towards clearing the level
			if (!uncounted)
				bricksLeft--;

			// stop processing if we have no bricks left
			if (bricksLeft == 0)
			{
				// Clearing the last brick skips the break effect and the item drop.
				state = stateLevelClear;
				menuScroll = 0;

				return;
			}

			// Effect type 1 is used for whole removals and type 0 for an ordinary break.
			addEffect(fieldLeft + col * brickWidth, fieldTop + row * brickHeight, (removedWhole) ? 1 : 0);

			// check to see if we drop a bonus item
			if (nextByte() < 128)
			{
				// Half of all breaks drop an item. A second byte 0..255 picks the kind by range
				// width: 6 for lose life; 5 each for extra life, sticky and gun; 25 each for
				// narrower paddle, speed-up and small ball; and 20 for each other kind, 256 in
				// all. A roll of 100 gives a wider paddle.
				int roll = nextByte();
				int type = 0;

				if (roll < 6)
					type = kindLoseLife;
				else if (roll < 11)
					type = kindExtraLife;
				else if (roll < 16)
					type = kindSticky;
				else if (roll < 21)
					type = kindGun;
				else if (roll < 41)
					type = kindFireBall;
				else if (roll < 66)
					type = kindNarrowerPaddle;
				else if (roll < 91)
					type = kindSpeedUp;
				else if (roll < 111)
					type = kindWiderPaddle;
				else if (roll < 131)
					type = kindReverse;
				else if (roll < 151)
					type = kindConfuse;
				else if (roll < 171)
					type = kindBigBall;
				else if (roll < 191)
					type = kindSlowDown;
				else if (roll < 216)
					type = kindSmallBall;
				else if (roll < 236)
					type = kindPenetrate;
				else
					type = kindSplit;

				// spawn an item
				spawnItem(fieldLeft + col * brickWidth, fieldTop + row * brickHeight, type);
			}
		}
	}

	/**
	 * Loads the background and brick map of a level.
	 * 
	 * @param level
	 */
	private void loadLevel(int level)
	{
		// reset our main items
		this.level = level;
		// Loads the map and background for level and restarts play on it. Every moving-object list
		// is emptied first, so resetBall adds the first ball to an empty set.
		ballCount = 0;
		itemCount = 0;
		bulletCount = 0;
		rectCount = 0;
		comboCount = 0;
		effectCount = 0;
		pendingCount = 0;

		resetBall();

		try
		{
			// Every five levels share a background, since the name uses level / 5: levels 0 to 4
			// share one image and 5 to 9 the next. The map is 4 header bytes followed by 144 cell
			// values, row by row. If reading fails, the cells not yet read keep their values from
			// the last level.
			backgroundImage = Image.createImage("/b" + (level / 5));
			InputStream in = getClass().getResourceAsStream("/m" + level);

			// skip the header
			in.read();
			in.read();
			in.read();
			in.read();

			for (int row = 0; row < gridRows; row++)
			{
				for (int col = 0; col < gridCols; col++)
					grid[row][col] = in.read();
			}

			in.close();
		}
		catch (Exception ex)
		{}

		// lets count the bricks on the grid
		bricksLeft = 0;

		for (int row = 0; row < gridRows; row++)
		{
			for (int col = 0; col < gridCols; col++)
			{
				// Type 23 is left out, matching hitBrick, which does not count it down.
				if (grid[row][col] > 0 && grid[row][col] != 23)
					bricksLeft++;
			}
		}

		needRedraw = backgroundDirty = bricksDirty = scoreDirty = livesDirty = true;
	}

	/**
	 * A random value 0..255, taken from the low 8 bits of nextInt.
	 */
	private final int nextByte()
	{
		return (random.nextInt() & 0xFF);
	}

	/**
	 * Pushes the state to return to; the stack holds at most ten entries.
	 */
	private void pushState(int code)
	{
		stateStack[stackSize] = code;
		stackSize++;
	}

	private void popState()
	{
		stackSize--;

		state = stateStack[stackSize];
	}

	/************************************************************************************
	 * CANVAS ROUTINES
	 ************************************************************************************/

	public void paint(Graphics g) { graphics = g; graphics.setFont(font); render(); }

	/**
	 * Records the key for the next update. A select or fire press latches fireHeld, which launches
	 * a stuck ball. In menu states the arrows also set one-shot flags that updateState clears when
	 * it uses them. While reverse is active, left and right presses are swapped before anything
	 * reads them.
	 */
	public void keyPressed(int pressedKey)
	{
		keyCode = pressedKey;

		if (!fireHeld && ((keyCode == keySelect) || (keyCode == keyFire)))
			fireHeld = true;

		if ((state == stateMenu) || (state == stateGameMenu) || (state == stateLevelSelect))
		{
			switch (keyCode)
			{
				case keyRight:
					keyPressedRight = true;
					break;

				case keyLeft:
					keyPressedLeft = true;
					break;

				case keyDown:
					keyPressedDown = true;
					break;

				case keyUp:
					keyPressedUp = true;
					break;
			}
		}

		// reversed controls
		if (reverseTimer > 0)
		{
			if (keyCode == keyLeft || keyCode == key4)
				keyCode = keyRight;
			else if (keyCode == keyRight || keyCode == key6)
				keyCode = keyLeft;
		}
	}

	/**
	 * Any release clears keyCode, even while another key is still down, and also clears the
	 * matching latch or flag.
	 */
	public void keyReleased(int releasedKey)
	{
		switch (releasedKey)
		{
			case keyFire:
			case keySelect:
				fireHeld = false;
				break;

			case keyRight:
				keyPressedRight = false;
				break;

			case keyLeft:
				keyPressedLeft = false;
				break;

			case keyDown:
				keyPressedDown = false;
				break;

			case keyUp:
				keyPressedUp = false;
				break;
		}

		keyCode = 0;
	}

	/**
	 * When the canvas is hidden during play, the game switches to the game menu with play pushed
	 * and entry 0, which returns to play, highlighted, so the game does not run unseen.
	 */
	public void hideNotify() { if (state == statePlaying) { pushState(state); state = stateGameMenu; menuIndex = 0; } }
}
