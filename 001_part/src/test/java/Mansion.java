import javax.microedition.midlet.MIDlet;

import phone.Phone;

/**
 * PhantomMansion started in the emulator, with the keys and the state the tests read.
 */
public abstract class Mansion
{
	/**
	 * Codes as given to keyPressed: negative ones for the arrows and soft keys, FIRE the char code
	 * of the 5 key.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_L = -6, SOFT_R = -7, FIRE = '5';

	/**
	 * Static and shared by every test of a class: one MIDlet per class.
	 */
	static MIDlet midlet;
	static GameCanvas canvas;

	/** Starts the MIDlet and waits for its main menu. */
	static void start() throws Exception
	{
		midlet = Phone.start("PhantomMansion");
		canvas = (GameCanvas) Phone.get(midlet, "gameCanvas");
		// 2 is the main menu; 30 s allows for loading.
		waitState(2, 30000);
	}

	/** Ends the MIDlet and starts it again, up to its main menu. */
	static void restart() throws Exception
	{
		midlet = Phone.restart(canvas.thread);
		canvas = (GameCanvas) Phone.get(midlet, "gameCanvas");
		waitState(2, 30000);
	}

	static int state() throws Exception
	{
		// Fields are named by string, so a rename in GameCanvas shows only when the tests run.
		return Phone.getInt(GameCanvas.class, "state");
	}

	static Object get(String name) throws Exception
	{
		return Phone.get(GameCanvas.class, name);
	}

	static int getInt(String name) throws Exception
	{
		return Phone.getInt(GameCanvas.class, name);
	}

	static String hero()
	{
		return GameCanvas.player.tileX + "," + GameCanvas.player.tileY;
	}

	static int tile(int x, int y)
	{
		return GameCanvas.tileAt(x, y);
	}

	static String[] messageLines() throws Exception
	{
		return (String[]) Phone.get(MessageBox.class, "lines");
	}

	/** The open message box's text, its wrapped lines joined again. */
	static String messageText() throws Exception
	{
		String[] lines = messageLines();
		StringBuffer text = new StringBuffer(lines[0]);
		for (int i = 1; i < lines.length; i++)
		{
			text.append(' ').append(lines[i]);
		}
		return text.toString();
	}

	/** The live actor of this kind on the tile, if any. */
	static Actor actorAt(int x, int y, int kind) throws Exception
	{
		Actor[] actors = (Actor[]) get("actors");
		// Only the first actorCount entries are live; an actor in state 16 counts as gone.
		for (int i = getInt("actorCount"); --i >= 0;)
		{
			if (actors[i].tileX == x && actors[i].tileY == y && actors[i].kind == kind && actors[i].state != 16)
			{
				return actors[i];
			}
		}
		return null;
	}

	/** The history items, oldest first. */
	static int[] history() throws Exception
	{
		// Entries past historyCount may hold old items and are not copied.
		int[] stack = new int[getInt("historyCount")];
		System.arraycopy((int[]) get("history"), 0, stack, 0, stack.length);
		return stack;
	}

	static void waitState(final int s, long ms) throws Exception
	{
		Phone.waitFor(new Phone.Check()
		{
			public boolean ok() throws Exception
			{
				return state() == s;
			}
		}, ms);
	}

	/** Waits until the game has left this state (a short one, such as a wipe, may not be seen). */
	static void waitLeft(final int s) throws Exception
	{
		Phone.waitFor(new Phone.Check()
		{
			public boolean ok() throws Exception
			{
				return state() != s;
			}
		}, 5000);
	}

	/** A key press in a menu or message box, once the screen is ready for it. */
	static void key(int code) throws Exception
	{
		Phone.waitFor(new Phone.Check()
		{
			public boolean ok() throws Exception
			{
				return !((Boolean) get("busy")).booleanValue();
			}
		}, 5000);
		Thread.sleep(100);
		Phone.press(canvas, code);
	}

	/** Moves the menu's cursor to the option with this label and selects it. */
	static void choose(int label) throws Exception
	{
		// a sliding menu takes no keys: wait until it stands and is drawn
		Phone.waitFor(new Phone.Check()
		{
			public boolean ok() throws Exception
			{
				return state() == 2 && ChoiceMenu.drawn && Phone.get(ChoiceMenu.class, "animating") == Boolean.FALSE;
			}
		}, 5000);
		int n = ChoiceMenu.options.length;
		// The label must be among the options; the loop has no other end. i % n wraps from the
		// last option to the first.
		for (int i = Phone.getInt(ChoiceMenu.class, "selectedIndex"); ChoiceMenu.options[i % n] != label; i++)
		{
			key(DOWN);
		}
		key(FIRE);
	}

	/** Pages through the open message box with the fire key until it closes. */
	static void closeMessage() throws Exception
	{
		// Ten presses at most, so a box that never closes ends the loop.
		for (int i = 0; i < 10 && state() == 66; i++)
		{
			key(FIRE);
			Thread.sleep(100);
		}
	}

	/** Holds a direction until the hero takes one step (or is stopped), then lets it go. */
	static void step(int code) throws Exception
	{
		waitHeroIdle();
		canvas.keyPressed(code);
		Phone.waitFor(new Phone.Check()
		{
			public boolean ok() throws Exception
			{
				// State 2 or more means the hero has started to move; leaving play, for a message
				// or a level change, also ends the step.
				return GameCanvas.player.state >= 2 || state() != 6;
			}
		}, 3000);
		canvas.keyReleased(code);
		waitHeroIdle();
	}

	/**
	 * A step that ends the hero: watches, while it happens, whether he bursts, then waits for the
	 * level to start again. True when he burst and the level was set up again.
	 */
	static boolean burstAndRestart(int code) throws Exception
	{
		int level = getInt("level");
		canvas.keyPressed(code);
		boolean burst = false, restart = false;
		// Polled every 2 ms, up to 20 s.
		for (long end = System.currentTimeMillis() + 20000; !restart && System.currentTimeMillis() < end; Thread.sleep(2))
		{
			if (GameCanvas.player.state >= 2)
			{
				// Let go once he moves, so the held key does not walk him on after the restart.
				canvas.keyReleased(code);
			}
			// State 5 is the burst.
			burst |= GameCanvas.player.state == 5;
			// the wipes can pass between two looks; the level reloaded sets the hero up afresh
			restart = burst && GameCanvas.player.state < 5;
		}
		// The level was read before the press, because the same level comes back.
		waitPlay(level);
		return burst && restart;
	}

	/** Steps along a path of U, D, L and R. */
	static void walk(String path) throws Exception
	{
		for (int i = 0; i < path.length(); i++)
		{
			// A character other than U, D, L or R gives index -1, which is out of range.
			step(new int[] {UP, DOWN, LEFT, RIGHT}["UDLR".indexOf(path.charAt(i))]);
		}
	}

	/** Waits for play to start on this level, after the level has been (re)loaded. */
	static void waitPlay(final int level) throws Exception
	{
		Phone.waitFor(new Phone.Check()
		{
			public boolean ok() throws Exception
			{
				// busy clears once the frame after the state change is drawn, and the keys were
				// reset with that change
				return state() == 6 && getInt("level") == level && !((Boolean) get("busy")).booleanValue();
			}
		}, 30000);
		waitHeroIdle();
	}

	/** Walks into a door or exit and waits for play to start on the level it leads to. */
	static void enter(String path, int level) throws Exception
	{
		walk(path);
		// 99: the level is loading
		waitState(99, 30000);
		waitPlay(level);
	}

	/** Waits until the hero can be moved: no script, camera move or animation holds play. */
	static void waitHeroIdle() throws Exception
	{
		Phone.Check idle = new Phone.Check()
		{
			public boolean ok() throws Exception
			{
				// Outside play counts as idle, so the wait ends when a menu or message opens.
				return state() != 6 || (GameCanvas.player.state < 2 && getInt("cmdTop") < 0
					&& get("selected") == null && getInt("scrollTargetX") == -1
					&& getInt("undoTimer") == 0);
			}
		};
		// still idle a moment later: a button sets the hero down (state 0) and carries him on (7)
		// in one step of the game thread
		do
		{
			Phone.waitFor(idle, 10000);
			Thread.sleep(20);
		}
		while (!idle.ok());
	}

	/** New game from the main menu, up to play on the hub once the intro script is over. */
	static void newGame() throws Exception
	{
		// 13 is the label of New game.
		choose(13);
		waitPlay(0);
	}

	/** Restarts the level from the pause menu, as after a fall. */
	static void restartLevel() throws Exception
	{
		// keys are dropped while a script or camera move runs
		waitHeroIdle();
		key(SOFT_R);
		// 9 is the label of Restart level.
		choose(9);
		waitLeft(2);
		// The level is read after the menu has gone; it is the same level.
		waitPlay(getInt("level"));
	}
}
