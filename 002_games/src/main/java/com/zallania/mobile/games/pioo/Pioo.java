/*
 * Starts the game: the first startApp reads settings.txt and text.txt, loads the levels and the
 * score table, picks a canvas for the detected phone and shows the splash. One canvas serves both
 * screens: showScreen gives it to the splash and showPlay to the play screen, each by setListener.
 * The main, pause, editor and level menus are implicit lists whose selections all arrive in
 * commandAction, which routes each by the list it came from.
 */
package com.zallania.mobile.games.pioo;

import com.hellomoto.fullscreen.FullCn;
import com.zallania.mobile.games.common.GameHelper;
import com.zallania.mobile.games.common.GameView;
import com.zallania.mobile.games.common.opt.std.CanvasStandard;

import java.util.Hashtable;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: loads the settings and texts, makes the phone's canvas and hands it to the screen
 * that is showing; the menus are plain lists.
 */
public class Pioo extends MIDlet implements CommandListener {
	// settings and texts
	public static Hashtable settings = new Hashtable();
	private static Hashtable texts = new Hashtable();
	public static String defaultStatus = "";
	public static int cheatMode = 0;
	public static int soundSupport = 0;

	// device settings
	public static int graphicsSize = 1;
	public static int clipPadding = 0;
	public static int displayMode = 0;
	public static final int monoDisplayMode = 1;
	public static int textBaselineFix = 0;
	public static int transparency = 1;

	public LevelData levels = null;
	public ScoreTable highScores = null;
	public int difficulty = 1; // 0 easy, 1 normal, 2 hard
	public boolean soundOn = true;
	public boolean editMode = false;

	/**
	 * Set once in startApp; being non-null also marks setup as done, so a resumed MIDlet keeps its
	 * screens.
	 */
	private FullCn canvas = null;
	/**
	 * The screen that holds the canvas's listener, or null while the main menu shows; pauseApp
	 * hides play only when it is this.
	 */
	private GameView showing = null;
	private SplashScreen splash = null;
	private PlayScreen play = null;
	private List menu = null;
	private List pauseMenu = null;
	private List editorMenu = null;
	private List levelList = null;
	private Command back = null;

	/**
	 * A missing key returns the key itself, so an absent text shows as its key name rather than
	 * null.
	 */
	public static String getText(String key) {
		String text = (String) texts.get(key);
		return text == null ? key : text;
	}

	/**
	 * A missing key gives null, which parseInt rejects like any non-number; the catch then keeps
	 * the default, e.g. no "clipPadding" leaves 0.
	 */
	private static int setting(String key, int value) {
		try {
			return Integer.parseInt((String) settings.get(key));
		} catch (Exception e) {
			return value;
		}
	}

	public void startApp() {
		if (canvas != null) {
			return; // resumed: the screens are as they were left
		}
		GameHelper.display = javax.microedition.lcdui.Display.getDisplay(this);
		GameHelper helper = new GameHelper();
		// Loaded before the setting calls below, which read from this table.
		settings = helper.loadProperties("/settings.txt", false);
		texts = helper.loadProperties("/text.txt", true);
		graphicsSize = setting("graphicsSize", graphicsSize);
		clipPadding = setting("clipPadding", clipPadding);
		displayMode = setting("displayMode", displayMode);
		textBaselineFix = setting("textBaselineFix", textBaselineFix);
		transparency = setting("transparency", transparency);
		defaultStatus = getText("STATUS");

		levels = new LevelData();
		highScores = new ScoreTable(this);
		canvas = GameHelper.createCanvas(GameHelper.detectPhoneType());
		// only a vendor canvas has tones
		soundSupport = canvas instanceof CanvasStandard ? 0 : 1;
		splash = new SplashScreen();
		play = new PlayScreen();

		back = new Command(getText("BACK"), Command.BACK, 1);
		// Items 3 and 4 stay blank until showScreen(3) writes the difficulty and sound labels
		// there; commandAction's cases 0 to 6 follow this order.
		menu = list(getText("MENU"), new String[] {getText("NEW_GAME"), getText("SELECT_LEVEL"),
			getText("HIGH_SCORES"), "", "", getText("EDITOR"), getText("EXIT")});
		pauseMenu = list(getText("PAUSED"), new String[] {getText("CONTINUE"), getText("ZOOM"),
			getText("RESTART"), getText("MAIN_MENU")});
		editorMenu = list(getText("EDITOR"), new String[] {getText("CONTINUE"), getText("MAIN_MENU")});
		showScreen(0, 0);
	}

	private List list(String title, String[] items) {
		// An implicit list sends List.SELECT_COMMAND to commandAction when an item is chosen.
		List list = new List(title, Choice.IMPLICIT, items, null);
		list.setCommandListener(this);
		return list;
	}

	public void pauseApp() {
		if (showing == play) {
			play.setHidden(true);
		}
	}

	public void destroyApp(boolean unconditional) {
		if (splash != null) {
			splash.stop();
			play.stop();
		}
	}

	/**
	 * 0: the splash in mode param, 2: the high scores, 3: the main menu, 4: the pause menu, 6:
	 * the editor menu.
	 */
	public void showScreen(int screen, int param) {
		// Cases 0 and 2 both run the splash, 2 in mode 2 with the score table as its data; values
		// other than 0, 2, 3, 4 and 6 change nothing.
		switch (screen) {
		case 0:
		case 2:
			editMode = false;
			splash.setGame(this);
			splash.setCanvas(canvas);
			((GameView) canvas).setListener(splash);
			showing = splash;
			if (screen == 2) {
				splash.setMode(2);
				splash.setMenuData(highScores);
			} else {
				splash.setMode(param);
			}
			GameHelper.display.setCurrent((Displayable) canvas);
			splash.startThread();
			break;
		case 3:
			splash.stop();
			showing = null;
			String[] levelNames = {getText("EASY"), getText("NORMAL"), getText("HARD")};
			// Rewritten on each visit so the labels follow the current values, e.g. difficulty 2
			// gives "Difficulty: hard".
			menu.set(3, getText("DIFFICULTY") + ": " + levelNames[difficulty], null);
			menu.set(4, getText("SOUND") + ": " + getText(soundOn ? "ON" : "OFF"), null);
			GameHelper.display.setCurrent(menu);
			break;
		case 4:
			// Only the display changes; the canvas keeps the play screen as its listener for the
			// return.
			GameHelper.display.setCurrent(pauseMenu);
			break;
		case 6:
			GameHelper.display.setCurrent(editorMenu);
			break;
		}
	}

	/**
	 * Hands the canvas to the play screen and shows it.
	 */
	private void showPlay() {
		play.setCanvas(canvas);
		((GameView) canvas).setListener(play);
		play.bindGame(this);
		// no message: sets up the fonts the screen draws with, the editor's among them
		play.showMessage(null, 0);
		showing = play;
		GameHelper.display.setCurrent((Displayable) canvas);
	}

	private void showLevels(boolean forEditor) {
		editMode = forEditor;
		// The editor lists every level; the selection lists as many as are playable, named from
		// Level 1 on.
		int count = forEditor ? levels.getLevelCount() : levels.getAvailableCount();
		String[] items = new String[count];
		for (int i = 0; i < count; i++) {
			items[i] = getText("LEVEL") + " " + (i + 1);
		}
		// A new list on each visit; its Back command leads to the main menu through the first test
		// in commandAction.
		levelList = list(getText(forEditor ? "EDITOR" : "SELECT_LEVEL"), items);
		levelList.addCommand(back);
		GameHelper.display.setCurrent(levelList);
	}

	public void commandAction(Command c, Displayable d) {
		// Only lists made by list() register this listener, so d is a List here.
		int item = ((List) d).getSelectedIndex();
		if (c == back) {
			showScreen(3, 0);
		} else if (d == menu) {
			switch (item) {
			case 0:
				editMode = false;
				showPlay();
				play.startGame();
				break;
			case 1:
				showLevels(false);
				break;
			case 2:
				showScreen(2, 0);
				break;
			case 3:
				// Cycles normal (1), hard (2), easy (0), back to normal.
				difficulty = (difficulty + 1) % 3;
				showScreen(3, 0);
				break;
			case 4:
				soundOn = !soundOn;
				showScreen(3, 0);
				break;
			case 5:
				showLevels(true);
				break;
			case 6:
				destroyApp(true);
				notifyDestroyed();
				break;
			}
		} else if (d == levelList) {
			showPlay();
			play.startGame();
			// The chosen index goes to the play screen after startGame, with 7791 as the code.
			play.onPointerReleased(7791, item);
		} else if (d == pauseMenu) {
			if (item == 3) {
				play.stop();
				showScreen(3, 0);
				return;
			}
			// Items 0 to 2 return to the canvas and clear the hidden flag that hideNotify set when
			// the list took the screen; items 1 and 2 then pass their codes to the play screen.
			GameHelper.display.setCurrent((Displayable) canvas);
			((GameView) canvas).setHidden(false);
			if (item == 1) {
				play.onPointerReleased(7790, 0);
			} else if (item == 2) {
				play.onPointerReleased(7780, 0);
			}
		} else if (d == editorMenu) {
			// Item 1 leaves the editor for the main menu; item 0 returns to the canvas as it was.
			if (item == 1) {
				play.stop();
				editMode = false;
				showScreen(3, 0);
			} else {
				GameHelper.display.setCurrent((Displayable) canvas);
			}
		}
	}
}
