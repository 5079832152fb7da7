package com.zallania.mobile.games.pioo;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import phone.Phone;

import static org.junit.Assert.*;

/**
 * job2 plays the level that job1 edited, so the order matters.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EditorTimeTest extends PiooPhone
{
	static void press(int code, int times) throws Exception
	{
		for (int i = 0; i < times; i++)
		{
			Phone.press(canvas, code);
			// 80 ms between presses, so each press is handled before the next one.
			Thread.sleep(80);
		}
	}

	/** The editor places a tile and sets the level time; the edited level is the one played. */
	@Test
	public void job1Editor() throws Exception
	{
		start();
		toMenu();
		pick("menu", 5);
		// The editor lists every level, not just the playable ones.
		assertEquals(3, list("levelList").size());
		pick("levelList", 0);
		waitCurrent(canvas);
		Thread.sleep(300);
		assertTrue(pioo.editMode);
		// the fonts the editor's tile and time are drawn with
		assertNotNull(play.smallFont);
		assertEquals("9,2", cell());
		press(DOWN, 3);
		press(LEFT, 1);
		assertEquals("8,5", cell());
		// tiles 1 to 12: 9 goes up, 7 goes down
		press('9', 6);
		press('7', 1);
		assertEquals(6, play.selectedTile);
		press(FIVE, 1);
		assertEquals(6, tile(8, 5));
		// level time: 3 adds a second, 1 takes one off, down to the least
		press('3', 1);
		// Level 0 has 30 seconds; one press gives 31.
		assertEquals(31, LevelData.getTime(play.board));
		// Thirty presses would reach 1, but the time stops at minTime.
		press('1', 30);
		assertEquals(LevelData.minTime, LevelData.getTime(play.board));
		press('0', 1);
		assertFalse(play.zoomedIn);
		// back to the editor menu: the level keeps the changes
		Phone.press(canvas, SELECT);
		waitCurrent(list("editorMenu"));
		// The edits were made in the level's own array, so the level set already holds them.
		byte[] level = pioo.levels.getLevel(0);
		assertEquals(6, level[8 + 5 * 11]);
		assertEquals(LevelData.minTime, LevelData.getTime(level));
		pick("editorMenu", 1);
		waitCurrent(list("menu"));
		assertFalse(pioo.editMode);
	}

	/** Level time by difficulty, the bar, hurry, time over costs a life, then game over. */
	@Test
	public void job2Time() throws Exception
	{
		pick("menu", 3);
		// One press moves normal to hard.
		assertEquals(2, pioo.difficulty);
		pick("menu", 0);
		waitPlay();
		// the edited level: its egg and its time, on hard one timer tick per 200 ms
		assertEquals(6, tile(8, 5));
		// Hard has a factor of 1 and 5 ticks a second, so 5 seconds give 25 ticks.
		assertEquals(LevelData.minTime * 5, play.maxTime);
		waitFor(new Phone.Check()
		{
			public boolean ok()
			{
				return play.hurrying && play.timePercent < 100;
			}
		});
		assertEquals("Hurry up!", play.message);
		waitFor(new Phone.Check()
		{
			public boolean ok() throws Exception
			{
				// One time over takes 3 lives to 2.
				return getInt("lives") == 2;
			}
		});
		assertEquals("Time over", play.message);
		waitFor(new Phone.Check()
		{
			public boolean ok() throws Exception
			{
				return getInt("lives") == 0;
			}
		});
		assertEquals("Game over", play.message);
		// no high score: back to the intro
		waitFor(new Phone.Check()
		{
			public boolean ok()
			{
				// A score of 0 never qualifies, so no name is asked for.
				return splash.running && splash.mode == 0;
			}
		});
		assertFalse(play.running);
	}
}
