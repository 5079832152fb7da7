/*
 * Steps through the main menu, level selection and pause menu on one started MIDlet. The steps
 * share PiooPhone's static fields, and each starts where the previous one left the phone: job1
 * ends at the main menu, job2 in level 3 of play.
 */
package com.zallania.mobile.games.pioo;

import javax.microedition.lcdui.List;

import phone.Phone;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * Name order is required: job2 picks from the menu job1 leaves showing, and job3 plays the level
 * job2 started.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends PiooPhone
{
	/** Difficulty and sound are set in the main menu. */
	@Test
	public void job1Settings() throws Exception
	{
		start();
		toMenu();
		List menu = list("menu");
		// Difficulty starts at normal (1); three picks go hard, easy and back to normal.
		assertEquals("Difficulty: normal", menu.getString(3));
		pick("menu", 3);
		assertEquals(2, pioo.difficulty);
		assertEquals("Difficulty: hard", menu.getString(3));
		pick("menu", 3);
		assertEquals(0, pioo.difficulty);
		pick("menu", 3);
		assertEquals(1, pioo.difficulty);
		assertEquals("Sound: on", menu.getString(4));
		pick("menu", 4);
		assertFalse(pioo.soundOn);
		assertEquals("Sound: off", menu.getString(4));
		pick("menu", 4);
		assertTrue(pioo.soundOn);
	}

	/** Play from any available level. */
	@Test
	public void job2LevelSelect() throws Exception
	{
		pick("menu", 1);
		List levels = list("levelList");
		// All three levels of the set are playable, so all three are listed.
		assertEquals(3, levels.size());
		assertEquals("Level 3", levels.getString(2));
		pick("levelList", 2);
		waitLevel(2);
		assertEquals("8,1", cell());
	}

	/** Select in play opens the pause menu: continue, zoom, restart the level, main menu. */
	@Test
	public void job3PauseMenu() throws Exception
	{
		key(LEFT);
		Phone.press(canvas, SELECT);
		waitCurrent(list("pauseMenu"));
		assertTrue(play.paused);
		pick("pauseMenu", 0);
		waitCurrent(canvas);
		assertFalse(play.paused);
		// The soft keys open the pause menu as well, as the pick that waits for it shows.
		Phone.press(canvas, -6);
		pick("pauseMenu", 1);
		assertFalse(play.zoomedIn);
		// The zoom item leaves the board zoomed out, with cellSize 12.
		assertEquals(12, play.cellSize);
		// restarting costs a life
		Phone.press(canvas, -7);
		pick("pauseMenu", 2);
		assertEquals(2, getInt("lives"));
		waitPlay();
		assertEquals("8,1", cell());
		Phone.press(canvas, SELECT);
		pick("pauseMenu", 3);
		waitCurrent(list("menu"));
		// Going to the main menu from the pause menu stops play.
		assertFalse(play.running);
	}
}
