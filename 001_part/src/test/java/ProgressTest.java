import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * job2 goes on from the game job1 left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest extends Mansion
{
	/** Best times, the skull total and the settings come back on the next start. */
	@Test
	public void job1Progress() throws Exception
	{
		start();
		newGame();
		enter("UUUUU", 18);
		enter("UUUUURRRUUUU", 0);
		int time = ((int[]) get("levelTimes"))[18];
		assertTrue(time > 0);
		key(SOFT_R);
		choose(5);
		choose(7);
		key(SOFT_R);
		waitState(6, 5000);
		// The restart reads the save: settings, best time and skull total must come back.
		restart();
		assertEquals(0, DeviceUtil.soundEnabled);
		assertFalse(DeviceUtil.vibrationEnabled);
		assertEquals(time, ((int[]) get("levelTimes"))[18]);
		assertEquals(1, getInt("savedSkulls"));
		choose(17);
		waitPlay(0);
		// on the hub below the door of the level played last
		assertEquals("5,2", hero());
		assertEquals(1, getInt("skullsCollected"));
	}

	/** With every skull in, the final level runs the win script. */
	@Test
	public void job2FinalLevel() throws Exception
	{
		enter("LLLU", 2);
		walk("ULLDRRRRRRRRRUUURUUUULLLLLLLLLLLLLD");
		waitHeroIdle();
		// Two skulls of level 2 and one of level 18 make 3.
		enter("URRRRRRRRRU", 0);
		// The total is the sum of best times, shown as h, min and s: 3725 s reads 1 h 2 min 5 s.
		int total = ((int[]) get("levelTimes"))[2] + ((int[]) get("levelTimes"))[18];
		assertEquals(3, getInt("skullsCollected"));
		walk("RRRRRR");
		walk("U");
		waitState(99, 10000);
		waitState(6, 20000);
		boolean shook = false;
		// The shake ends before the message opens, so it is sampled while play lasts.
		while (state() == 6)
		{
			shook |= getInt("shakeFrames") > 0;
			Thread.sleep(5);
		}
		waitState(66, 20000);
		assertTrue(shook);
		// the hero faded, the final map is shown, and the total time
		assertEquals(6, GameCanvas.player.state);
		assertSame(get("winData"), get("tiles"));
		assertEquals("You made it! Total time: " + total / 3600 + " h " + total / 60 % 60 + " min " + total % 60 + " s",
			messageText());
		closeMessage();
		waitState(6, 5000);
		key(SOFT_R);
		waitState(2, 5000);
		// After the win only 14 is offered.
		assertArrayEquals(new int[] {14}, ChoiceMenu.options);
	}
}
