package com.zallania.mobile.games.pioo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import phone.Phone;

import static org.junit.Assert.*;

/**
 * job2 answers the name box that job1 ends on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends PiooPhone
{
	/** Push eggs into the special's edge, bonus items, a bomb; every level to the end. */
	@Test
	public void job1PlayToTheEnd() throws Exception
	{
		start();
		toMenu();
		pick("menu", 0);
		waitPlay();
		assertEquals("9,2", cell());
		// A new game starts with 3 lives.
		assertEquals(3, getInt("lives"));
		// level 1: one egg, pushed left into the edge
		key(LEFT);
		key(FIVE);
		assertEquals(1, play.eggsEaten);
		// An egg is worth 500.
		assertEquals(500, getInt("score"));
		waitLevel(1);
		// level 2: the bomb pushed into the edge costs a life and the level starts again
		pushTheBomb();
		assertEquals(2, getInt("lives"));
		waitPlay();
		assertEquals("9,3", cell());
		// a row of items: bonus life, bonus time, points, then the egg
		key(LEFT);
		key(FIVE);
		assertEquals(3, getInt("lives"));
		// Set low so the bonus shows. The range allows for ticks while the key is handled.
		play.timeLeft = 10;
		key(FIVE);
		assertTrue(play.timeLeft > 75 && play.timeLeft <= 85);
		key(FIVE);
		// The points item adds 100, and the egg after it adds 500: 600, then 1100.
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
		// The last level's two eggs add 1000: 1100 becomes 2100.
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

	/** A qualifying score asks for a name and enters the table, kept in the record store. */
	@Test
	public void job2HighScore() throws Exception
	{
		TextBox name = (TextBox) current();
		name.setString("ANN");
		((javax.microedition.lcdui.CommandListener) pioo.highScores).commandAction(new Command("OK", Command.OK, 1), name);
		assertEquals(2100, pioo.highScores.scores[0]);
		assertEquals("ANN", pioo.highScores.names[0]);
		assertEquals(2, pioo.highScores.levels[0]);
		// the table on its own screen, scrolling
		waitCurrent(canvas);
		assertEquals(2, splash.mode);
		// Place, score in five digits, level in two, then the name.
		assertEquals("01. 02100 [02] ANN", splash.menuItems.elementAt(0));
		final int y = splash.menuItemsY;
		waitFor(new Phone.Check()
		{
			public boolean ok()
			{
				return splash.menuItemsY < y - 10;
			}
		});
		// kept: a table read from the record store has it
		assertEquals("ANN", new ScoreTable(pioo).names[0]);
	}
}
