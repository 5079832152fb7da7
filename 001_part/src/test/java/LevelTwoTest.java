import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** Level 2, from where it starts: the hero at 6,9. */
public class LevelTwoTest extends Mansion
{
	@BeforeClass
	public static void play() throws Exception
	{
		start();
		newGame();
		enter("LLLUUUUU", 2);
	}

	@Before
	public void fresh() throws Exception
	{
		// A test that completes the level ends on the hub, level 0; walking up from there
		// re-enters level 2, since a restart would restart the hub.
		if (getInt("level") == 0)
		{
			enter("U", 2);
		}
		else
		{
			restartLevel();
		}
	}

	/** Walking, walls, crumbling floor, one-way tiles, pushing, a slide, spikes. */
	@Test
	public void moving() throws Exception
	{
		// a wall stops the hero
		walk("RRRRRUUUUUUUU");
		assertEquals("11,2", hero());
		// crumbling floor gives way on the second crossing
		walk("LLLLLLL");
		// 24 after the first crossing, 26 after the second.
		assertEquals(24, tile(5, 2));
		walk("RR");
		assertEquals(26, tile(5, 2));
		// 21 may be entered going east, 22 may not
		walk("DRR");
		assertEquals("7,3", hero());
		// a block pushed into a hole fills it
		walk("DDDDDR");
		assertEquals("8,8", hero());
		assertEquals(25, tile(9, 8));
		assertNull(actorAt(9, 8, 13));
		// the heavy block moves for the hero
		walk("URR");
		assertNotNull(actorAt(11, 7, 14));
		// a slide carries the hero down to the floor below it
		walk("UUURRD");
		assertEquals("12,7", hero());
		// spikes burst the hero and the level starts again
		walk("RUUU");
		assertTrue(burstAndRestart(UP));
		assertEquals("6,9", hero());
	}

	/** The gate holds until the skulls are in; the exit completes the level. */
	@Test
	public void skullsGateAndExit() throws Exception
	{
		walk("ULLDRRRRRRRRRUUURUUUU");
		assertEquals(1, getInt("skullsCollected"));
		walk("LLLL");
		walk("U");
		// 66: the message box is open.
		waitState(66, 5000);
		assertEquals("You need 1", messageLines()[0]);
		closeMessage();
		// 55 is the closed gate; it is 54 once open.
		assertEquals(55, tile(10, 1));
		// the last skull opens the gate
		walk("LLLLLLLLLD");
		assertEquals(2, getInt("skullsCollected"));
		// The gate opens through a script and camera move, which must end before the tile is read.
		waitHeroIdle();
		assertEquals(54, tile(10, 1));
		walk("URRRRRRRRRU");
		waitState(88, 10000);
		char[][] text = (char[][]) get("textLines");
		assertEquals("First steps", new String(text[0]));
		assertEquals("Level complete", new String(text[1]));
		// The time shown must be the one just stored for level 2.
		int time = ((int[]) get("levelTimes"))[2];
		assertTrue(time > 0);
		assertEquals("Time: " + time, new String(text[2]));
		waitState(99, 10000);
		waitPlay(0);
		assertEquals("2,2", hero());
		// Skulls collected carry over to the hub.
		assertEquals(2, getInt("skullsCollected"));
	}

	/** Switches spawn and remove, place a tile, flood fill, the camera going off screen. */
	@Test
	public void switches() throws Exception
	{
		// the switch at 6,6 fills the holes at 8,5 with floor while held
		walk("UUU");
		assertEquals(2, tile(9, 6));
		walk("D");
		assertEquals(26, tile(9, 6));
		// on the switch at 1,9 the spike at 13,3 off screen becomes floor, the camera going there
		walk("DDLLLL");
		// The key is held directly: the switch acts only while the hero stands on it, and walk
		// would let go after one step.
		canvas.keyPressed(LEFT);
		int furthest = 0;
		// The camera goes out and comes back, so viewX is sampled to catch its furthest point.
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(5))
		{
			furthest = Math.max(furthest, getInt("viewX"));
		}
		canvas.keyReleased(LEFT);
		waitHeroIdle();
		assertEquals(128, furthest);
		assertEquals(0, getInt("viewX"));
		assertEquals(2, tile(13, 3));
		// leaving it puts the spike back
		walk("U");
		assertEquals(4, tile(13, 3));
		// the switch at 3,8 brings item 5 out at 13,6 while held
		walk("RR");
		assertNotNull(actorAt(13, 6, 5));
		walk("U");
		// The item takes some frames to go.
		Thread.sleep(500);
		assertNull(actorAt(13, 6, 5));
	}

	/** Walking into the sign shows the level's tutorial text. */
	@Test
	public void tutorialSign() throws Exception
	{
		walk("LLLLUUUUUUU");
		assertEquals("2,2", hero());
		walk("U");
		waitState(66, 5000);
		assertEquals("Push blocks, collect the skulls and reach the exit.", messageText());
		closeMessage();
		// 6: play again.
		waitState(6, 5000);
		assertEquals("2,2", hero());
	}
}
