package com.zallania.mobile.games.pioo;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import phone.Phone;

/**
 * Pioo started in the emulator: its screens, the phone's keys and the menus.
 */
public abstract class PiooPhone
{
	/**
	 * Raw key codes as the phone sends them. The arrows and select are negative; FIVE is the digit
	 * key.
	 */
	static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SELECT = -5, FIVE = '5';

	static Pioo pioo;
	/**
	 * Object, because the canvas class depends on the phone found at start.
	 */
	static Object canvas;
	static SplashScreen splash;
	static PlayScreen play;

	static void start() throws Exception
	{
		// The fields are read by name, so these strings must match Pioo's fields.
		pioo = (Pioo) Phone.start("com.zallania.mobile.games.pioo.Pioo");
		canvas = Phone.get(pioo, "canvas");
		splash = (SplashScreen) Phone.get(pioo, "splash");
		play = (PlayScreen) Phone.get(pioo, "play");
	}

	static Displayable current()
	{
		return Display.getDisplay(pioo).getCurrent();
	}

	static void waitFor(Phone.Check check) throws Exception
	{
		// Every wait gives up after 20 seconds.
		Phone.waitFor(check, 20000);
	}

	static void waitCurrent(final Object screen) throws Exception
	{
		waitFor(new Phone.Check()
		{
			public boolean ok()
			{
				return current() == screen;
			}
		});
	}

	static List list(String name) throws Exception
	{
		return (List) Phone.get(pioo, name);
	}

	/** Picks an item of the list on screen, as the select key does. */
	static void pick(String listName, int item) throws Exception
	{
		List list = list(listName);
		waitCurrent(list);
		Thread.sleep(300);
		list.setSelectedIndex(item, true);
		// commandAction is called directly with SELECT_COMMAND, the command an implicit list sends
		// on select.
		pioo.commandAction(List.SELECT_COMMAND, list);
	}

	/** From the start to the main menu: fire on the title. */
	static void toMenu() throws Exception
	{
		waitFor(new Phone.Check()
		{
			public boolean ok()
			{
				// Fire opens the menu only once the splash is in mode 1.
				return splash.mode == 1;
			}
		});
		Phone.press(canvas, FIVE);
		waitCurrent(list("menu"));
	}

	static int getInt(String name) throws Exception
	{
		return Phone.getInt(play, name);
	}

	/** Waits until play takes keys: no message, transition or level load in the way. */
	static void waitPlay() throws Exception
	{
		waitFor(new Phone.Check()
		{
			public boolean ok() throws Exception
			{
				// Every condition must hold at once: a level that is still loading, a message or a
				// move under way would each swallow keys.
				return ((Boolean) Phone.get(play, "canPlay")).booleanValue() && play.messageTimer == 0
					&& play.pendingAction == 0 && getInt("playerPixelX") == getInt("targetPixelX")
					&& getInt("playerPixelY") == getInt("targetPixelY");
			}
		});
	}

	/** A press and release, then a wait until the player stands on a cell again. */
	static void key(int code) throws Exception
	{
		Phone.press(canvas, code);
		// Gives the move time to begin; checked at once, the player would still stand on its cell
		// and the wait would pass early.
		Thread.sleep(100);
		waitFor(new Phone.Check()
		{
			public boolean ok() throws Exception
			{
				return getInt("playerPixelX") == getInt("targetPixelX") && getInt("playerPixelY") == getInt("targetPixelY");
			}
		});
	}

	static void waitLevel(final int level) throws Exception
	{
		waitFor(new Phone.Check()
		{
			public boolean ok()
			{
				// The level index changes before the level can be played, so the wait goes on
				// through waitPlay.
				return pioo.levels.getCurrentLevel() == level;
			}
		});
		waitPlay();
	}

	/** On level 2, from where it starts: up to the bomb and push it down into the edge. */
	static void pushTheBomb() throws Exception
	{
		key(UP);
		key(UP);
		for (int i = 0; i < 6; i++)
		{
			key(LEFT);
		}
		key(DOWN);
		key(FIVE);
	}

	static String cell() throws Exception
	{
		return getInt("playerCol") + "," + getInt("playerRow");
	}

	static int tile(int x, int y)
	{
		// The board is 11 cells wide, row by row.
		return play.board[x + 11 * y];
	}
}
