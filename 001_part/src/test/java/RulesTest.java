import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import phone.Phone;

import static org.junit.Assert.*;

/** The rules the jobs rest on, with the game's own thread stopped after the start. */
public class RulesTest extends Mansion
{
	/**
	 * With the game thread stopped, tests call game methods one step at a time without racing it.
	 */
	@BeforeClass
	public static void loaded() throws Exception
	{
		start();
		Thread game = canvas.thread;
		canvas.stopGame();
		game.join();
	}

	static Object call(String name, Object[] args) throws Exception
	{
		return Phone.call(GameCanvas.class, name, args);
	}

	static Object[] args(int a)
	{
		return new Object[] {new Integer(a)};
	}

	static void level(int level) throws Exception
	{
		// Field and argument are both set, so the game's level matches the map loaded.
		Phone.set(GameCanvas.class, "level", new Integer(level));
		call("loadLevel", args(level));
	}

	@Before
	public void levelTwo() throws Exception
	{
		level(2);
	}

	static boolean canEnter(int x, int y, int kind, int dir)
	{
		return GameCanvas.canEnter(x, y, kind, dir, false);
	}

	@Test
	public void saveLayout() throws Exception
	{
		int[] times = (int[]) get("levelTimes");
		times[2] = 41;
		times[35] = 7;
		Phone.set(GameCanvas.class, "savedSkulls", new Integer(3));
		DeviceUtil.setSoundEnabled(0);
		assertTrue(((Boolean) call("writeSave", new Object[0])).booleanValue());
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(DeviceUtil.readRecord(0)));
		// Read order: sound setting, vibration, skull total, then the times; writeSave, loadSave
		// and this test must change together.
		assertEquals(0, in.readInt());
		assertTrue(in.readBoolean());
		assertEquals(3, in.readInt());
		assertEquals(2, in.readInt());
		assertEquals(7, in.readInt()); // level 35 first
		// read back into the game
		GameCanvas.resetSave();
		DeviceUtil.setSoundEnabled(1);
		assertTrue(((Boolean) call("loadSave", new Object[0])).booleanValue());
		assertEquals(41, times[2]);
		assertEquals(3, getInt("savedSkulls"));
		assertEquals(0, DeviceUtil.soundEnabled);
		// Settings are static; later tests expect sound on.
		DeviceUtil.setSoundEnabled(1);
	}

	@Test
	public void menuChoices() throws Exception
	{
		Phone.set(GameCanvas.class, "hasSave", Boolean.FALSE);
		Phone.set(GameCanvas.class, "completed", Boolean.FALSE);
		Phone.call(canvas, "showMenu", new Object[0]);
		// No save and nothing completed: New game only.
		assertArrayEquals(new int[] {13}, ChoiceMenu.options);
		Phone.set(GameCanvas.class, "completed", Boolean.TRUE);
		Phone.call(canvas, "showMenu", new Object[0]);
		assertArrayEquals(new int[] {17, 13}, ChoiceMenu.options);
		// Level 2 with sound and vibration off shows 6 and 8 in place of 5 and 7.
		int[][] pause = {{5, 7, 14}, {14}, {9, 10, 6, 8, 14}};
		for (int level = 0; level < 3; level++)
		{
			DeviceUtil.setSoundEnabled(level == 2 ? 0 : 1);
			DeviceUtil.setVibrationEnabled(level != 2);
			Phone.set(GameCanvas.class, "level", new Integer(level));
			call("showPauseMenu", new Object[0]);
			assertArrayEquals(pause[level], ChoiceMenu.options);
		}
		DeviceUtil.setSoundEnabled(1);
		DeviceUtil.setVibrationEnabled(true);
	}

	@Test
	public void choiceMenuWrapsAndAnswers() throws Exception
	{
		ChoiceMenu.open(40, false, -1, new int[] {17, 13, 11}, 2, 11, false);
		assertEquals(-1, ChoiceMenu.handleKey(10));
		// After one up, fire answers 11.
		assertEquals(11, ChoiceMenu.handleKey(14));
		ChoiceMenu.handleKey(11);
		// The left soft key answers the option under the cursor; down from 11 wrapped to 17.
		assertEquals(17, ChoiceMenu.handleKey(15));
		// The right soft key answers 11 whatever is selected.
		assertEquals(11, ChoiceMenu.handleKey(16));
		// A digit key neither moves the cursor nor answers.
		assertEquals(-1, ChoiceMenu.handleKey(3));
		ChoiceMenu.setOption(5);
		assertEquals(5, ChoiceMenu.options[0]);
		// a sliding panel takes no keys; one without options answers with its left label
		ChoiceMenu.open(40, false, -1, null, 2, 3, true);
		assertEquals(-1, ChoiceMenu.handleKey(14));
		// Steps the slide until it stands.
		while (ChoiceMenu.stepAnimation() && Phone.get(ChoiceMenu.class, "animating") == Boolean.TRUE)
		{
		}
		assertEquals(2, ChoiceMenu.handleKey(14));
	}

	@Test
	public void messageBoxPagesAndChoices() throws Exception
	{
		javax.microedition.lcdui.Graphics g = Image.createImage(128, 128).getGraphics();
		// Twelve lines separated by '~' do not fit one page in a 128-pixel box.
		MessageBox.openWithChoices("one~two~three~four~five~six~seven~eight~nine~ten~eleven~twelve", 128, false, false,
			new int[] {19, 20});
		MessageBox.render(g);
		assertTrue(MessageBox.finished);
		// more to come: the left key pages on, the right key does nothing yet
		assertEquals(-3, MessageBox.getChoice(16));
		assertEquals(-1, MessageBox.getChoice(14));
		MessageBox.render(g);
		assertEquals(20, MessageBox.getChoice(16));
		assertEquals(19, MessageBox.getChoice(15));
		assertEquals(-3, MessageBox.getChoice(3));
		MessageBox.open("short", 128, true, false);
		MessageBox.render(g);
		assertEquals(-2, MessageBox.getChoice(14));
		assertEquals(-2, MessageBox.getChoice(16));
		// an icon row in a box at the screen's foot: the text and labels after it are drawn too
		Image screen = Image.createImage(128, 128);
		MessageBox.open("@0~one", 60, false, false);
		MessageBox.render(screen.getGraphics());
		// The box's lowest 11 rows, from 117 to 127; any pixel other than 0xff00003c counts as
		// drawn.
		int[] foot = new int[128 * 11];
		screen.getRGB(foot, 0, 128, 0, 117, 128, 11);
		boolean drawn = false;
		for (int i = 0; i < foot.length; i++)
		{
			drawn |= foot[i] != 0xff00003c;
		}
		assertTrue(drawn);
	}

	@Test
	public void allSkullsOpenTheGateOffScreen() throws Exception
	{
		// the hub with a skull gate out of view, entered with every skull in
		level(0);
		((byte[]) get("levelData"))[2 + 12 + 10] = 55;
		// 146 counts as every skull in.
		Phone.set(GameCanvas.class, "savedSkulls", new Integer(146));
		call("resetLevel", new Object[0]);
		// the camera goes there, the gate opens, the camera comes back
		for (int i = 0; i < 5 && getInt("cmdTop") >= 0; i++)
		{
			call("runCommand", new Object[0]);
		}
		assertEquals(54, tile(10, 1));
	}

	@Test
	public void fontWidthsAndWrapping() throws Exception
	{
		BitmapFont font = (BitmapFont) get("font");
		assertEquals(4, font.spaceWidth);
		// Characters are set 1 pixel apart; a space adds its width and one gap.
		assertEquals(font.charWidth('a') + 1 + font.charWidth('b'), font.stringWidth("ab"));
		assertEquals(font.charWidth('a') + font.spaceWidth + font.charWidth('b') + 1, font.stringWidth("a b"));
		// A character the font lacks has width 0.
		assertEquals(0, font.charWidth('\u00e9'));
		// '~' forces a line break.
		assertArrayEquals(new String[] {"one", "two"}, font.wrapText("one~two", 126));
		int w = font.stringWidth("aaaa");
		// w + 2 fits one word of four characters, not two.
		assertArrayEquals(new String[] {"aaaa", "aaaa"}, font.wrapText("aaaa aaaa", w + 2));
		// A word wider than the line is cut at the width.
		assertArrayEquals(new String[] {"aaaa", "aaaa"}, font.wrapText("aaaaaaaa", w + 2));
	}

	@Test
	public void formatText()
	{
		String[] names = {"%h%", "%m%"};
		// Each name is replaced once, at its first place; the second %h% stays as written.
		assertEquals("1h 2m %h%", GameCanvas.formatText("%h%h %m%m %h%", names, new int[] {1, 2}));
		assertEquals("none", GameCanvas.formatText("none", names, new int[] {1, 2}));
	}

	@Test
	public void canEnterTiles() throws Exception
	{
		// walls: a 59 with 59 above blocks, the top row of a wall does not; the map edge blocks
		assertFalse(canEnter(11, 2, 15, 0));
		GameCanvas.setTile(11, 5, 59);
		assertTrue(canEnter(11, 4, 15, 2));
		// Both edges: east from 14,9 and west from 1,9.
		assertFalse(canEnter(14, 9, 15, 1) && canEnter(1, 9, 15, 3));
		// edges: 27 is closed to the south
		GameCanvas.setTile(11, 6, 27);
		assertFalse(canEnter(11, 7, 15, 0));
		assertFalse(canEnter(11, 6, 15, 2));
		assertTrue(canEnter(11, 6, 15, 3));
		// one-way: 21 not entered going west, 22 not going east
		assertFalse(canEnter(8, 3, 15, 3));
		assertTrue(canEnter(6, 3, 15, 1));
		assertFalse(canEnter(7, 3, 15, 1));
		assertTrue(GameCanvas.canEnter(8, 3, 15, 3, true));
		// layers: 57 and 58 let the lower layer go east and west, the upper north and south
		assertFalse(canEnter(3, 5, 15, 0));
		assertTrue(canEnter(3, 5, 15, 1));
		assertFalse(GameCanvas.canEnter(3, 5, 15, 1, true));
		assertTrue(GameCanvas.canEnter(3, 5, 15, 2, true));
		// 56 is reached on the upper layer from a one-way tile, and there it is east and west only
		assertTrue(GameCanvas.blocksMove(56, 22, 0, false));
		assertFalse(GameCanvas.blocksMove(56, 0, 0, false));
		assertFalse(GameCanvas.canEnter(9, 3, 15, 0, true));
		assertTrue(GameCanvas.canEnter(9, 3, 15, 1, true));
		// a lock above shuts the tile below
		GameCanvas.setTile(12, 8, 60);
		assertFalse(canEnter(11, 9, 15, 1));
		// slides: only the hero, only going south
		assertTrue(canEnter(12, 4, 15, 2));
		assertFalse(canEnter(12, 4, 13, 2));
		assertFalse(canEnter(12, 7, 15, 0));
		// the gate, holes for the ghost and the first enemy
		assertFalse(canEnter(10, 2, 15, 0));
		assertFalse(canEnter(7, 5, 16, 1));
		assertFalse(canEnter(7, 5, 17, 1));
		assertTrue(canEnter(7, 5, 18, 1));
		GameCanvas.setTile(10, 1, 54);
		assertTrue(canEnter(10, 2, 15, 0));
		assertFalse(canEnter(11, 1, 15, 3));
	}

	@Test
	public void canEnterActors() throws Exception
	{
		// the block at 8,8 goes into the hole beyond it; the one at 4,8 onto the floor
		assertTrue(canEnter(7, 8, 15, 1));
		assertTrue(canEnter(5, 8, 15, 3));
		// blocks do not push blocks; the heavy block moves for the hero only
		assertFalse(canEnter(9, 8, 13, 3));
		assertTrue(canEnter(9, 7, 15, 1));
		assertFalse(canEnter(9, 7, 17, 1));
		GameCanvas.setTile(11, 7, 59);
		GameCanvas.setTile(11, 6, 59);
		// Walls beyond the heavy block stop the hero pushing it.
		assertFalse(canEnter(9, 7, 15, 1));
		// the ghost does not walk into the hero
		assertFalse(canEnter(6, 8, 16, 2));
		// doors: closed without the skulls, entered going north
		Phone.set(GameCanvas.class, "savedSkulls", new Integer(0));
		level(0);
		assertFalse(canEnter(8, 2, 15, 0));
		assertTrue(canEnter(2, 2, 15, 0));
		assertFalse(canEnter(3, 1, 15, 3));
		// buttons: the hero enters them going north
		level(18);
		assertTrue(canEnter(1, 3, 15, 0));
		assertFalse(canEnter(2, 2, 15, 3));
	}

	@Test
	public void occupies()
	{
		Actor a = new Actor(0);
		a.tileX = 3;
		a.tileY = 3;
		// The fourth argument is the other's direction; the third, true, is the other layer.
		assertTrue(a.occupies(3, 3, false, 0));
		assertFalse(a.occupies(3, 3, true, 0));
		// moving east from 3,3 to 4,3: both tiles for one coming head on, on its layer
		a.state = 3;
		a.direction = 1;
		a.targetX = 4;
		a.targetY = 3;
		// Moving east, from the side of one coming west (3), it holds both tiles.
		assertTrue(a.occupies(3, 3, false, 3));
		assertTrue(a.occupies(4, 3, false, 3));
		assertFalse(a.occupies(4, 3, true, 3));
		// crossing its path, or following it
		assertTrue(a.occupies(4, 3, false, 0));
		assertFalse(a.occupies(4, 3, false, 1));
	}

	@Test
	public void historyStack() throws Exception
	{
		GameCanvas.pushHistory(0);
		GameCanvas.pushHistory(4);
		GameCanvas.pushHistory(0);
		GameCanvas.pushHistory(2);
		assertTrue(GameCanvas.hasHistory(4));
		assertFalse(GameCanvas.hasHistory(5));
		call("removeHistory", args(0));
		// removeHistory takes out the latest entry of that item: 0,4,0,2 becomes 0,4,2.
		assertArrayEquals(new int[] {0, 4, 2}, history());
		assertEquals(2, GameCanvas.popHistory());
		assertEquals(4, GameCanvas.popHistory());
		assertEquals(0, GameCanvas.popHistory());
		// Popping an empty history gives -1.
		assertEquals(-1, GameCanvas.popHistory());
	}

	static Actor fixed(int x, int y) throws Exception
	{
		Actor[] actors = (Actor[]) get("actors");
		// Fixed actors are the entries below fixedStart.
		for (int i = getInt("fixedStart"); --i >= 0;)
		{
			if (actors[i].tileX == x && actors[i].tileY == y)
			{
				return actors[i];
			}
		}
		return null;
	}

	static boolean execute(Actor a) throws Exception
	{
		return ((Boolean) call("executeAction", new Object[] {a, Boolean.FALSE})).booleanValue();
	}

	@Test
	public void actionsAndTheirUndo() throws Exception
	{
		// 0: an actor comes out, and goes again
		Actor spawner = fixed(3, 8);
		assertTrue(execute(spawner));
		Actor item = actorAt(13, 6, 5);
		assertEquals(15, item.state);
		GameCanvas.undoAction(spawner);
		assertEquals(16, item.state);
		// blocked by an actor on the spot: that one is sent off first
		Actor block = actorAt(4, 8, 13);
		spawner.frameIndex = 4;
		spawner.timer = 8;
		// False: the block on the spot is sent off first, and no actor comes out.
		assertFalse(execute(spawner));
		assertEquals(16, block.state);
		// 1: a tile placed, and the old one back
		Actor placer = fixed(1, 9);
		assertTrue(execute(placer));
		assertEquals(2, tile(13, 3));
		GameCanvas.undoAction(placer);
		assertEquals(4, tile(13, 3));
		// codes from 64 on do the same
		placer.actionType = 65;
		execute(placer);
		assertEquals(2, tile(13, 3));
		// 2: a flood fill, and back
		Actor filler = fixed(6, 6);
		execute(filler);
		assertEquals(2, tile(8, 5));
		assertEquals(2, tile(9, 6));
		// The fill does not reach 10,6.
		assertEquals(0, tile(10, 6));
		GameCanvas.undoAction(filler);
		assertEquals(26, tile(9, 6));
		// 3: a button's target changed, and back
		level(18);
		Actor changer = fixed(2, 2);
		Actor button = fixed(1, 2);
		changer.actionType = 3;
		execute(changer);
		assertEquals(3, button.frameIndex);
		GameCanvas.undoAction(changer);
		assertEquals(2, button.frameIndex);
	}

	@Test
	public void floodFill() throws Exception
	{
		// The 26s joined to 8,5 become 25; the 26 at 9,8 is not joined to them.
		call("floodFill", new Object[] {new Integer(25), new Integer(8), new Integer(5), new Integer(26)});
		assertEquals(25, tile(9, 6));
		assertEquals(26, tile(9, 8));
		// filling with the tile already there changes nothing
		call("floodFill", new Object[] {new Integer(25), new Integer(8), new Integer(5), new Integer(25)});
		assertEquals(25, tile(8, 6));
	}

	static String chase(int heroX, int heroY, int item)
	{
		GameCanvas.player.place(heroX, heroY, 0);
		GameCanvas.ghost.place(5, 5, 0);
		GameCanvas.ghost.carriedItem = item;
		GameCanvas.chaseHero();
		return GameCanvas.ghost.targetX + "," + GameCanvas.ghost.targetY;
	}

	@Test
	public void ghostDirection() throws Exception
	{
		level(18);
		// it closes the smaller gap first, stays next to the hero, and runs while it carries
		assertEquals("5,6", chase(1, 6, -1));
		// Hero at 4,8: gaps 1 and 3, so it moves a column.
		assertEquals("4,5", chase(4, 8, -1));
		assertEquals("5,5", chase(5, 6, -1));
		// Carrying an item, it moves away from the hero, east.
		assertEquals("6,5", chase(2, 5, 0));
		// on the hero's tile with nothing to take, it runs
		assertEquals("5,4", chase(5, 5, -1));
	}

	@Test
	public void completeLevelRecords() throws Exception
	{
		int[] times = (int[]) get("levelTimes");
		// No best time and no skulls: the first run is a first clear.
		times[2] = 0;
		Phone.set(GameCanvas.class, "savedSkulls", new Integer(0));
		int[] runs = {40, 30, 50};
		boolean[] records = {false, true, false};
		// 40 stands as the first time but is no record; 30 beats it; 50 leaves 30.
		int[] best = {40, 30, 30};
		for (int i = 0; i < 3; i++)
		{
			Phone.set(GameCanvas.class, "levelTime", new Integer(runs[i]));
			GameCanvas.completeLevel();
			assertEquals(records[i], ((Boolean) get("isNewRecord")).booleanValue());
			assertEquals(best[i], times[2]);
		}
		// the skulls count once, on the first clear
		assertEquals(2, getInt("savedSkulls"));
	}
}
