import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the one BreakoutCanvas and runs its game loop on a thread of its own.
 */
public class CApp extends MIDlet
{
	/**
	 * Set by the constructor. quitApp reads it, so quitApp must not run before a CApp exists.
	 */
	private static CApp		app;

	public CApp()
	{
		app = this;
	}

	public void startApp()
	{
		BreakoutCanvas canvas = new BreakoutCanvas();

		Display.getDisplay(this).setCurrent(canvas);

		// The game loop runs here, off the thread that called startApp.
		new Thread(canvas).start();
	}

	public void pauseApp()
	{}

	public void destroyApp(boolean unconditional)
	{}

	// Called by BreakoutCanvas.run once Exit is picked.
	public static void quitApp()
	{
		app.destroyApp(true);

		app.notifyDestroyed();
	}
}
