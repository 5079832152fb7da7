import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** Level 18, from where it starts: the hero at 1,9. */
public class LevelEighteenTest extends Mansion
{
	/**
	 * One MIDlet and one game for the whole class; each test begins from a level restart instead.
	 */
	@BeforeClass
	public static void play() throws Exception
	{
		start();
		newGame();
		enter("UUUUU", 18);
	}

	@Before
	public void fresh() throws Exception
	{
		// Puts the hero back at 1,9 and the level as it starts, so no test depends on what the one
		// before left.
		restartLevel();
	}

	/** Buttons carry the hero; a switch changes where a button leads. */
	@Test
	public void buttons() throws Exception
	{
		// button 1 leads to button 2, out below it
		walk("UUUUUUU");
		assertEquals("7,3", hero());
		// button 2 leads back to button 1
		walk("U");
		assertEquals("1,3", hero());
		// button 3 carries the hero to 2,8
		walk("DRRRRRRRUU");
		assertEquals("2,8", hero());
		// the switch at 2,2 turns button 1 to button 3
		walk("UUUUUU");
		// The button at 1,2 now leads to button 3.
		assertEquals(3, actorAt(1, 2, 10).frameIndex);
		walk("DLU");
		assertEquals("8,3", hero());
	}

	/** Items go into the history; the ghost takes one and gives it back; a lock opens. */
	@Test
	public void ghostItemsAndLock() throws Exception
	{
		// objects 7, 8 and 6: reversed controls, back to normal, then gliding on to a wall
		walk("RR");
		assertTrue(GameCanvas.flipped);
		walk("RLLL");
		assertEquals("5,9", hero());
		assertFalse(GameCanvas.flipped);
		walk("RR");
		assertTrue(GameCanvas.ghostMode);
		assertEquals("8,9", hero());
		// object 8 ends the gliding
		walk("U");
		assertEquals("8,7", hero());
		assertFalse(GameCanvas.ghostMode);
		// item 0 opens the lock above 4,3
		restartLevel();
		walk("UUUUUR");
		assertArrayEquals(new int[] {0}, history());
		walk("RRU");
		assertEquals(59, tile(4, 2));
		assertArrayEquals(new int[] {}, history());
		// walking into the ghost: it takes the item and runs
		restartLevel();
		walk("UUUUURRR");
		Actor ghost = GameCanvas.ghost;
		assertEquals("5,4", ghost.tileX + "," + ghost.tileY);
		walk("R");
		assertArrayEquals(new int[] {}, history());
		assertEquals(0, ghost.carriedItem);
		// Each step closes the larger gap to the ghost; 40 steps at most, so a ghost never caught
		// fails the assertion instead of hanging.
		for (int i = 0; i < 40 && GameCanvas.hasGhost; i++)
		{
			int dx = ghost.tileX - GameCanvas.player.tileX, dy = ghost.tileY - GameCanvas.player.tileY;
			walk(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? "R" : "L") : (dy > 0 ? "D" : "U"));
		}
		// caught, it gives the item back and is gone
		assertFalse(GameCanvas.hasGhost);
		assertTrue(GameCanvas.hasHistory(0));
	}

	/** Enemies walk and turn; touching one bursts the hero and the level restarts. */
	@Test
	public void enemies() throws Exception
	{
		Actor[] specials = GameCanvas.specials;
		int[] turns = new int[3];
		int[] dirs = new int[3];
		for (int i = 0; i < 3; i++)
		{
			dirs[i] = specials[i].direction;
		}
		// Enemies move on the game thread: directions are sampled every 5 ms for 3 s, and each
		// change counts as a turn.
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(5))
		{
			for (int i = 0; i < 3; i++)
			{
				if (specials[i].direction != dirs[i])
				{
					turns[i]++;
					dirs[i] = specials[i].direction;
				}
			}
		}
		assertTrue(turns[0] > 0 && turns[1] > 0 && turns[2] > 0);
		walk("UUUURRRRRRRR");
		assertEquals("9,5", hero());
		// True only if the hero burst and the level then set him up again.
		assertTrue(burstAndRestart(RIGHT));
		assertEquals("1,9", hero());
	}
}
