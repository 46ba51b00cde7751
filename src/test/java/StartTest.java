/*
 * Walks start-up in MicroEmulator: the loading bar reaches 100, then states 1 and 2 with the
 * splash image, then the main menu. Stepping DOWN through all five items and selecting the last,
 * Exit, ends the MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class StartTest
{
	@Test
	public void startsToTheMainMenuAndExitEndsTheMidlet() throws Exception
	{
		Phone phone = new Phone();
		Phone.waitFor("the loading bar", () -> (Integer) phone.get("progressValue") == 100);
		phone.waitState(1);
		Phone.waitFor("the splash", () -> phone.get("splashImage") != null);
		phone.waitState(2);
		phone.waitState(3);
		for (int i = 1; i <= 4; i++)
		{
			int index = i;
			phone.press(Phone.DOWN, () -> phone.integer("menuIndex") == index);
		}
		phone.press(Phone.SELECT, () -> !(Boolean) phone.get("running"));
		Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
	}
}
