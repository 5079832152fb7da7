import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import phone.Phone;

import static org.junit.Assert.*;

/**
 * The jobs run in name order: job2 starts from the menu and the MIDlet that job1 left behind.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartExitTest extends Mansion
{
	/** Loading bar over the splash, the title sliding in with blinking arrows, the menu. */
	@Test
	public void job1Start() throws Exception
	{
		midlet = Phone.start("PhantomMansion");
		canvas = (GameCanvas) Phone.get(midlet, "gameCanvas");
		StringBuffer states = new StringBuffer();
		int last = -1, progress = 0, blinks = 0;
		boolean blink = false;
		// Polls every 2 ms for up to 30 s, until the menu state (2) is reached. State 2 itself is
		// never recorded.
		for (long end = System.currentTimeMillis() + 30000; last != 2 && System.currentTimeMillis() < end; Thread.sleep(2))
		{
			int now = state();
			if (now != last && now != 2)
			{
				states.append(now).append(' ');
			}
			last = now;
			progress = Math.max(progress, getInt("loadProgress"));
			boolean on = ((boolean[]) get("blinkOn"))[0];
			if (on != blink)
			{
				blink = on;
				blinks++;
			}
		}
		// Each state is recorded once, when it changes, so the splash went through 0 and then 11,
		// and nothing else, before the menu.
		assertEquals("0 11 ", states.toString());
		assertEquals(64, progress);
		assertTrue(blinks > 2);
		assertEquals(0, getInt("slideX"));
		// no save and no game played: only New game, with Select and Exit on the soft keys
		assertArrayEquals(new int[] {13}, ChoiceMenu.options);
		String[] labels = (String[]) Phone.get(ChoiceMenu.class, "labels");
		assertEquals("Select", labels[Phone.getInt(ChoiceMenu.class, "leftLabelIndex")]);
		assertEquals("Exit", labels[Phone.getInt(ChoiceMenu.class, "rightLabelIndex")]);
	}

	/** R in the main menu asks; no goes back, yes ends the MIDlet. */
	@Test
	public void job2Exit() throws Exception
	{
		waitState(2, 30000);
		key(SOFT_R);
		waitState(66, 5000);
		assertEquals("Exit the game?", messageLines()[0]);
		// R on the question answers no, which goes back to the menu state.
		key(SOFT_R);
		waitState(2, 5000);
		// Read before exiting, because exiting leaves canvas.thread null.
		Thread game = canvas.thread;
		key(SOFT_R);
		waitState(66, 5000);
		key(FIRE);
		game.join(5000);
		assertFalse(game.isAlive());
		assertNull(canvas.thread);
	}
}
