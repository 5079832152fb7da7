import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import phone.Phone;

import static org.junit.Assert.*;

/**
 * Order matters: job1 leaves the progress job2 starts over from, and job3 follows that.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest extends Mansion
{
	/** The level name drops in, the intro script runs, play starts on the hub. */
	@Test
	public void job1NewGame() throws Exception
	{
		start();
		choose(13);
		waitState(88, 5000);
		assertEquals("The hall", new String(((char[][]) get("textLines"))[0]));
		// A negative offset: the name starts off screen and drops in.
		assertTrue(((int[][]) get("textOffsets"))[0][0] < 0);
		waitState(6, 20000);
		// the intro holds the keys while it runs
		assertTrue(getInt("cmdTop") >= 0);
		waitPlay(0);
		// it placed the hero, moved him two tiles south and set a tile
		assertEquals("5,6", hero());
		assertEquals(3, tile(5, 8));
		// the block it spawned has gone again
		assertEquals(5, getInt("actorCount"));
		// progress to start over from: level 18 played through
		enter("UUUUU", 18);
		// Leaving level 18 stores its time, the progress job2 needs.
		enter("UUUUURRRUUUU", 0);
		assertTrue(((int[]) get("levelTimes"))[18] > 0);
	}

	/** With progress saved, New game asks first; no goes back, yes starts over. */
	@Test
	public void job2StartOver() throws Exception
	{
		restart();
		// With progress, Continue (17) comes before New game.
		assertArrayEquals(new int[] {17, 13}, ChoiceMenu.options);
		choose(13);
		waitState(66, 5000);
		assertEquals("Start over? The progress made so far is lost.", messageText());
		// The right soft key answers no.
		key(SOFT_R);
		waitState(2, 5000);
		assertEquals(1, getInt("savedSkulls"));
		choose(13);
		waitState(66, 5000);
		key(FIRE);
		waitState(88, 5000);
		assertEquals(0, getInt("savedSkulls"));
		// Starting over clears the skulls and the best times.
		assertEquals(0, ((int[]) get("levelTimes"))[18]);
		// the intro runs again
		waitState(6, 20000);
		assertTrue(getInt("cmdTop") >= 0);
		waitPlay(0);
	}

	/** When the record store cannot be written, a warning comes first. */
	@Test
	public void job3NothingSaved() throws Exception
	{
		// a phone whose storage is full
		((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager()
		{
			public int getSizeAvailable(RecordStoreImpl store)
			{
				return 0;
			}
		});
		restart();
		choose(13);
		waitState(66, 5000);
		assertEquals("The progress cannot be saved on this phone.", messageText());
		closeMessage();
		waitState(88, 5000);
		waitPlay(0);
	}
}
