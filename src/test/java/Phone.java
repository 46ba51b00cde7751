import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts CApp in MicroEmulator's Headless as the phone does, and reaches the running canvas, which
 * MicroEmulator loads through its own class loader, by reflection.
 */
class Phone
{
	/**
	 * KEY4, KEY5 and KEY6 are the character codes of '4', '5' and '6'. The negative codes are
	 * those sent for the other keys.
	 */
	static final int	UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
			KEY4 = 52, KEY5 = 53, KEY6 = 54;

	final MIDlet		midlet;
	final DisplayAccess	display;
	final Object		canvas;

	Phone() throws Exception
	{
		// Kept so that a MIDlet left by an earlier test is not taken for this one.
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "CApp" });
		waitFor("CApp's canvas", () -> MIDletBridge.getCurrentMIDlet() != before
				&& MIDletBridge.getMIDletAccess().getDisplayAccess() != null
				&& MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != null);
		midlet = MIDletBridge.getCurrentMIDlet();
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		canvas = display.getCurrent();
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception
	{
		// After 20 seconds the assertTrue fails the test instead of letting it hang.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call())
		{
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	Field field(String name) throws Exception
	{
		// getDeclaredField sees only fields declared in the canvas's own class, not inherited
		// ones.
		Field f = canvas.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	Object get(String name) throws Exception
	{
		return field(name).get(canvas);
	}

	int integer(String name) throws Exception
	{
		return ((Integer) get(name)).intValue();
	}

	int[] ints(String name) throws Exception
	{
		return (int[]) get(name);
	}

	void set(String name, Object value) throws Exception
	{
		field(name).set(canvas, value);
	}

	Object call(String name, Object... args) throws Exception
	{
		// The first method with this name and argument count is taken, so overloads of equal count
		// are not told apart. Arguments are unboxed by invoke.
		for (Method m : canvas.getClass().getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
			{
				m.setAccessible(true);
				return m.invoke(canvas, args);
			}
		throw new NoSuchMethodException(name);
	}

	int state() throws Exception
	{
		return integer("state");
	}

	void waitState(int state) throws Exception
	{
		waitFor("state " + state, () -> state() == state);
	}

	/** Holds the key down, as a thumb does, until the game has seen it, then lets it go. */
	void press(int key, Callable<Boolean> seen) throws Exception
	{
		// The key stays down until the game has seen it, so a press shorter than a tick is not
		// missed.
		display.keyPressed(key);
		waitFor("key " + key + " to be seen", seen);
		display.keyReleased(key);
	}

	/** Holds the key down for n ticks, then lets it go. */
	void hold(int key, int n) throws Exception
	{
		display.keyPressed(key);
		ticks(n);
		display.keyReleased(key);
	}

	void pressTo(int key, int state) throws Exception
	{
		press(key, () -> state() == state);
	}

	/** Ends the game loop, as Exit does, and waits for the MIDlet to end. */
	void stop() throws Exception
	{
		set("running", false);
		// Once the loop ends, ticks can no longer be waited for: use step.
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	/** After stop: runs the game's own tick n times, counting frames as its loop does. */
	void step(int n) throws Exception
	{
		for (int i = 0; i < n; i++)
		{
			// With the loop stopped nothing else advances frameCounter, so it is counted here for
			// the game's frame timing.
			call("updateState");
			set("frameCounter", (Long) get("frameCounter") + 1);
		}
	}

	/** Lets the game run the given number of ticks. */
	void ticks(int n) throws Exception
	{
		// Needs the running loop; after stop this times out.
		long start = (Long) get("frameCounter");
		waitFor(n + " ticks", () -> (Long) get("frameCounter") >= start + n);
	}
}
