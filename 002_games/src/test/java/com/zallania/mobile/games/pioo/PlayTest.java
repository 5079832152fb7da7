package com.zallania.mobile.games.pioo;

import org.junit.Test;

import phone.Phone;

import static org.junit.Assert.*;

public class PlayTest extends PiooPhone
{
	/** PI2: push eggs into the special's edge, bonus items, a bomb; every level to the end. */
	@Test
	public void playToTheEnd() throws Exception
	{
		start();
		toMenu();
		pick("menu", 0);
		waitPlay();
		assertEquals("9,2", cell());
		assertEquals(3, getInt("lives"));
		// level 1: one egg, pushed left into the edge
		key(LEFT);
		key(FIVE);
		assertEquals(1, play.eggsEaten);
		assertEquals(500, getInt("score"));
		waitLevel(1);
		// level 2: the bomb pushed into the edge costs a life and the level starts again
		key(UP);
		key(UP);
		for (int i = 0; i < 6; i++)
		{
			key(LEFT);
		}
		key(DOWN);
		key(FIVE);
		assertEquals(2, getInt("lives"));
		waitPlay();
		assertEquals("9,3", cell());
		// a row of items: bonus life, bonus time, points, then the egg
		key(LEFT);
		key(FIVE);
		assertEquals(3, getInt("lives"));
		play.timeLeft = 10;
		key(FIVE);
		assertTrue(play.timeLeft > 75 && play.timeLeft <= 85);
		key(FIVE);
		assertEquals(600, getInt("score"));
		key(FIVE);
		assertEquals(1100, getInt("score"));
		// the last level, then the game is completed
		waitLevel(2);
		assertEquals("Last level", play.message);
		key(LEFT);
		key(LEFT);
		key(FIVE);
		key(FIVE);
		assertEquals(2100, getInt("score"));
		waitFor(new Phone.Check()
		{
			public boolean ok()
			{
				return current() instanceof javax.microedition.lcdui.TextBox;
			}
		});
		assertFalse(play.running);
	}
}
