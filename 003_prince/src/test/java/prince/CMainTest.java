/*
 * Starts the prince MIDlet in the headless emulator and drives its lifecycle through MIDletAccess,
 * reading the canvas's static frame counter and loop thread by reflection.
 */
package prince;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import phone.Phone;

import static org.junit.Assert.*;

public class CMainTest
{
	/**
	 * The count is an absolute value of the static counter, so callers add to a value they read,
	 * as frames + 3 does.
	 */
	static void waitFrames(final int count) throws Exception
	{
		Phone.waitFor(new Phone.Check()
		{
			public boolean ok()
			{
				return GameCanvas.frames >= count;
			}
		}, 5000);
	}

	/** The canvas runs its frame loop, stands still while paused, goes on, and stops on exit. */
	@Test
	public void startPauseResumeExit() throws Exception
	{
		CMain midlet = (CMain) Phone.start("prince.CMain");
		MIDletAccess phone = MIDletBridge.getMIDletAccess(midlet);
		GameCanvas canvas = (GameCanvas) Phone.get(midlet, "game");
		waitFrames(3);
		assertSame(canvas, Display.getDisplay(midlet).getCurrent());
		phone.pauseApp();
		// Lets a frame that passed the pause check before pauseApp finish before the count is
		// read.
		Thread.sleep(100);
		int frames = GameCanvas.frames;
		Thread.sleep(300);
		assertEquals(frames, GameCanvas.frames);
		phone.startApp();
		waitFrames(frames + 3);
		// Taken before destroyApp, which must leave the loop field null.
		Thread loop = (Thread) Phone.get(GameCanvas.class, "loop");
		phone.destroyApp(true);
		assertFalse(loop.isAlive());
		assertNull(Phone.get(GameCanvas.class, "loop"));
	}
}
