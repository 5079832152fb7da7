/*
 * Checks the game's rules directly on the started MIDlet's play screen, level set, score table,
 * text loader and canvases, without going through the menus. The MIDlet starts once for the class,
 * each test then gets a blank board and reset counters, and private members are read, set and
 * called by name through Phone.
 */
package com.zallania.mobile.games.pioo;

import com.zallania.mobile.games.common.GameHelper;
import com.zallania.mobile.games.common.GameView;
import com.zallania.mobile.games.common.opt.nokia.CanvasNokia;
import com.zallania.mobile.games.common.opt.std.CanvasStandard;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.hellomoto.fullscreen.FullCn;

import phone.Phone;

import static org.junit.Assert.*;

/** The rules the jobs rest on, on Pioo's own play screen with a board set up for each case. */
public class RulesTest extends PiooPhone
{
	@BeforeClass
	public static void phone() throws Exception
	{
		start();
		// The same two calls showPlay makes to bind the play screen, done once here without the
		// menus.
		play.setCanvas((FullCn) canvas);
		play.bindGame(pioo);
	}

	@Before
	public void board() throws Exception
	{
		// Every cell 0, with level 0 selected below, so each test builds just the tiles it needs.
		play.board = new byte[125];
		Phone.set(play, "lives", new Integer(3));
		Phone.set(play, "score", new Integer(0));
		Phone.set(play, "carrying", Boolean.FALSE);
		play.eggsEaten = 0;
		play.pendingAction = 0;
		play.timeLeft = 100;
		play.maxTime = 150;
		Pioo.cheatMode = 0;
		pioo.editMode = false;
		pioo.levels.selectLevel(0);
	}

	static boolean tryPush(int x, int y, int direction) throws Exception
	{
		// tryPush is private, so it is called by name; its Boolean result says whether the push
		// went.
		return ((Boolean) Phone.call(play, "tryPush", new Object[] {new Integer(x), new Integer(y), new Integer(direction)})).booleanValue();
	}

	@Test
	public void itemsDroppedIntoTheEdge() throws Exception
	{
		play.board[3] = 14;
		byte[] items = {6, 7, 5, 9, 10, 11, 6};
		// Running totals after each drop into the edge at cell 3: egg 6 adds 500, egg 7 adds 1000,
		// items 5 and 9 add 100 each, 10 and 11 add nothing to the score; one of the items adds a
		// life and time rises from 100 to the 150 cap.
		int[] scores = {500, 1500, 1600, 1700, 1700, 1700};
		for (int i = 0; i < 6; i++)
		{
			play.board[4] = items[i];
			// Another egg left on the board keeps each drop from finishing the level.
			play.board[60] = 6; // an egg left elsewhere
			play.moveItem(4, 0, 3, 0);
			assertEquals(0, play.board[4]);
			assertEquals(14, play.board[3]);
			assertEquals(scores[i], getInt("score"));
		}
		assertEquals(2, play.eggsEaten);
		assertEquals(4, getInt("lives"));
		assertEquals(150, play.timeLeft); // capped at the level's time
		// the last egg completes the level
		play.board[60] = 0;
		play.board[4] = 6;
		play.moveItem(4, 0, 3, 0);
		assertEquals(7778, play.pendingAction);
		// a bomb costs a life; off the edge an item just moves
		play.pendingAction = 0;
		play.board[4] = 4;
		play.moveItem(4, 0, 3, 0);
		// The bomb takes the gained life back, 4 to 3.
		assertEquals(3, getInt("lives"));
		play.board[20] = 10;
		play.moveItem(20, 0, 21, 0);
		assertEquals(10, play.board[21]);
		assertEquals(0, play.board[20]);
	}

	@Test
	public void pushingNeedsCarrying() throws Exception
	{
		play.board[5] = 6;
		play.board[6] = 9;
		// Not carrying, the egg at 5 cannot be pushed into the 9 beside it, while the empty cell 7
		// takes the move; solid tiles and cells off the 11x11 board refuse.
		assertFalse(tryPush(5, 0, 101));
		assertTrue(tryPush(7, 0, 101));
		byte[] solid = {1, 2, 3, 8, 13};
		for (int i = 0; i < solid.length; i++)
		{
			play.board[7] = solid[i];
			assertFalse(tryPush(7, 0, 101));
		}
		assertFalse(tryPush(-1, 0, 100));
		assertFalse(tryPush(0, 11, 103));
		// carrying, a row is pushed as far as the wall lets it
		Phone.set(play, "carrying", Boolean.TRUE);
		// With 13 still at 7 the row 6, 9 has nowhere to go and stays; once 7 is empty it moves
		// one cell and carrying ends.
		assertFalse(tryPush(5, 0, 101));
		assertEquals(6, play.board[5]);
		play.board[7] = 0;
		assertTrue(tryPush(5, 0, 101));
		assertEquals(0, play.board[5]);
		assertEquals(6, play.board[6]);
		assertEquals(9, play.board[7]);
		assertFalse(((Boolean) Phone.get(play, "carrying")).booleanValue());
		// a turn while carrying pushes the row the way of the key, not of the last move
		play.board[4 + 11 * 5] = 6;
		Phone.set(play, "carrying", Boolean.TRUE);
		Phone.set(play, "pendingMove", new Integer(102));
		Phone.set(play, "transitionTimer", new Integer(0));
		Phone.set(play, "playerPixelX", new Integer(5 * getInt("cellWidth")));
		Phone.set(play, "playerPixelY", new Integer(5 * getInt("cellHeight")));
		play.onKeyPressed(100);
		assertEquals(6, tile(3, 5));
		assertEquals(0, tile(4, 4));
	}

	@Test
	public void livesAndGameOver() throws Exception
	{
		// Each life lost sets a message and pendingAction, 7777 while lives remain and 7789 at
		// zero; with timeLeft 0 the message is "Time over"; with cheatMode 1 the lives stay at 3.
		play.loseLife();
		assertEquals(2, getInt("lives"));
		assertEquals("Argh!", play.message);
		assertEquals(7777, play.pendingAction);
		Phone.set(play, "pendingMove", new Integer(5555));
		play.timeLeft = 0;
		play.loseLife();
		assertEquals("Time over", play.message);
		Phone.set(play, "pendingMove", new Integer(5555));
		play.loseLife();
		assertEquals(0, getInt("lives"));
		assertEquals("Game over", play.message);
		assertEquals(7789, play.pendingAction);
		Pioo.cheatMode = 1;
		Phone.set(play, "lives", new Integer(3));
		play.loseLife();
		assertEquals(3, getInt("lives"));
	}

	@Test
	public void levelTimeByDifficulty() throws Exception
	{
		int[] factor = {5, 2, 1};
		for (int d = 0; d < 3; d++)
		{
			pioo.difficulty = d;
			play.loadLevel(0);
			// maxTime is level 0's 30 seconds times the difficulty's factor times 5, e.g. normal
			// gives 30 × 2 × 5 = 300, and timeLeft starts full.
			assertEquals(30 * factor[d] * 5, play.maxTime);
			assertEquals(play.maxTime, play.timeLeft);
		}
		// Reset because the MIDlet and its difficulty are shared with the other tests.
		pioo.difficulty = 1;
	}

	@Test
	public void editorLimitsAndTheSpecial() throws Exception
	{
		pioo.editMode = true;
		Phone.set(play, "transitionTimer", new Integer(0));
		Phone.set(play, "playerCol", new Integer(0));
		Phone.set(play, "playerRow", new Integer(10));
		Phone.set(play, "targetCol", new Integer(0));
		Phone.set(play, "targetRow", new Integer(10));
		// The cursor at the bottom-left corner stays put on left and down; the tile choice stops
		// at 0 and 12, and the time at 250 going up and at minTime going down.
		play.onKeyPressed(100);
		play.onKeyPressed(103);
		assertEquals(0, getInt("targetCol"));
		assertEquals(10, getInt("targetRow"));
		play.selectedTile = 0;
		play.onKeyPressed(207);
		assertEquals(0, play.selectedTile);
		play.selectedTile = 12;
		play.onKeyPressed(209);
		assertEquals(12, play.selectedTile);
		LevelData.setTime(play.board, 250);
		play.onKeyPressed(203);
		assertEquals(250, LevelData.getTime(play.board));
		LevelData.setTime(play.board, LevelData.minTime);
		play.onKeyPressed(201);
		assertEquals(LevelData.minTime, LevelData.getTime(play.board));
		// one special: placing it again moves it and its footprint
		play.setTile(2, 2, (byte) 8);
		play.setTile(5, 6, (byte) 8);
		assertEquals(0, tile(2, 2));
		assertEquals(0, tile(3, 2));
		assertEquals(0, tile(2, 3));
		assertEquals(14, tile(6, 6));
		assertEquals(14, tile(7, 6));
		assertEquals(13, tile(5, 7));
		assertEquals(13, tile(7, 7));
		// at the board's edge the footprint stops there
		play.setTile(9, 10, (byte) 8);
		// From 9,10 only one cell lies to its right and no row lies below, so the footprint is the
		// single 14 at 10,10.
		assertEquals(14, tile(10, 10));
		assertEquals(0, tile(6, 6));
		// zoomed out the board is smaller than the screen: a tap beside it places nothing
		play.lastZoomTime = 0;
		play.toggleZoom(false);
		play.selectedTile = 3;
		byte[] before = (byte[]) play.board.clone();
		// Zoomed out, taps at x 1 and 175 fall beside the board and leave every cell as it was;
		// zoom is turned back on for later tests.
		play.onPointerPressed(1, 30);
		play.onPointerPressed(175, 30);
		assertArrayEquals(before, play.board);
		play.lastZoomTime = 0;
		play.toggleZoom(true);
	}

	@Test
	public void levelSet() throws Exception
	{
		assertEquals(3, pioo.levels.getLevelCount());
		// All three levels have a start and an egg; clearing level 2's start (12) drops the count
		// to 2.
		assertEquals(3, pioo.levels.getAvailableCount());
		byte[] level = pioo.levels.getLevel(2);
		LevelData.clearTile(level, 12);
		assertEquals(2, pioo.levels.getAvailableCount());
		// getLevel hands out the shared array, so the start is put back at 8,1 and the time at 20
		// for the other tests.
		level[8 + 11] = 12;
		LevelData.setTime(level, 200);
		assertEquals(200, LevelData.getTime(level));
		LevelData.setTime(level, 20);
	}

	@Test
	public void scoreTableOrderAndStore() throws Exception
	{
		ScoreTable table = new ScoreTable(pioo);
		// With the tenth place at 0, a score of 1 qualifies and 0 does not.
		assertTrue(table.isHighScore(1));
		assertFalse(table.isHighScore(0));
		// Inserted in mixed order, the ten end up sorted: P9's 1000 first and 100 last, so 50 now
		// fails and 101 passes.
		int[] scores = {300, 900, 100, 500, 700, 200, 800, 400, 600, 1000};
		for (int i = 0; i < scores.length; i++)
		{
			table.insert(i, scores[i], "P" + i);
		}
		assertEquals(1000, table.scores[0]);
		assertEquals("P9", table.names[0]);
		assertEquals(9, table.levels[0]);
		assertEquals(100, table.scores[9]);
		assertFalse(table.isHighScore(50));
		assertTrue(table.isHighScore(101));
		// save is private; a new table then reads the store back, with 800 in third place.
		Phone.call(table, "save", new Object[0]);
		assertEquals(800, new ScoreTable(pioo).scores[2]);
	}

	@Test
	public void propertiesColorsAndUnicodeText() throws Exception
	{
		GameHelper helper = new GameHelper();
		Hashtable texts = helper.loadProperties("/text.txt", true);
		assertEquals("Press fire", texts.get("PRESS_FIRE"));
		// A missing text file gives "".
		assertEquals("", helper.loadUnicodeText("/none.txt"));
		Hashtable settings = helper.loadProperties("/settings.txt", false);
		assertEquals("1", settings.get("graphicsSize"));
		// "255, 128,0" gives alpha FF, red FF, green 80 and blue 00, spaces allowed; in "1,2,511"
		// the 511 comes out as FF; a word such as "red" gives 0.
		assertEquals(0xFFFF8000, GameHelper.parseColor("255, 128,0"));
		assertEquals(0xFF0102FF, GameHelper.parseColor("1,2,511"));
		assertEquals(0, GameHelper.parseColor("red"));
	}

	/** Records the codes a canvas hands on. */
	static class Codes extends SplashScreen
	{
		/**
		 * Keeps the last code the canvas handed on; as a SplashScreen it can be a canvas listener.
		 */
		int code;

		public void onKeyPressed(int keyCode)
		{
			code = keyCode;
		}
	}

	static int mapped(Object canvas, int key) throws Exception
	{
		Codes codes = new Codes();
		((GameView) canvas).setListener(codes);
		// keyPressed is protected, so it is called by name as the phone would call it.
		Phone.call(canvas, "keyPressed", new Object[] {new Integer(key)});
		return codes.code;
	}

	@Test
	public void keyMappingAndCanvasChoice() throws Exception
	{
		Object nokia = GameHelper.createCanvas(501);
		assertTrue(nokia instanceof CanvasNokia);
		// a canvas the phone lacks falls back to the standard one
		Object standard = GameHelper.createCanvas(502);
		assertTrue(standard instanceof CanvasStandard);
		// Both canvases give the same codes for the arrows, star, pound and digits 0, 1, 3, 7 and
		// 9; 'x' maps to nothing and gives -1000000.
		int[] keys = {-3, -4, -1, -2, '*', '#', '0', '1', '3', '7', '9', 'x'};
		int[] codes = {100, 101, 102, 103, 106, 106, 200, 201, 203, 207, 209, -1000000};
		for (int i = 0; i < keys.length; i++)
		{
			assertEquals(codes[i], mapped(nokia, keys[i]));
			assertEquals(codes[i], mapped(standard, keys[i]));
		}
		// fire: 5 on the Nokia canvas, the phone's fire key on the standard one; soft keys pause
		assertEquals(104, mapped(nokia, '5'));
		// On the standard canvas fire comes from the game action of -5; CanvasNokia maps -6 and -5
		// to 106.
		assertEquals(104, mapped(standard, -5));
		assertEquals(106, mapped(nokia, -6));
		assertEquals(106, mapped(nokia, -5));
	}
}
