import javax.microedition.midlet.MIDlet;

import phone.Phone;

/**
 * PhantomMansion started in the emulator, with the keys and the state the tests read.
 */
public abstract class Mansion
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_L = -6, SOFT_R = -7, FIRE = '5';

	static MIDlet midlet;
	static GameCanvas canvas;

	static void start() throws Exception
	{
		midlet = Phone.start("PhantomMansion");
		canvas = (GameCanvas) Phone.get(midlet, "gameCanvas");
		waitState(2, 20000);
	}

	static int state() throws Exception
	{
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

	/** Holds a direction until the hero takes one step (or is stopped), then lets it go. */
	static void step(int code) throws Exception
	{
		waitHeroIdle();
		canvas.keyPressed(code);
		Phone.waitFor(new Phone.Check()
		{
			public boolean ok() throws Exception
			{
				return GameCanvas.player.state >= 2 || state() != 6;
			}
		}, 3000);
		canvas.keyReleased(code);
		waitHeroIdle();
	}

	static void waitHeroIdle() throws Exception
	{
		Phone.waitFor(new Phone.Check()
		{
			public boolean ok() throws Exception
			{
				return state() != 6 || (GameCanvas.player.state < 2 && getInt("cmdTop") < 0
					&& get("selected") == null && getInt("scrollTargetX") == -1);
			}
		}, 10000);
	}

	/** New game from the main menu, up to play on the hub once the intro script is over. */
	static void newGame() throws Exception
	{
		key(FIRE);
		waitState(6, 20000);
		waitHeroIdle();
	}
}
