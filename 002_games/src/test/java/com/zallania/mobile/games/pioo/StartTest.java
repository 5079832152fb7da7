package com.zallania.mobile.games.pioo;

import com.nokia.mid.sound.Sound;
import com.zallania.mobile.games.common.opt.nokia.CanvasNokia;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import phone.Phone;

import static org.junit.Assert.*;

/**
 * The jobs run in name order and share one MIDlet: only job1 starts it, and each later job begins
 * where the last one left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends PiooPhone
{
	/** The phone detected, settings and texts loaded, the intro logo, the title, the menu. */
	@Test
	public void job1Start() throws Exception
	{
		start();
		assertTrue(canvas instanceof CanvasNokia);
		assertEquals(1, Pioo.soundSupport);
		assertEquals(1, Pioo.graphicsSize);
		assertEquals("200,190,140", Pioo.settings.get("bgcolor"));
		assertEquals("Zallania presents", Pioo.defaultStatus);
		waitCurrent(canvas);
		assertEquals(0, splash.mode);
		waitFor(new Phone.Check()
		{
			public boolean ok()
			{
				return splash.titleReady;
			}
		});
		assertEquals(1, splash.mode);
		assertEquals("Press fire", splash.statusText);
		toMenu();
	}

	/** 7 pressed eight times on the title turns cheat mode on: no lives lost, 3 skips. */
	@Test
	public void job2Cheat() throws Exception
	{
		// the high scores, then the title
		pick("menu", 2);
		waitCurrent(canvas);
		Phone.press(canvas, FIVE);
		waitFor(new Phone.Check()
		{
			public boolean ok()
			{
				return splash.mode == 1;
			}
		});
		// Seven presses must leave cheat mode off; the eighth turns it on.
		for (int i = 0; i < 7; i++)
		{
			Phone.press(canvas, '7');
		}
		assertEquals(0, Pioo.cheatMode);
		Phone.press(canvas, '7');
		assertEquals(1, Pioo.cheatMode);
		assertEquals("-= Cheat mode ON =-", splash.statusText);
		toMenu();
		pick("menu", 0);
		waitPlay();
		Phone.press(canvas, '3');
		waitLevel(1);
		// the bomb in the edge costs no life now
		pushTheBomb();
		assertEquals(3, getInt("lives"));
	}

	/** On the Nokia canvas the named tones are loaded and played on game events. */
	@Test
	public void job3Tones() throws Exception
	{
		Vector sounds = (Vector) Phone.get(canvas, "sounds");
		assertEquals(7, sounds.size());
		Sound die = (Sound) sounds.elementAt(3);
		// the time-over tone
		assertArrayEquals(new byte[] {0}, die.data);
		waitPlay();
		// With almost no time left the time runs out, and the time-over tone should play.
		play.timeLeft = 1;
		waitFor(new Phone.Check()
		{
			public boolean ok()
			{
				return die.playing;
			}
		});
		assertEquals(1, die.loops);
	}

	/** Exit from the main menu ends the MIDlet and its threads. */
	@Test
	public void job4Exit() throws Exception
	{
		waitPlay();
		Phone.press(canvas, SELECT);
		pick("pauseMenu", 3);
		waitCurrent(list("menu"));
		// Taken before the exit, so the thread can still be joined once the menu has ended the
		// MIDlet.
		Thread game = (Thread) Phone.get(play, "gameThread");
		pick("menu", 6);
		// Bounded wait: a thread still alive after two seconds fails the assert below instead of
		// hanging the test.
		game.join(2000);
		assertFalse(game.isAlive());
		assertFalse(splash.running);
	}
}
