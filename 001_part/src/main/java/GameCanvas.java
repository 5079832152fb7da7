/*
 * Runs a small tile puzzle game on a 128 by 128 pixel full-screen canvas. One thread loops in
 * run(): it checks a pending timer, reads keys, then steps whatever the integer state says, while
 * paint() draws the frame that belongs to that state. Level files fill a row-major tile array and
 * fixed-size actor pools. tick() advances one game frame in a set order: screen shake, undo flash,
 * camera scroll, a selected actor, a stack of scripted commands, the actors, then the camera and
 * counters. Moves by the hero, pushed blocks and the ghost are all checked in canEnter(). State
 * changes go through setState(), which calls enterState(); those states chain onward through
 * nextState, wipes, text animation and timers, and progress is kept in record 0 through
 * DeviceUtil.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all game data is static. The one canvas is kept in instance so that static loading code
 * can still call waitFrame() through setProgress().
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
/**
 * run() returns as soon as this field stops referring to the running thread, so setting it to null
 * in stopGame() ends the loop.
 */
public Thread thread = null;
public boolean stopRequested;
/**
 * Set by hideNotify() on the system's thread; the game loop reads it, clears it and opens the
 * pause menu itself.
 */
private volatile boolean pauseRequested;

/**
 * Milliseconds between game ticks in state 6. run() sleeps only for the part of this interval that
 * is left over.
 */
private static int frameDelay = 40;

// Game / app state
private static String[] messages;
private static String[] levelNames;
private static PhantomMansion app;
private static Display display;
/**
 * Absolute time in milliseconds at which checkTimer() switches to nextState; 0 means no timer is
 * pending.
 */
private static long deadline = 0;
private static long lastFrameTime;
/**
 * tickTimer, timerSpeed and bannerOffset slide the status banner. From 25/10/0, tick() waits 25
 * ticks, adds 10 per tick until the offset is 60, waits 25 more, then subtracts 10 per tick back
 * to 0 and stops.
 */
private static int tickTimer;
private static int timerSpeed;
private static int bannerOffset;
private static int secondTimer;
/**
 * prevState is what a dismissed message box returns to. nextState is the state entered when a
 * wipe, a text animation or a timer finishes.
 */
private static int state;
private static int prevState;
private static int nextState;
/**
 * Set by setState(). While it is set, run() repaints once before the state step; the menu and
 * message box keep it set while they animate.
 */
private static boolean busy;
/**
 * Set when the player starts a move. tick() calls chaseHero() only while it is set, and
 * chaseHero() clears it, so the ghost takes one step per hero step.
 */
public static boolean playerMoved;
/**
 * When set, moveHero() turns each direction by two, swapping north with south and east with west.
 */
public static boolean flipped;
public static boolean ghostMode;

/**
 * A value of -1 marks a new game, and entering state 5 then loads the intro script. On the hub
 * level it names the door the player just came out of.
 */
private static int prevLevel;
private static int level;

// Current level data
private static byte[] levelData;
/**
 * triggerData holds the fixed actors as 7-byte records. objectData holds the spawned objects as
 * 3-byte records that start at index 1.
 */
private static byte[] triggerData;
private static byte[] objectData;
/**
 * Map size in tiles, taken from the first two bytes of levelData.
 */
private static int mapWidth;
private static int mapHeight;
/**
 * Row-major level map: the tile at (x, y) is at index x + mapWidth * y.
 */
private static byte[] tiles;
private static byte[] savedTiles; // undo snapshot
/**
 * While this is above zero, tick() swaps tiles with savedTiles once per frame. Starting from 6
 * gives an even number of swaps, so the current map is in tiles again when the flashing stops.
 */
private static int undoTimer;

/**
 * Level clock in counter steps; it stops at 999 so it fits the three-digit display.
 */
private static int levelTime;
/**
 * Comes from the player's trigger record, except on the hub level, where it is fixed at 146.
 */
private static int skullsTotal;
private static int skullsCollected;

/**
 * Per-level text from the tutorial file. Command 101 also uses it as the template for the total
 * time.
 */
private static String tutorialText;

// Save / progress
private static int levelCount = 36; // level 0..35
/**
 * Level whose start loads the win script. When the menu's continue is used on it, play returns to
 * the hub level.
 */
private static int lastLevel = 1;
/**
 * Total of skullsTotal over each level finished for the first time. On the hub level it becomes
 * the collected count that doors are checked against.
 */
private static int savedSkulls;
/**
 * Best time for each level; 0 means the level has not been finished yet.
 */
private static int[] levelTimes = new int[levelCount];
/**
 * Set when the first save write fails. writeSave() then returns false without writing, and a new
 * game shows message 21 first.
 */
private static boolean noSave;
private static boolean hasSave;
/**
 * Set on entering state 6, so the main menu offers continue once play has started in this session.
 */
private static boolean completed;

// Scripted command stack
private static final int CMD_MAX = 30;
/**
 * Parallel arrays form a stack of four-int commands, with cmdTop as the index of the top entry and
 * -1 meaning empty. Nothing checks the index against CMD_MAX.
 */
private static int[] cmdValue = new int[CMD_MAX];
private static int[] cmdOp = new int[CMD_MAX];
private static int[] cmdFirst = new int[CMD_MAX];
private static int[] cmdSecond = new int[CMD_MAX];
private static int cmdTop;
/**
 * Ticks left before the next command may run.
 */
private static int cmdWait;

/**
 * Pixel size of a tile. Shifts by 4 elsewhere in the class multiply or divide by this size.
 */
private static final int TILE_SIZE = 16;

/**
 * Pixel position of the top-left corner of the 128 by 128 view inside the map.
 */
private static int viewX;
private static int viewY;
private static int minViewX;
private static int minViewY;
private static int maxViewX;
private static int maxViewY;
/**
 * scrollTargetX is -1 when no scroll is running; otherwise tick() only scrolls.
 */
private static int scrollTargetX;
private static int scrollTargetY;
private static int scrollSpeed;
private static boolean cameraFollow;
/**
 * shakeFrames counts the shake ticks still to run; shakeOffset is the horizontal pixel shift
 * paint() applies meanwhile.
 */
private static int shakeFrames;
private static int shakeOffset;
/**
 * While this is not null, tick() updates only this actor and returns, so the rest of the game
 * waits for it.
 */
public static Actor selected;

/**
 * Toggled by command 105. While it is set, only the player keeps updating.
 */
private static boolean paused = false;
/**
 * Set by command 102. tick() does nothing else while it counts down.
 */
public static int delayFrames;
/**
 * focusActor is drawn on its own tile under the cursor image. cursorIndex is that tile's map
 * index, which the tile loops in paint() skip; -1 means no focus.
 */
private static Actor focusActor;
private static int cursorScreenX;
private static int cursorScreenY;
private static int cursorIndex;
private static GameCanvas instance;

/**
 * Direction numbers index dirDeltas and go clockwise from north.
 */
private static final int DIR_NORTH = 0;
private static final int DIR_EAST = 1;
private static final int DIR_SOUTH = 2;
private static final int DIR_WEST = 3;

// States
private static final int S_GAME = 6;
private static final int S_WIPING = 77;
private static final int S_MENU_OPEN = 2;
private static final int S_RESTART = 7;

/**
 * script is a table of tile offsets used by command 109. introScript and winScript are command
 * lists for loadCommands().
 */
private static byte[] script;
private static byte[] introScript;
private static byte[] winScript;
/**
 * Set by completeLevel() when the new time beats an earlier best; state 9 then adds the record
 * lines.
 */
private static boolean isNewRecord = true;
private static final int MSG_NEW_RECORD = 26;
private static final int MSG_RECORD = 29;

/**
 * Up to maxTexts lines are animated in state 88. Each character has its own vertical offset in
 * textOffsets, and paint() hands these offsets to the font.
 */
private static int maxTexts = 6;
private static char[][] textLines = new char[maxTexts][];
private static int[][] textOffsets = new int[maxTexts][];
private static int textCount = 0;
/**
 * Frames to wait in each of the six blink phases. blinkPhase starts at -1 so that the first toggle
 * moves to phase 0.
 */
private static final byte[] blinkDelays = {1, 1, 1, 2, 3, 10};
private static int[] blinkPhase = {-1, -1};
private static int[] blinkTimers = {0, 0};
private static boolean[] blinkOn = {false, false};
/**
 * slideX runs from 128 down to 0 while the title slides in. slideTimer then counts 10 frames
 * before the menu opens; it is -1 while sliding.
 */
private static int slideX;
private static int slideTimer;
public int extra = 0;
/**
 * Collected item kinds in the order they were picked up, historyCount of them in use.
 */
private static int[] history = new int[5];
private static int historyCount = 0;

private static BitmapFont font;

private static final byte[] skipIndices = {
		3, 11
	};

// UI images / strings / data
private static Image titleImage;
/**
 * slideImage moves at 1.5 times the speed of titleImage, and arrowImage holds the two blinking
 * arrow frames stacked 29 pixels apart.
 */
private static Image slideImage;
private static Image bannerImage;
private static Image arrowImage;
private static Image tileSheet;
/**
 * The 64 map tiles, each cut as 16 by 16 pixels from a vertical strip.
 */
private static Image[] tileImages;
private static Image cursorImage;
public static Image actorImage;
private static Image historyIcons;
/**
 * counterImage and historyImage are banner panels that are drawn into whenever the counts or items
 * change, so paint() only blits them.
 */
private static Image counterImage;
private static Image historyImage;
private static Image bannerLeft;
private static Image bannerRight;
private static Image menuCursor;
/**
 * Alternative tile map that command 115 puts in place of the current one.
 */
private static byte[] winData;

// Resource file reader
private static ResourceReader resourceFile;

// Loading screen
private static Image loadBar;
private static Image splash;
/**
 * Goes from 0 to 64. paint() clips the bar to progress * 112 >> 6 pixels, so 32 shows 56 pixels
 * and 64 shows all 112.
 */
private static int loadProgress = 0;

/**
 * Set at the end of paint(); waitFrame() spins until it is true.
 */
private volatile boolean paintDone;

// Fixed pseudo-random table used for text animation and screen shake
private static final int[] randomTable = {
		6, 1, 2, 7, 5,
		4, 8, 5, 9, 7,
		8, 3, 4, 1, 2,
		1, 9, 4, 9, 3
	};
/**
 * Starts at -1 so the first call to nextRandom() returns entry 0.
 */
private static int randomIndex = -1;

// Actor pools
private static Actor[] actors = new Actor[50];
private static int actorCount = 0;
private static int fixedStart;

/**
 * Each spawned actor is also listed by kind: below 9 in objects, 9 in objects and pickups, 10 to
 * 14 in movers, and the rest in specials.
 */
public static Actor[] pickups = new Actor[9];
public static int pickupCount;

public static Actor[] movers = new Actor[50];
public static int moverCount;

public static Actor[] objects = new Actor[25];
public static int objectCount;

public static Actor[] specials = new Actor[10];
public static int specialCount;

// Hero and ghost
public static Actor player;
public static Actor ghost;
/**
 * The ghost lives outside the pool; this flag says whether it takes part in the level.
 */
public static boolean hasGhost;

/**
 * Widths of the border bars drawn during a wipe, changed by 4 pixels per frame in wipeDirection.
 */
private static int wipeWidth;
private static int wipeHeight;
private static int wipeDirection;

// Tile step per direction: north, east, south, west
private static final byte[][] dirDeltas;

/**
 * Pool actors are created once and numbered by slot. The player is -1 and the ghost is -2, which
 * is how destroyActor() recognises the ghost.
 */
static
{
	// Allocate all actor objects
	for(int i = actors.length; --i >= 0; ) {
		actors[i] = new Actor(i);
		}
	player = new Actor(-1);
	ghost = new Actor(-2);
	dirDeltas = new byte[][] {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
	}

/**
 * Loads saved progress or, if none can be read, writes fresh empty progress. If that write fails,
 * noSave blocks every later write.
 */
public GameCanvas(PhantomMansion mansion, Display screen)
{
	app = mansion;
	display = screen;
	instance = this;

	hasSave = loadSave();
	if(hasSave) {
		noSave = false;
		}
	else {
		resetSave();
		noSave = !writeSave();
		}

	clearText();
	shakeOffset = 0;
	shakeFrames = 0;
	state = 0;
	busy = false;
	completed = false;
	}

public void quit()
{
	app.destroyApp(true);
	app.notifyDestroyed();
	}

/**
 * Keeps the cursor position in pixels (tile * 16) and as a map index, so paint() can leave that
 * tile out of the normal grid.
 */
public static void setFocus(Actor target)
{
	focusActor = target;
	int targetX = target.tileX;
	int targetY = target.tileY;
	cursorScreenX = targetX << 4;
	cursorScreenY = targetY << 4;
	cursorIndex = targetX + targetY * mapWidth;
	}

/**
 * Clears the focus only when this actor still holds it.
 */
public static void clearFocus(Actor target)
{
	if(focusActor == target) {
		focusActor = null;
		cursorIndex = -1;
		}
	}

/**
 * Runs the command on top of the stack. Returning true tells tick() to end the frame; returning
 * false lets the actors update in the same tick. Most commands pop themselves; commands 100, 109,
 * 110 and 120 may stay on the stack to run again.
 */
private static boolean runCommand()
{
	int value = cmdValue[cmdTop];
	int op = cmdOp[cmdTop];
	int first = cmdFirst[cmdTop];
	int second = cmdSecond[cmdTop];

	switch(op) {
		case 1: // setTile
			setTile(first, second, value);
			break;

		// The second field counts the remaining steps. With 3 the hero moves three times, once
		// every 4 ticks, and the entry is popped after the last step.
		case 100: // repeated hero move
			moveHero(first);
			second--;
			if(second == 0) {
				cmdTop--;
				}
			else {
				cmdSecond[cmdTop] = cmdSecond[cmdTop] - 1;
				}

			cmdWait = 4;
			return false;

		case 101: // show total time
			{
			// Adds the best times of levels 1 to 35; the loop stops before index 0. For example, a
			// total of 3725 shows as 1 hour, 2 minutes and 5 seconds.
			int total = 0;
			int i = levelCount;
			while(--i > 0) {
				total += levelTimes[i];
				}

			int hours = total / 3600;
			int rest = total - hours * 3600;
			int minutes = rest / 60;
			int seconds = rest - minutes * 60;
			String[] names = {"%hours%", "%minutes%", "%seconds%"};
			int[] values = {hours, minutes, seconds};
			String text = formatText(tutorialText, names, values);
			// Height for six lines plus padding, capped at the 128-pixel screen.
			int height = (font.lineHeight + 2) * 6 + 2;
			if(height > 128) {
				height = 128;
				}

			MessageBox.open(text, height, true, true);
			setState(66);
			break;
			}

		case 108: // shake frames
			shakeFrames = first;
			break;

		case 116: // fade player
			player.startFade();
			cmdWait = 25;
			break;

		case 115: // show final map
			tiles = winData;
			break;

		case 109: // open tiles listed in the script table, two per step
			// Sets up to two tiles per call to tile 26, at offsets read from script plus 48, and
			// advances the stored position. While any tile changes the entry stays; once the table
			// is used up it is popped.
			boolean fired = false;
			int dirCount = 2;

			while(--dirCount >= 0 && first < script.length) {
				tiles[script[first] + 48] = 26;

				cmdFirst[cmdTop] = cmdFirst[cmdTop] + 1;
				first++;
				fired = true;
				}

			if(fired) {
				return true;
				}
			break;

		case 110: // execute action
			// A false result means a blocking actor was told to leave, so the entry stays and is
			// retried on the next tick.
			if(!executeAction(findActorById(first), false)) {
				return true;
				}
			break;

		case 120: // execute action with undo snapshot
			// Same as 110, but with force set, which takes an undo snapshot and selects the
			// changed actor.
			if(!executeAction(findActorById(first), true)) {
				return true;
				}
			break;

		case 102: // wait first ticks
			delayFrames = first;
			break;

		case 104: // scroll camera to tile
			setScrollTarget(first, second, 8, 0);
			break;

		case 103: // scroll camera back to player
			setScrollTarget(player.tileX, player.tileY, 8, -8);
			break;

		case 112: // toggle camera follow
			cameraFollow = !cameraFollow;
			break;

		case 114: // place player
			player.place(first, second, DIR_SOUTH);
			break;

		case 105: // toggle pause
			paused = !paused;
			break;

		case 113: // set player direction
			player.setDirection(first);
			break;

		case 111: // exit all dynamic actors
			// Sends each spawned actor, from the highest slot down to fixedStart, and the ghost
			// into their alternate exit, then pops this entry with a 10-tick wait.
			int actorsForReplay = actorCount;

			while(true) {
				actorsForReplay--;
				if(actorsForReplay < fixedStart) {
					break;
					}

				actors[actorsForReplay].startExitAlt();
				}

			if(hasGhost) {
				ghost.startExitAlt();
				}

			cmdWait = 10;
			cmdTop--;
			return true;
		}

	cmdTop--;
	return true;
	}

/**
 * The pushes read bottom-up when run: scroll to the actor if it is off screen, wait, scroll to the
 * target, wait, run the action with undo, wait, and scroll back to the player.
 */
public static void planMove(Actor actor)
{
	// Replays an actor's action. If it happens off screen the camera scrolls there
	// first and back afterwards. Commands run last pushed first.
	if(actor.state == 14) {
		pushCommand(0, 110, actor.index, 0);
		return;
		}

	int actorX = actor.tileX;
	int actorY = actor.tileY;
	int targetX;
	int targetY;

	// Actions 3 and 67 target the fixed kind-10 actor whose carriedItem equals frameIndex; other
	// actions target the tile at (frameIndex, timer).
	if(actor.actionType == 3 || actor.actionType == 67) {
		Actor btn = findActorOfType(10, actor.frameIndex);
		targetX = btn.tileX;
		targetY = btn.tileY;
		}
	else {
		targetX = actor.frameIndex;
		targetY = actor.timer;
		}

	boolean onScreen = isOnScreen(actorX, actorY);

	if(onScreen && isOnScreen(targetX, targetY)) {
		// everything visible: run directly
		pushCommand(0, 110, actor.index, 0);
		}
	else {
		pushCommand(8, 103, 0, 0);	// scroll back to player
		pushCommand(0, 102, 10, 0); // wait 10
		pushCommand(0, 120, actor.index, 0); // execute action
		pushCommand(0, 102, 10, 0); // wait 10
		pushCommand(8, 104, targetX, targetY); // scroll to target
		}

	if(!onScreen) {
		pushCommand(0, 102, 10, 0);
		pushCommand(8, 104, actorX, actorY);
		}
	}

/**
 * Applies an actor's stored action at tile (frameIndex, timer) and keeps in target what
 * undoAction() needs to reverse it. It returns false only when a spawned actor is in the way and
 * has been told to exit, so the caller can retry.
 */
private static boolean executeAction(Actor actor, boolean force)
{
	int carried = actor.carriedItem;
	int action = actor.actionType;
	int tx = actor.frameIndex;
	int ty = actor.timer;

	// Values 64 and up map to the same actions; 67, for example, becomes 3.
	if(action > 63) {
		action -= 64;
		}

	switch(action) {
		case 0: // spawn / toggle actor
			Actor blocker = findBlockingActor(tx, ty);

			// An actor in state 16 does not count as blocking, because findBlockingActor() returns
			// null for it.
			if(blocker != null) {
				blocker.startExitAlt();
				if(force) {
					selected = blocker;
					}
				return false;
				}

			Actor spawned = spawnActor(carried, 0, tx, ty);

			if(spawned == null) {
				actor.target = -1;
				break;
				}

			spawned.startExit();
			// Links the two actors both ways so undo can find and remove the spawned one; -1
			// records that spawning failed.
			actor.target = spawned.index;
			spawned.target = actor.index;
			if(force) {
				selected = spawned;
				}
			break;

		case 1: // place tile
			// Only tiles numbered 35 and above need the square to be free of spawned actors.
			if(carried >= 35) {
				blocker = findBlockingActor(tx, ty);
				if(blocker != null) {
					blocker.startExitAlt();
					if(force) {
						selected = blocker;
						}
					return false;
					}
				}

			if(force) {
				saveUndo();
				}

			actor.target = tileAt(tx, ty);
			// When every skull has been collected, a tile 55 placed here becomes 54, the same
			// change updateSkullCounter() makes to an existing 55.
			if(carried == 55 && skullsTotal == skullsCollected) {
				carried = 54;
				}

			setTile(tx, ty, carried);
			break;

		case 2: // flood fill area with a tile
			int tile = tileAt(tx, ty);
			actor.target = tile;
			if(force) {
				saveUndo();
				}

			floodFill(carried, tx, ty, tile);
			break;

		case 3: // change exit timer
			Actor exit = findActorOfType(10, tx);
			actor.target = exit.frameIndex;
			// Swaps values: the exit takes this actor's timer and the old value is kept in target.
			exit.frameIndex = actor.timer;
		}

	return true;
	}

public static void saveUndo()
{
	int length = tiles.length;
	// Drops the old snapshot and collects garbage before allocating, so two copies are never held
	// at once.
	savedTiles = null;
	System.gc();
	savedTiles = new byte[length];
	System.arraycopy(tiles, 0, savedTiles, 0, length);
	undoTimer = 6;
	}

/**
 * Reverses an action from the record that executeAction() left in target. actionType is used as
 * stored here, without the 64 reduction.
 */
public static void undoAction(Actor actor)
{
	int action = actor.actionType;
	int carried = actor.carriedItem;
	int tx = actor.frameIndex;
	int ty = actor.timer;

	switch(action) {
		case 0: // spawn / toggle actor
			if(actor.target != -1) {
				findActorById(actor.target).startExitAlt();
				}
			break;

		case 1: // place tile
			int oldTile = actor.target;
			setTile(tx, ty, oldTile);

			if(oldTile == 54 || oldTile == 55) {
				updateSkullCounter();
				}
			break;

		case 2: // flood fill back
			// Floods back from whatever tile is at the spot now to the old tile that was saved in
			// target.
			int tile = tileAt(tx, ty);
			floodFill(actor.target, tx, ty, tile);
			break;

		case 3: // change exit timer
			Actor exit = findActorOfType(10, tx);
			exit.frameIndex = actor.target;
		}
	}

/**
 * Entries pushed later run earlier. No check against CMD_MAX is made.
 */
public static void pushCommand(int value, int op, int first, int second)
{
	cmdTop++;
	cmdValue[cmdTop] = value;
	cmdOp[cmdTop] = op;
	cmdFirst[cmdTop] = first;
	cmdSecond[cmdTop] = second;
	}

/**
 * Replaces the whole stack. The array is read from its end, so the last four bytes become the
 * bottom entry and the first four end on top and run first. The bytes are signed.
 */
public static void loadCommands(byte[] bytes)
{
	cmdTop = -1;
	cmdWait = 0;
	int length = bytes.length;

	while(length > 0) {
		cmdTop++;
		cmdSecond[cmdTop] = bytes[--length];
		cmdFirst[cmdTop] = bytes[--length];
		cmdOp[cmdTop] = bytes[--length];
		cmdValue[cmdTop] = bytes[--length];
		}
	}

private static void loadLevel(int levelIndex)
{
	tutorialText = null;
	levelData = null;
	objectData = null;
	triggerData = null;
	// Releases the previous level's arrays before reading the next ones, to keep peak memory low.
	System.gc();
	ResourceReader reader;
	int offset;

	try {
		String[] tutorials = ResourceReader.loadStrings("/tutorial.dat");
		tutorialText = tutorials[levelIndex];
	}
	catch(Exception ex) {
	}

	System.gc();

	// Each file holds 18 levels as three entries each: map, objects and fixed actors. Level 20,
	// for example, skips 6 entries of lvs2.dat.
	if(levelIndex < 18) {
		reader = ResourceReader.open("/lvs1.dat");
		offset = levelIndex * 3;
		}
	else {
		reader = ResourceReader.open("/lvs2.dat");
		offset = (levelIndex - 18) * 3;
		}

	try {
		reader.skipEntries(offset);
		levelData = reader.readBytes();
		objectData = reader.readBytes();
		triggerData = reader.readBytes();
		reader.close();
		}
	catch(Exception ex) {
		}

	mapWidth = levelData[0];
	mapHeight = levelData[1];
	// The first two bytes are the width and height; the rest are the tiles. resetLevel() copies
	// them in.
	tiles = new byte[levelData.length - 2];
	resetLevel();
	}

/**
 * Rebuilds the level from the loaded arrays, so it is used both after loading and when a level is
 * restarted.
 */
private static void resetLevel()
{
	Actor actor;
	savedTiles = null;
	undoTimer = 0;
	System.gc();

	// Removing actors reorders the pool, so slots are numbered afresh: the scripts name fixed
	// actors by their slot.
	for(int i = actors.length; --i >= 0; ) {
		actors[i].index = i;
		}

	actorCount = 0;
	specialCount = 0;
	pickupCount = 0;
	objectCount = 0;
	moverCount = 0;
	fixedStart = 0;
	historyCount = 0;
	hasGhost = false;
	System.arraycopy(levelData, 2, tiles, 0, tiles.length);

	for(int index = 0; index < triggerData.length; ) {
		// Parse one fixed actor entry
		int type = 0;
		// A record is 7 bytes: type, x, y, carried item, action, frame and timer. A type of 15 or
		// more packs a kind and a variant: type 22 gives variant (22 - 15) % 4 = 3 and kind 15 +
		// (7 >> 2) = 16.
		int typeByte = triggerData[index++];
		byte x = triggerData[index++];
		byte y = triggerData[index++];

		if(typeByte >= 15) {
			type = (typeByte - 15) % 4;
			typeByte = 15 + ((typeByte - 15) >> 2);
			}

		// Kind 15 is the hero; the player object is reused instead of taking a pool slot.
		if(typeByte == 15) {
			actor = player;
			}
		else {
			actor = actors[actorCount++];
			}

		actor.spawn(x, y, type, typeByte);
		actor.carriedItem = triggerData[index++] & 255;
		actor.actionType = triggerData[index++] & 255;
		actor.frameIndex = triggerData[index++] & 255;
		actor.timer = triggerData[index++] & 255;

		if(typeByte == 15) {
			skullsTotal = actor.carriedItem;
			actor.resetState();
			}
		else {
			// Every fixed actor takes the next slot, so fixedStart ends as their count. Fixed
			// actors are not put in the kind lists, so tick() never updates them.
			fixedStart++;
			}
		}

	// On the hub level the collected count is the saved total
	if(level == 0) {
		skullsCollected = savedSkulls;
		skullsTotal = 146;
		}
	else {
		skullsCollected = 0;
		}

	// Objects use the same packed kind as triggers; kind 16 places the ghost, and everything else
	// is spawned into the pool.
	for(int i = 1; i < objectData.length; ) {
		// Spawn level objects
		byte x = objectData[i++];
		byte y = objectData[i++];
		int kind = objectData[i++];
		int type = 0;

		if(kind > 15) {
			type = (kind - 15) % 4;
			kind = 15 + ((kind - 15) >> 2);
			}

		if(kind == 16) {
			ghost.spawn(x, y, type, kind);
			hasGhost = true;
			}
		else {
			spawnActor(kind, type, x, y);
			}
		}

	tickTimer = 25;
	bannerOffset = 0;
	timerSpeed = 10;
	secondTimer = 10;
	levelTime = 0;
	focusActor = null;
	cursorIndex = -1;
	ghostMode = false;
	flipped = false;
	playerMoved = false;
	// cleared before updateSkullCounter, which may queue the opening of the skull gate
	cmdTop = -1;
	updateTimeCounter();
	updateSkullCounter();
	drawHistory();

	// Returning to the hub from a level puts the player one tile below that level's door: the
	// kind-11 actor whose carriedItem is the level number.
	if(level == 0 && prevLevel > 0) {
		Actor door = findActorOfType(11, prevLevel);
		player.place(door.tileX, door.tileY + 1, DIR_SOUTH);
		}

	cameraFollow = true;
	scrollTargetX = -1;
	minViewX = 0;
	minViewY = 0;
	// A map 20 tiles wide gives a maxViewX of 320 - 128 = 192. Subtracting 56 from the player's
	// pixel position centres the 16-pixel hero at 64.
	maxViewX = (mapWidth << 4) - 128;
	maxViewY = (mapHeight << 4) - 128;
	clampView(player.pixelX - 56, player.pixelY - 56);
	selected = null;
	}

/**
 * The wipe ends in state 3, which shows the level title and then loads the level.
 */
public static void selectLevel(int newLevel)
{
	prevLevel = level;
	level = newLevel;
	startWipeOut();
	nextState = 3;
	}

public static void completeLevel()
{
	// First completion adds the level's skulls to the saved total. A record is counted only when
	// an earlier best exists: with a best of 120 and a time of 95 it is a record, and with no best
	// the time is stored without one.
	isNewRecord = false;
	int best = levelTimes[level];
	if(best == 0) {
		savedSkulls += skullsTotal;
		}

	if(best == 0 || levelTime < best) {
		isNewRecord = best > 0 && levelTime < best;
		levelTimes[level] = levelTime;
		}

	writeSave();
	DeviceUtil.playSound(6, 1);
	startWipeOut();
	nextState = 9;
	}

private static void clearText()
{
	textCount = 0;
	BitmapFont.alternateRows = false;
	}

/**
 * Each character starts 8 to 72 pixels above its place (a random value times 8) and drops in
 * during state 88. No check against maxTexts is made.
 */
private static void addText(String s)
{
	int len = s.length();
	int[] offsets = new int[len];
	int i = len;

	while(--i >= 0) {
		offsets[i] = -(nextRandom() * 8);
		}

	textLines[textCount] = s.toCharArray();
	textOffsets[textCount] = offsets;
	textCount++;
	BitmapFont.alternateRows = true;
	}

public void run()
{
	while(true) {
		// Order within one pass: stop check, timer, keys, pending pause, the repaint owed after a
		// state change, and then the step of the current state.
		if(stopRequested || thread != Thread.currentThread()) {
			return;
			}

		if(deadline > 0) {
			checkTimer();
			}

		handleInput();

		if(pauseRequested) {
			pauseRequested = false;
			pauseGame();
			}

		if(busy) {
			waitFrame();
			}

		switch(state) {
			case 0: // show loading screen
				loadImages();
				waitFrame();
				loadGameImages();
				DeviceUtil.playSound(13, 1);
				slideX = 128;
				slideTimer = -1;
				state = 11;
				break;

			case S_MENU_OPEN:
				// Animate in-game menu
				busy = ChoiceMenu.stepAnimation();
				break;

			case 4:
				// Set directly rather than through setState(), so no enterState() runs. State 99
				// has no step, so the loop only waits for the 2-second timer to switch to state 5
				// while the level loads and progress is saved.
				state = 99;
				startTimer(2000, 5);
				loadLevel(level);
				writeSave();
				break;

			case S_GAME:
				// Game frame at frameDelay interval
				long wait = frameDelay - (System.currentTimeMillis() - lastFrameTime);
				if(wait > 10) {
					sleep(wait);
					}

				lastFrameTime = System.currentTimeMillis();
				tick();
				repaint();
				serviceRepaints();
				break;

			case 11: // show title animation
				sleep(40);

				// Blinking arrow animations
				int blink = 2;
				// Each blinker toggles when its timer reaches 0 and then waits blinkDelays[phase]
				// frames, going through the delays 1, 1, 1, 2, 3 and 10 in turn.
				while(--blink >= 0) {
					if(blinkTimers[blink] == 0) {
						blinkOn[blink] = !blinkOn[blink];
						int phase = blinkPhase[blink];
						phase++;
						if(phase >= 6) {
							phase = 0;
							}

						blinkPhase[blink] = phase;
						blinkTimers[blink] = blinkDelays[phase];
						}
					else {
						blinkTimers[blink]--;
						}
					}

				if(slideTimer >= 0) {
					slideTimer--;
					if(slideTimer < 0) {
						// Free title images and open the menu
						titleImage = null;
						slideImage = null;
						arrowImage = null;
						loadBar = null;
						splash = null;
						loadMenuAssets();
						showMenu();
						break;
						}
					}
				else {
					slideX--;
					if(slideX <= 0) {
						slideX = 0;
						slideTimer = 10;
						break;
						}
					}

				waitFrame();
				break;

			case 66: // message box scrolling
				busy = MessageBox.advanceScroll();
				break;

			case S_WIPING: // screen wipe
				boolean wipeDone = stepWipe();
				waitFrame();
				if(wipeDone) {
					setState(nextState);
					}
				break;

			case 88: // animate text lines
				sleep(50);
				boolean allDone = true;
				int line = textCount;

				while(--line >= 0) {
					int[] offsets = textOffsets[line];
					int i = offsets.length;

					// Each offset rises by 8 per frame until it reaches 0. An offset that started
					// at -48 settles after 6 frames, and the lines are done when every offset is
					// 0.
					while(--i >= 0) {
						if(offsets[i] != 0) {
							allDone = false;
							offsets[i] += 8;
							}
						}
					}

				waitFrame();

				if(allDone) {
					// All lines animated
					clearText();
					setState(nextState);
					}
			}
		}
	}

public void sleep(long milliseconds)
{
	try {
		Thread.sleep(milliseconds);
	}
	catch(Exception ex) {
	}
	}

/**
 * In state 6 keys drive the hero and the loop returns on its own; every other state reads only
 * queued keys for the menu or message box.
 */
private void handleInput()
{
	if(state == S_GAME) {
		// In-game key input
		if(cmdTop >= 0) {
			DeviceUtil.flushKeyQueue();
			return;
			}

		// Movement follows held keys, not queued presses, and only while the player is in a state
		// below 3.
		if(player.state < 3) {
			if(DeviceUtil.isKeyDown(10)) {
				moveHero(DIR_NORTH);
				}
			else if(DeviceUtil.isKeyDown(11)) {
				moveHero(DIR_SOUTH);
				}
			else if(DeviceUtil.isKeyDown(12)) {
				moveHero(DIR_WEST);
				}
			else if(DeviceUtil.isKeyDown(13)) {
				moveHero(DIR_EAST);
				}
			}

		while(true) {
			int key = DeviceUtil.pollKey();
			// pollKey() returns -66 once the queue is empty.
			if(key == -66) {
				return;
				}

			switch(key) {
				case 16: // in-game pause menu
					showPauseMenu();
					break;

				case 3: // show status banner
					tickTimer = 0;
					bannerOffset = 0;
					timerSpeed = 10;
				}
			}
		}

	// All other states process queued keys
	if(!DeviceUtil.hasKeyEvent()) {
		return;
		}

	while(true) {
		int key = DeviceUtil.pollKey();
		if(key == -66) {
			break;
			}

		switch(state) {
			case S_MENU_OPEN: // menu
				boolean save = false;

				switch(ChoiceMenu.handleKey(key)) {
					case 10: // back to the hub level
						selectLevel(0);
						break;

					case 17: // continue
						if(completed) {
							// Continue after play in this session: on the last level it goes to
							// the hub title; otherwise state 5 wipes back into the current level
							// without reloading it.
							if(level == lastLevel) {
								level = 0;
								setState(3);
								}
							else {
								setState(5);
								}
							}
						else {
							level = 0;
							setState(3);
							}
						break;

					case 13: // new game
						if(noSave) {
							MessageBox.open(messages[21], 128, false, true);
							resetSave();
							prevLevel = -1;
							level = 0;
							// Set directly before opening the box so that prevState becomes 3;
							// dismissing the message then goes to the level title.
							state = 3;
							setState(66);
							}
						else if(!hasSave && !completed) {
							prevLevel = -1;
							level = 0;
							setState(3);
							}
						else {
							// Existing progress needs confirmation: choice 19 starts over and 20
							// returns to the menu.
							MessageBox.openWithChoices(messages[18], 128, false, true, new int[] {
								19, 20
							});
							setState(66);
							}
						break;

					case 11: // ask to exit
						MessageBox.openWithChoices(messages[12], 128, false, true, new int[] {
							0, 1
						});
						setState(66);
						break;

					case 7: // disable vibration
						DeviceUtil.setVibrationEnabled(false);
						ChoiceMenu.setOption(8);
						save = true;
						break;

					case 8: // enable vibration
						DeviceUtil.setVibrationEnabled(true);
						ChoiceMenu.setOption(7);
						save = true;
						break;

					case 14: // back to main menu
						showMenu();
						break;

					case 5: // disable sound
						DeviceUtil.setSoundEnabled(0);
						ChoiceMenu.setOption(6);
						save = true;
						break;

					case 6: // enable sound
						DeviceUtil.setSoundEnabled(1);
						ChoiceMenu.setOption(5);
						save = true;
						break;

					case 3: // resume game
						setState(S_GAME);
						break;

					case 9: // restart level
						setState(S_RESTART);
					}

				waitFrame();

				// Settings are written after the frame is repainted so the menu shows the new
				// option first.
				if(save) {
					writeSave();
					}
				break;

			case 66: // message box
				switch(MessageBox.getChoice(key)) {
					case -2: // dismiss message
						setState(prevState);
						break;

					case 1: // back to menu
					case 20:
						showMenu();
						break;

					case 19: // start over
						resetSave();
						prevLevel = -1;
						level = 0;
						setState(3);
						break;

					case 0: // exit
						quit();
					}
			}
		}
	}

public static void moveHero(int direction)
{
	Actor hero;

	// With flipped set, north (0) becomes south (2), and west (3) becomes 5 - 4 = 1, east.
	if(flipped) {
		direction += 2;
		if(direction > 3) {
			direction -= 4;
			}
		}

	// Any move hides the banner and restarts its countdown.
	tickTimer = 25;
	timerSpeed = 10;
	bannerOffset = 0;

	hero = player;
	hero.setDirection(direction);
	int nextX = hero.tileX + dirDeltas[direction][0];
	int nextY = hero.tileY + dirDeltas[direction][1];
	int aboveTile = tileAt(nextX, nextY - 1);

	// Tiles 60 to 63 above the target square are doors that need item 0 to 3 from the history; the
	// item is used up and the tile becomes 59.
	if(aboveTile >= 60 && aboveTile <= 63) {
		// Locked door: open it if the matching item was collected
		int tile = aboveTile - 60;

		if(hasHistory(tile)) {
			removeHistory(tile);
			setTile(nextX, nextY - 1, 59);
			hero.startWarp(5);
			}
		}
	else if(!tryMove(hero, direction)) {
		int missing = 0;
		String message = null;
		int height = 0;

		if(direction == DIR_NORTH) {
			int tile = tileAt(nextX, nextY);

			if(tile == 50) {
				// Tutorial message
				message = tutorialText;
				height = 128;
				}
			else if(tile == 55) {
				// How many skulls are still missing, taken from the skull gate or door.
				// Zero means nothing needs to be shown.
				missing = skullsTotal - skullsCollected;
				}
			else {
				Actor found = actorAt(nextX, nextY);

				if(found != null && found.kind == 11) {
					missing = found.frameIndex - skullsCollected;
					}
				}
			}

		if(missing != 0) {
			// not enough skulls
			String[] names = {
					"%skulls%"
				};
			int[] values = {
					missing
				};

			if(missing == 1) {
				message = formatText(messages[22], names, values);
				}
			else {
				message = formatText(messages[23], names, values);
				}

			String[] lines = font.wrapText(message, 126);
			// Height for the wrapped lines plus 6 pixels of padding: 2 lines with a line height of
			// 9 give 26.
			height = ((font.lineHeight + 1) * lines.length + 4) + 2;
			}

		if(message != null) {
			MessageBox.open(message, height, true, true);
			setState(66);
			}
		else {
			// A blocked move with nothing to explain plays the pause animation instead of a
			// message.
			hero.startPause();
			}
		}
	}

public static boolean tryMove(Actor actor, int direction)
{
	if(canEnter(actor.tileX, actor.tileY, actor.kind, direction, actor.reversed)) {
		moveActor(actor, direction);
		return true;
		}
	else {
		return false;
		}
	}

/**
 * canEnter() must have allowed the move already. A mover on the target square is pushed first in
 * the same direction, recursively, and only the first one found is pushed.
 */
public static void moveActor(Actor actor, int direction)
{
	int actorX = actor.tileX;
	int actorY = actor.tileY;
	int nextX = actorX + dirDeltas[direction][0];
	int nextY = actorY + dirDeltas[direction][1];
	int destTile = tileAt(nextX, nextY);
	int aboveTile = tileAt(nextX, nextY - 1);
	// blocksMove() gives the reversed flag for the destination square; it decides which occupants
	// count and how the actor arrives.
	boolean destReversed = blocksMove(destTile, actor.tileType, aboveTile, actor.reversed);
	boolean pushed = false;

	int index = moverCount;
	while(--index >= 0) {
		Actor mover = movers[index];
		if(mover.occupies(nextX, nextY, destReversed, direction)) {
			moveActor(mover, direction);
			pushed = true;
			break;
			}
		}

	actor.startMove(direction, destTile, destReversed, pushed);

	if(actor == player) {
		playerMoved = true;
		}
	}

/**
 * Moves the ghost one square after the hero moves, and only while the ghost's state is 0. Next to
 * the hero it stays put.
 */
public static void chaseHero()
{
	if(ghost.state != 0) {
		return;
		}

	playerMoved = false;
	int ghostX = ghost.tileX;
	int ghostY = ghost.tileY;
	int dx = player.tileX - ghostX;
	int dy = player.tileY - ghostY;
	int absX = dx;
	int absY = dy;

	if(absX < 0) {
		absX = -absX;
		}

	if(absY < 0) {
		absY = -absY;
		}

	int dist = absX + absY;
	boolean flee = false;
	boolean chase = false;
	int[] order = null;
	boolean[] available = null;

	// A ghost that carries an item flees. On the hero's square it chases only if the hero holds
	// items; in that case every chase direction is false, so it stays.
	if(ghost.carriedItem >= 0) {
		flee = true;
		}
	else if(dist == 0) {
		if(historyCount > 0) {
			chase = true;
			}
		else {
			flee = true;
			}
		}
	else {
		if(dist == 1) {
			return;
			}

		chase = true;
		}

	if(flee) {
		// directions leading away from the hero
		available = new boolean[] {
			dy >= 0,
			dx <= 0,
			dy <= 0,
			dx >= 0
		};

		// order is tried from its last element to its first. Fleeing with a larger x gap tries
		// east, west, north and then south, taking the first one that is both allowed and
		// enterable.
		if(absX > absY) {
			order = new int[] {
				2, 0, 3, 1
			};
			}
		else {
			order = new int[] {
				3, 1, 2, 0
			};
			}
		}

	if(chase) {
		// directions leading towards the hero
		available = new boolean[] {
			dy < 0,
			dx > 0,
			dy > 0,
			dx < 0
		};

		// Chasing with a larger y gap tries west and east first. With dx = 2 and dy = -5, for
		// example, east is the first direction allowed.
		if(absX < absY) {
			order = new int[] {
				0, 2, 1, 3
			};
			}
		else {
			order = new int[] {
				1, 3, 0, 2
			};
			}
		}

	for(int k = 4; --k >= 0; ) {
		int direction = order[k];
		if(available[direction] && canEnter(ghostX, ghostY, 16, direction, ghost.reversed)) {
			moveActor(ghost, direction);
			return;
			}
		}
	}

/**
 * Decides whether a piece of the given kind may move one square from (x, y). It checks the tile
 * being left, then the target tile, then whatever occupies the target; a push recurses from the
 * target square. Kind 15 is the hero, 16 the ghost, and 13 and 14 are pushable pieces.
 */
public static boolean canEnter(int x, int y, int kind, int direction, boolean reversed)
{
	int tile = tileAt(x, y);

	int nextX = x + dirDeltas[direction][0];
	int nextY = y + dirDeltas[direction][1];

	// Edges are checked here because tileAt() does not check x, and it returns fixed tiles for
	// rows outside the map.
	if(nextX < 0 || nextX >= mapWidth || nextY < 0 || nextY >= mapHeight) {
		return false;
		}

	int destTile = tileAt(nextX, nextY);
	int destAbove = tileAt(nextX, nextY - 1);
	boolean destReversed = blocksMove(destTile, tile, destAbove, reversed);
	// Kind 15 is the hero. isHero marks moves only the hero may make.
	boolean isHero = kind == 15;

	if(tile >= 27 && tile < 37) {
		// Edges that block leaving the current tile
		switch(tile) {
			case 27:
			case 28:
				if(direction == DIR_SOUTH) {
					return false;
					}
				break;

			case 29:
				if(direction == DIR_EAST || direction == DIR_SOUTH) {
					return false;
					}
				break;

			case 30:
				if(direction == DIR_WEST || direction == DIR_SOUTH) {
					return false;
					}
				break;

			case 31:
			case 32:
				if(direction == DIR_SOUTH) {
					return false;
					}
				break;

			case 33:
				if(direction == DIR_WEST) {
					return false;
					}
				break;

			case 34:
				if(direction == DIR_EAST) {
					return false;
					}
				break;

			case 35:
			case 36:
				if(direction == DIR_WEST || direction == DIR_EAST) {
					return false;
					}
			}
		}
	else if(tile == 57 || tile == 58) {
		if(reversed) {
			if(direction == DIR_WEST || direction == DIR_EAST) {
				return false;
				}
			}
		else {
			if(direction == DIR_NORTH || direction == DIR_SOUTH) {
				return false;
				}
			}
		}
	else if(tile == 56 && reversed && (direction == DIR_NORTH || direction == DIR_SOUTH)) {
		return false;
		}

	// A door tile above the target square blocks from the side; moveHero() handles doors before
	// calling this.
	if(destAbove >= 60 && destAbove <= 63) {
		return false;
		}
	else if(destTile >= 27 && destTile < 37) {
		// Edges that block entering the destination tile
		switch(destTile) {
			case 27:
			case 28:
				if(direction == DIR_NORTH) {
					return false;
					}
				break;

			case 29:
				if(direction == DIR_NORTH || direction == DIR_WEST) {
					return false;
					}
				break;

			case 30:
				if(direction == DIR_NORTH || direction == DIR_EAST) {
					return false;
					}
				break;

			case 31:
			case 32:
				if(direction == DIR_NORTH) {
					return false;
					}
				break;

			case 33:
				if(direction == DIR_EAST) {
					return false;
					}
				break;

			case 34:
				if(direction == DIR_WEST) {
					return false;
					}
				break;

			case 35:
			case 36:
				if(direction == DIR_EAST || direction == DIR_WEST) {
					return false;
					}
			}
		}
	else if(destTile == 21) {
		if(direction == DIR_WEST && !reversed) {
			return false;
			}
		}
	else if(destTile == 22) {
		if(direction == DIR_EAST && !reversed) {
			return false;
			}
		}
	else if(destTile >= 59 && destTile <= 63) {
		// With tile 59 above, the square can only be entered sideways from tile 13 going east or
		// tile 14 going west, and only if the next step onward from it is also possible.
		if(destAbove == 59) {
			if(direction == DIR_EAST) {
				if(tile == 13) {
					return canEnter(nextX, nextY, kind, direction, false);
					}

				return false;
				}
			else if(direction == DIR_WEST) {
				if(tile == 14) {
					return canEnter(nextX, nextY, kind, direction, false);
					}

				return false;
				}

			return false;
			}
		}
	else if(destTile >= 37 && destTile <= 50) {
		if(tile >= 59 && tile <= 63) {
			return false;
			}

		// only the hero may step down here
		if(direction != DIR_SOUTH || !isHero) {
			return false;
			}
		}
	else if(destTile >= 51 && destTile <= 53) {
		Actor button = actorAt(nextX, nextY);

		if(button != null) {
			int objectKind = button.kind;
			if(objectKind == 10) {
				if(direction != DIR_NORTH) {
					return false;
					}
				if(isHero) {
					return true;
					}
				// A kind-10 actor with timer 0 lets other kinds in only if its linked exit could
				// be left going south.
				if(button.timer == 0) {
					Actor exit = findActorOfType(10, button.frameIndex);
					return canEnter(exit.tileX, exit.tileY, kind, DIR_SOUTH, false);
					}
				}
			else if(objectKind == 11) {
				if(skullsCollected < button.frameIndex) {
					return false;
					}
				if(button.carriedItem > 0) {
					if(direction == DIR_NORTH) {
						return true;
						}

					return false;
					}
				}
			}
		}
	else if(destTile == 54) {
		if(direction == DIR_NORTH) {
			return true;
			}

		return false;
		}
	else if(destTile == 55) {
		return false;
		}
	else if(destTile == 26) {
		if(kind == 16 || kind == 17) {
			return false;
			}
		return true;
		}

	Actor hit = null;
	int i = actorCount;

	while(true) {
		--i;
		if(i < fixedStart) {
			break;
			}

		Actor other = actors[i];

		if(other.occupies(nextX, nextY, destReversed, direction)) {
			hit = other;
			break;
			}
		}

	if(hit == null && player.occupies(nextX, nextY, destReversed, direction)) {
		hit = player;
		}

	if(hit == null && hasGhost && ghost.occupies(nextX, nextY, destReversed, direction)) {
		hit = ghost;
		}

	if(hit != null) {
		// A piece being pushed cannot push another one, so each push moves a single block.
		if(kind == 13 || kind == 14) {
			return false;
			}

		int objectKind = hit.kind;
		int objectState = hit.state;
		// States 3, 15 and 16 stop a piece from being pushed.
		boolean busyState = objectState == 3 || objectState == 15 || objectState == 16;

		switch(objectKind) {
			case 13:
				if(!busyState && kind < 18 && kind != 16) {
					return canEnter(nextX, nextY, 13, direction, destReversed);
					}

				return false;

			case 14: // only the hero pushes these
				if(!isHero || busyState) {
					return false;
					}

				return canEnter(nextX, nextY, 14, direction, destReversed);

			case 15: // hero
				if(kind == 16) {
					return false;
					}
			}
		}

	return true;
	}

/**
 * Each stage from shake to selected actor can end the frame early, so undo flashing, camera
 * scrolls and a selected actor's animation hold up the script, the actors and the clock.
 */
private static void tick()
{
	if(shakeFrames > 0) {
		shakeFrames--;
		if(shakeFrames == 0) {
			shakeOffset = 0;
			}
		else {
			shakeOffset = nextRandom() - 5;
			DeviceUtil.vibrate(10, 200);
			}
		}

	if(undoTimer > 0) {
		// flash between the current and the saved tiles
		undoTimer--;
		byte[] swap = tiles;
		tiles = savedTiles;
		savedTiles = swap;
		return;
		}

	if(scrollTargetX != -1) {
		scroll();
		return;
		}

	if(selected != null) {
		selected.update();
		return;
		}

	if(delayFrames > 0) {
		delayFrames--;
		return;
		}

	if(cmdWait > 0) {
		cmdWait--;
		}

	if(cmdTop >= 0 && cmdWait == 0) {
		if(runCommand()) {
			return;
			}
		}

	if(!paused) {
		int j = moverCount;
		while(--j >= 0) {
			Actor actor = movers[j];
			if(actor.state != 0) {
				actor.update();
				}
			}

		int i = specialCount;

		while(--i >= 0) {
			specials[i].update();
			}

		i = pickupCount;

		while(--i >= 0) {
			pickups[i].update();
			}

		i = objectCount;

		while(--i >= 0) {
			Actor actor = objects[i];
			int actorState = actor.state;
			if(actorState == 15 || actorState == 16) {
				actor.update();
				}
			}
		}

	player.update();

	if(!paused) {
		if(hasGhost) {
			ghost.update();
			}

		if(playerMoved && hasGhost) {
			chaseHero();
			}
		}

	if(cameraFollow && scrollTargetX == -1) {
		clampView(player.pixelX - 56, player.pixelY - 56);
		}

	if(paused) {
		return;
		}

	// Levels 0 and 1 have no banner, clock or player-failure restart.
	if(level < 2) {
		return;
		}

	if(tickTimer > 0) {
		tickTimer--;
		}
	else if(timerSpeed != 0) {
		bannerOffset = bannerOffset + timerSpeed;

		if(bannerOffset == 60) {
			tickTimer = 25;
			timerSpeed = -10;
			}
		else if(bannerOffset == 0) {
			timerSpeed = 0;
			}
		}

	// Player state 6 restarts the level through a wipe.
	if(player.state == 6) {
		setState(S_RESTART);
		return;
		}

	if(secondTimer > 0) {
		secondTimer--;
		}
	else {
		secondTimer = 10;
		// The time counter is raised every 11 ticks and capped at 999 to fit three digits.
		if(levelTime < 999) {
			levelTime++;
			updateTimeCounter();
			}
		}
	}

/**
 * Checks the 3 by 3 block centred on (x, y).
 */
public static void replaceAround(int x, int y, int target, int replacement)
{
	for(int yi = y - 1; yi <= y + 1; yi++) {
		for(int xi = x - 1; xi <= x + 1; xi++) {
			replaceTile(xi, yi, target, replacement);
			}
		}
	}

public static void replaceTile(int x, int y, int target, int replacement)
{
	if(tileAt(x, y) == target) {
		setTile(x, y, replacement);
		}
	}

public static void pushHistory(int value)
{
	history[historyCount++] = value;
	drawHistory();
	}

/**
 * Kinds 6 to 9 change modes or count a skull; any other kind is stored as an item. A linked actor
 * has its actionType set to -1, and the actor is then removed.
 */
public static void applyEvent(Actor actor)
{
	int kind = actor.kind;

	switch(kind) {
		case 6: // ghost mode on
			ghostMode = true;
			break;

		case 7: // reverse controls
			flipped = true;
			break;

		case 8: // clear modes
			ghostMode = false;
			flipped = false;
			break;

		case 9: // skull
			skullsCollected++;
			updateSkullCounter();
			break;

		default: // collect item
			pushHistory(kind);
		}

	if(actor.target != -1) {
		findActorById(actor.target).actionType = -1;
		}

	destroyActor(actor.index);
	}

public static int tileAt(int x, int y)
{
	// Rows above the map read as tile 59 and rows below as tile 37, so movement code can look one
	// row beyond the edge.
	if(y < 0) {
		return 59;
		}

	if(y >= mapHeight) {
		return 37;
		}

	return tiles[x + mapWidth * y];
	}

public static void setTile(int x, int y, int tile)
{
	int index = x + mapWidth * y;
	tiles[index] = (byte)tile;
	}

/**
 * Returns the reversed flag for arriving on tile from a square holding other; for tiles other than
 * 56 to 58 it is set only when tile 58 lies above.
 */
public static boolean blocksMove(int tile, int other, int above, boolean reversed)
{
	switch(tile) {
		case 56:
			if(other == 21 || other == 22) {
				return true;
				}
			return reversed;

		case 57:
			if(other == 18) {
				return true;
				}
			return reversed;

		case 58:
			return reversed;
		}

	return (above == 58);
	}

/**
 * Removes the most recent matching entry and shifts the later ones down: [2, 0, 3] without 0
 * becomes [2, 3].
 */
private static void removeHistory(int value)
{
	int top = historyCount;

	while(--top >= 0) {
		if(history[top] == value) {
			historyCount--;
			while(top < historyCount) {
				history[top] = history[++top];
				}

			break;
			}
		}

	drawHistory();
	}

/**
 * Returns -1 when no items are held.
 */
public static int popHistory()
{
	int value = -1;

	if(historyCount > 0) {
		value = history[--historyCount];
		drawHistory();
		}

	return value;
	}

public static boolean hasHistory(int value)
{
	int top = historyCount;

	do {
		if(--top < 0) {
			return false;
			}
		}
	while(history[top] != value);

	return true;
	}

private static void startTimer(int delay, int next)
{
	nextState = next;
	deadline = System.currentTimeMillis() + delay;
	}

/**
 * enterState() may itself call setState() again, so the state after this call can differ from
 * newState: 3 ends in 88, and 5 ends in 77.
 */
private static void setState(int newState)
{
	System.gc();
	prevState = state;
	state = newState;
	enterState(newState);
	DeviceUtil.resetInput();
	busy = true;
	}

private static void checkTimer()
{
	if(System.currentTimeMillis() > deadline) {
		setState(nextState);
		deadline = 0;
		}
	}

private static void enterState(int newState)
{
	String time;
	int[] values;

	switch(newState) {
		case 3: // level title with best time
			time = "";

			if(level > 0) {
				int best = levelTimes[level];

				if(best > 0) {
					String[] names = {
							"%time%"
						};
					values = new int[] {
						best
					};
					time = formatText(messages[27], names, values);
					}
				}

			addText(levelNames[level]);
			addText(time);
			// Runs before nextState is set, because the nested setState() leaves nextState alone;
			// the text animation then moves on to state 4.
			setState(88);
			nextState = 4;
			break;

		case 5: // start level
			startWipeIn();

			if(prevLevel == -1) {
				loadCommands(introScript);
				prevLevel = 0;
				}

			// Both scripts may load on one start; the second call replaces the stack left by the
			// first.
			if(level == lastLevel) {
				loadCommands(winScript);
				}

			nextState = S_GAME;
			break;

		case S_GAME: // game running
			completed = true;
			break;

		case S_RESTART: // restart level
			startWipeOut();
			nextState = 8;
			break;

		case 8: // reload level
			resetLevel();
			startWipeIn();
			nextState = S_GAME;
			break;

		case 9:
			{
			// Level complete message
			addText(levelNames[level]);
			addText(messages[24]);
			String[] names = {
					"%time%"
				};
			values = new int[] {
				levelTime
			};
			addText(formatText(messages[25], names, values));

			if(isNewRecord) {
				addText(" ");
				addText(messages[MSG_NEW_RECORD]);
				int[] best = new int[] {
					levelTimes[level]
				};
				addText(formatText(messages[MSG_RECORD], names, best));
				}

			setState(88);
			nextState = 10;
			break;
			}

		case 10: // back to the hub level
			prevLevel = level;
			level = 0;
			// After the completion text, the hub title follows 3 seconds later.
			startTimer(3000, 3);
			break;

		default:
			return;
		}
	}

/**
 * Recursive four-way fill. The first check also stops the recursion when the new tile equals the
 * old one.
 */
private static void floodFill(int newtile, int x, int y, int oldtile)
{
	int tile = tileAt(x, y);
	if(tile == newtile || tile != oldtile) {
		return;
		}

	setTile(x, y, newtile);
	floodFill(newtile, x - 1, y, oldtile);
	floodFill(newtile, x + 1, y, oldtile);
	floodFill(newtile, x, y - 1, oldtile);
	floodFill(newtile, x, y + 1, oldtile);
	}

private static void loadImages()
{
	// A 112 by 4 gradient bar, drawn once and then revealed step by step through clipping.
	loadBar = Image.createImage(112, 4);
	drawGradient(loadBar.getGraphics(), 112, 4, 0, 0, -65536, -16711936);

	try {
		resourceFile = ResourceReader.open("/res.dat");
		splash = resourceFile.readImage();
		}
	catch(Exception e) {
		}

	System.gc();
	}

private static void setProgress(int progress)
{
	loadProgress = progress;
	instance.waitFrame();
	}

private static void loadGameImages()
{
	try {
		int index;
		int skip;

		setProgress(5);

		tileImages = new Image[64];
		index = 64;
		while(--index >= 0) {
			for(skip = skipIndices.length; --skip >= 0; ) {
				if(skipIndices[skip] == index) {
					}
				}

			tileImages[index] = Image.createImage(TILE_SIZE, TILE_SIZE);
			}

		setProgress(10);

		tileSheet = resourceFile.readImage();

		for(index = 0; index < 64; index++) {
			for(skip = skipIndices.length; --skip >= 0; ) {
				if(skipIndices[skip] == index) {
					}
				}

			// Tile i lies i * 16 pixels down the strip, so moving the sheet up by that much puts
			// it at the origin of its 16 by 16 image.
			tileImages[index].getGraphics().drawImage(tileSheet, 0, -(index << 4), Graphics.TOP | Graphics.LEFT);
			}

		setProgress(30);

		tileSheet = null;
		System.gc();

		cursorImage = resourceFile.readImage();

		bannerImage = resourceFile.readImage();
		setProgress(35);

		historyIcons = resourceFile.readImage();

		Image img = resourceFile.readImage();
		counterImage = Image.createImage(3 * TILE_SIZE + 8, TILE_SIZE - 2);
		counterImage.getGraphics().drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
		setProgress(40);

		img = resourceFile.readImage();
		historyImage = Image.createImage(3 * TILE_SIZE + 8, TILE_SIZE - 2);
		historyImage.getGraphics().drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
		setProgress(45);

		bannerLeft = resourceFile.readImage();
		bannerRight = resourceFile.readImage();
		menuCursor = resourceFile.readImage();

		// The entries of res.dat are read strictly in this order; any change to the file's layout
		// needs the same change here.
		script = resourceFile.readBytes();
		introScript = resourceFile.readBytes();
		winScript = resourceFile.readBytes();
		setProgress(50);

		titleImage = resourceFile.readImage();

		slideImage = resourceFile.readImage();

		arrowImage = resourceFile.readImage();
		winData = resourceFile.readBytes();

		resourceFile.close();
		DeviceUtil.loadSounds(ResourceReader.loadStrings("/s.dat"));
		setProgress(64);
		}
	catch(Exception e) {
		}

	System.gc();
	}

private static void loadMenuAssets()
{
	System.gc();

	try {
		resourceFile = ResourceReader.open("/res2.dat");
		actorImage = resourceFile.readImage();
		resourceFile.close();
		resourceFile = null;
		messages = ResourceReader.loadStrings("/menu.dat");
		levelNames = ResourceReader.loadStrings("/names.dat");
		font = new BitmapFont("/font9x9.font");
		ChoiceMenu.setResources(font, messages, menuCursor);
		MessageBox.setup(font, messages, tileImages, actorImage);
		}
	catch(Exception e) {
		}

	System.gc();
	}

private static void drawHistory()
{
	// Item icons are stacked 12 pixels apart in historyIcons. Slots run leftwards 11 pixels apart
	// from x 45, so two items sit at 45 and 34.
	Graphics g = historyImage.getGraphics();
	g.setColor(-1113972);
	g.fillRect(0, 1, 3 * TILE_SIZE + 8, TILE_SIZE - 4);
	g.setClip(0, 1, 3 * TILE_SIZE + 8, TILE_SIZE - 4);
	int x = 56;

	for(int i = 0; i < historyCount; i++) {
		x -= 11;
		int y = history[i] * 12;
		g.drawImage(historyIcons, x, 1 - y, Graphics.TOP | Graphics.LEFT);
		}
	}

// Keyboard input
public void keyPressed(int keyCode)
{
	DeviceUtil.pressKey(keyCode);
	}

public void keyReleased(int keyCode)
{
	DeviceUtil.releaseKey(keyCode);
	}

/**
 * Blocks the game thread until paint() has run, so state changes are drawn in order.
 */
private void waitFrame()
{
	paintDone = false;
	repaint();
	serviceRepaints();
	while(!paintDone) {
		}

	busy = false;
	}

private static int nextRandom()
{
	randomIndex++;
	if(randomIndex >= 20) {
		randomIndex = 0;
		}

	return randomTable[randomIndex];
	}

// UI painting
public void paint(Graphics g)
{
	switch(state) {
		case 0: // draw loading bar
			clearScreen(g);
			if(splash != null) {
				g.drawImage(splash, 0, 33, Graphics.TOP | Graphics.LEFT);
				}

			if(loadBar != null) {
				// The clip width grows with loadProgress to reveal the bar.
				g.setClip(4, 56, (loadProgress * 112) >> 6, 4);
				g.drawImage(loadBar, 4, 56, Graphics.TOP | Graphics.LEFT);
				}

			break;

		case S_MENU_OPEN: // draw menu
			if(!ChoiceMenu.headerDrawn && prevState != 11 && prevState != S_GAME) {
				clearScreen(g);
				g.drawImage(bannerImage, 64, 5, Graphics.HCENTER | Graphics.TOP);
				}

			ChoiceMenu.paint(g);
			break;

		case S_GAME:
		case S_WIPING:
			// Fills the screen first, then shifts all later drawing sideways by the shake offset.
			if(shakeOffset != 0) {
				g.setColor(-16777216);
				g.fillRect(0, 0, 128, 128);
				g.translate(shakeOffset, 0);
				}

			if(focusActor != null) {
				// Draw focused actor on its own tile with the cursor
				g.translate(-viewX, -viewY);
				g.setClip(cursorScreenX, cursorScreenY, TILE_SIZE, TILE_SIZE);
				g.drawImage(tileImages[52], cursorScreenX, cursorScreenY, Graphics.TOP | Graphics.LEFT);
				focusActor.draw(g);
				g.setClip(cursorScreenX, cursorScreenY, TILE_SIZE, TILE_SIZE);
				g.drawImage(cursorImage, cursorScreenX, cursorScreenY, Graphics.TOP | Graphics.LEFT);
				g.translate(viewX, viewY);
				}

			// The map is drawn in layers: base tiles below 56, stationary actors, overlay tiles
			// from 56 up, moving actors, then the banner and wipe. Moving actors therefore appear
			// above overlay tiles.
			int centerX = viewX + 64;
			int centerY = viewY + 64;
			int left = viewX >> 4;
			int top = viewY >> 4;
			// An 8 by 8 tile window needs one extra column or row when the view is not
			// tile-aligned: viewX = 40 gives left = 2, an offset of -8 and 9 columns.
			int offsetX = -(viewX & 0xF);
			int offsetY = -(viewY & 0xF);
			int startIndex = left + mapWidth * top;
			int cols = 8;
			int rows = 8;

			if(offsetX < 0) {
				cols++;
				}

			if(offsetY < 0) {
				rows++;
				}

			int count = cols * rows;
			int rowSkip = mapWidth - cols;
			g.setClip(0, 0, 128, 128);

			// Draw base tiles (below 56)
			int dx = offsetX;
			int dy = offsetY;
			int tileIndex = startIndex;

			// column counts down to the end of each row; rowSkip then moves tileIndex to the start
			// of the next map row.
			for(int column = cols - 1, i = 0; i < count; column--) {
				if(tileIndex != cursorIndex) {
					byte tile = tiles[tileIndex];
					if(tile < 56) {
						g.drawImage(tileImages[tile], dx, dy, Graphics.TOP | Graphics.LEFT);
						}
					}

				dx += TILE_SIZE;
				tileIndex++;

				if(column == 0) {
					tileIndex += rowSkip;
					dx = offsetX;
					dy += TILE_SIZE;
					column = cols;
					}

				i++;
				}

			// Draw actors that are not moving
			g.translate(-viewX, -viewY);
			int j = 0;

			while(j < actorCount) {
				Actor actor = actors[j];
				if(actor != focusActor && !actor.moving) {
					int distX = actor.pixelX - centerX;
					int distY = actor.pixelY - centerY;

					if(distX < 0) {
						distX = -distX;
						}

					if(distY < 0) {
						distY = -distY;
						}

					// Stationary actors are drawn only within a Manhattan distance of 160 pixels
					// from the view centre.
					if(distX + distY < 160) {
						actor.draw(g);
						}
					}

				j++;
				}

			// Draw hero and ghost
			if(!player.moving && player != focusActor) {
				player.draw(g);
				}

			if(hasGhost && !ghost.moving && ghost != focusActor) {
				ghost.draw(g);
				}

			// Draw overlay tiles (56 and above)
			g.translate(viewX, viewY);
			g.setClip(0, 0, 128, 128);
			dx = offsetX;
			dy = offsetY;
			tileIndex = startIndex;

			for(int column = cols - 1, i = 0; i < count; column--) {
				if(tileIndex != cursorIndex) {
					byte tile = tiles[tileIndex];
					if(tile >= 56) {
						g.drawImage(tileImages[tile], dx, dy, Graphics.TOP | Graphics.LEFT);
						}
					}

				dx += TILE_SIZE;
				tileIndex++;

				if(column == 0) {
					tileIndex += rowSkip;
					dx = offsetX;
					dy += TILE_SIZE;
					column = cols;
					}

				i++;
				}

			// Draw moving actors (fixedStart..actorCount)
			g.translate(-viewX, -viewY);
			// Moving actors are drawn only from fixedStart up, so fixed actors always appear in
			// the stationary layer.
			j = fixedStart;

			while(j < actorCount) {
				Actor actor = actors[j];
				if(actor.moving) {
					actor.draw(g);
					}

				j++;
				}

			if(player.moving) {
				player.draw(g);
				}

			if(hasGhost && ghost.moving) {
				ghost.draw(g);
				}

			// Draw UI overlays
			g.translate(viewX, viewY);
			g.setClip(0, 0, 128, 128);

			if(bannerOffset > 0) {
				// Panels slide in from both edges. At offset 60 the counter sits at x 0 and the
				// item panel at x 72.
				g.drawImage(counterImage, bannerOffset - 60, 8, Graphics.TOP | Graphics.LEFT);
				g.drawImage(bannerRight, bannerOffset - 4, 8, Graphics.TOP | Graphics.LEFT);
				g.drawImage(historyImage, 132 - bannerOffset, 106, Graphics.TOP | Graphics.LEFT);
				g.drawImage(bannerLeft, 128 - bannerOffset, 106, Graphics.TOP | Graphics.LEFT);
				}

			if(state == S_WIPING) {
				// Draw screen wipe borders
				g.setColor(-16777156);
				g.fillRect(0, 0, 128, wipeHeight);
				g.fillRect(0, 0, wipeWidth, 128);
				g.fillRect(0, 128 - wipeHeight, 128, wipeHeight);
				g.fillRect(128 - wipeWidth, 0, wipeWidth, 128);
				}
			break;

		case 11: // title screen
			clearScreen(g);

			g.setClip(0, 0, 128, 128);

			// Draw title slide
			int shiftX = slideX - 128;
			g.drawImage(titleImage, shiftX, 20, Graphics.TOP | Graphics.LEFT);

			if(slideTimer < 0) {
				if(blinkOn[0]) {
					g.setClip(shiftX + 97, 20, 20, 29);
					g.drawImage(arrowImage, shiftX + 97, 20, Graphics.TOP | Graphics.LEFT);
					}

				if(blinkOn[1]) {
					g.setClip(shiftX + 207, 20, 20, 29);
					g.drawImage(arrowImage, shiftX + 207, 20 - 29, Graphics.TOP | Graphics.LEFT);
					}
				}

			// Draw slide image
			g.setClip(0, 0, 128, 128);
			// At slideX 64 the title is at x -64 and this layer at 96 - 128 = -32.
			shiftX = (slideX * 24 >> 4) - 128;
			g.drawImage(slideImage, shiftX, 20, Graphics.TOP | Graphics.LEFT);

			if(slideTimer == 0) {
				g.drawImage(bannerImage, 5, 24, Graphics.TOP | Graphics.LEFT);
				}
			break;

		case 66: // message box
			MessageBox.render(g);
			break;

		case 88: // animated text lines
			clearScreen(g);
			int lineHeight = font.lineHeight + 2;
			// Centres the block of lines vertically.
			int y = (128 - lineHeight * textCount) >> 1;

			for(int i = 0; i < textCount; i++) {
				BitmapFont.yOffsets = textOffsets[i];
				font.drawChars(g, textLines[i], 64, y, Graphics.HCENTER);
				y += lineHeight;
				}

			BitmapFont.yOffsets = null;
		}

	paintDone = true;
	}

private static void clampView(int targetX, int targetY)
{
	// Values below the minimum become 0, since both minimums are set to 0.
	viewX = targetX < minViewX ? 0 : (targetX > maxViewX ? maxViewX : targetX);
	viewY = targetY < minViewY ? 0 : (targetY > maxViewY ? maxViewY : targetY);
	}

public static void setScrollTarget(int x, int y, int speed, int adjust)
{
	// Centres the tile the same way clampView() centres the player; adjust shifts the view
	// vertically, and command 103 uses -8.
	int px = (x << 4) - 56;
	int py = ((y << 4) - 56) + adjust;

	scrollTargetX = px < minViewX ? 0 : (px > maxViewX ? maxViewX : px);
	scrollTargetY = py < minViewY ? 0 : (py > maxViewY ? maxViewY : py);
	scrollSpeed = speed;
	}

/**
 * Moves each axis by scrollSpeed per tick and snaps to the target on overshoot. From 0 to 20 at
 * speed 8 it goes 8, 16, 20, and the scroll ends on the next tick, when nothing moves.
 */
private static void scroll()
{
	boolean arrived = true;

	if(scrollTargetX < viewX) {
		viewX -= scrollSpeed;
		if(scrollTargetX > viewX) {
			viewX = scrollTargetX;
			}

		arrived = false;
		}

	if(scrollTargetX > viewX) {
		viewX += scrollSpeed;
		if(scrollTargetX < viewX) {
			viewX = scrollTargetX;
			}
		arrived = false;
		}

	if(scrollTargetY < viewY) {
		viewY -= scrollSpeed;
		if(scrollTargetY > viewY) {
			viewY = scrollTargetY;
			}

		arrived = false;
		}

	if(scrollTargetY > viewY) {
		viewY += scrollSpeed;
		if(scrollTargetY < viewY) {
			viewY = scrollTargetY;
			}
		arrived = false;
		}

	if(arrived) {
		scrollTargetX = -1;
		}
	}

private static boolean isOnScreen(int tx, int ty)
{
	int px = tx << 4;
	int py = ty << 4;

	// True when the tile lies in the 112-pixel square from the view origin, so the whole 16-pixel
	// tile is visible: with viewX 32 that is tiles 2 to 8.
	return px >= viewX && px < viewX + 112 && py >= viewY && py < viewY + 112;
	}

private static void updateSkullCounter()
{
	// Reflect level state in UI
	Graphics g = counterImage.getGraphics();
	g.setColor(-65536);
	g.fillRect(11, 1, 9, TILE_SIZE - 4);

	if(level > 0) {
		font.drawString(g, Integer.toString(skullsTotal - skullsCollected), 11, 1, 0);
		}

	int i = fixedStart;

	while(--i >= 0) {
		Actor actor = actors[i];
		// Doors whose skull requirement is met show frame 0, or frame 2 on the hub level when
		// their level has a best time.
		if(actor.kind == 11 && actor.frameIndex <= skullsCollected) {
			if(level == 0 && levelTimes[actor.carriedItem] > 0) {
				actor.displayTile = 2;
				}
			else {
				actor.displayTile = 0;
				}
			}
		}

	if(skullsTotal == skullsCollected) {
		int index = tiles.length;
		// Searches from the end for the first tile 55 (the skull gate) and opens it when every
		// skull has been collected.
		while(--index >= 0 && tiles[index] != 55) {
			}

		if(index > 0) {
			int row = index / mapWidth;
			int column = index - mapWidth * row;

			if(isOnScreen(column, row)) {
				setTile(column, row, 54);
				}
			else {
				// scroll there, change the tile, scroll back
				loadCommands(new byte[] {
						8, 104, (byte)column, (byte)row,
						0, 102, 10, 0,
						54, 1, (byte)column, (byte)row,
						0, 102, 10, 0,
						8, 103, 0, 0
				});
				cmdWait = 5;
				}
			}
		}
	}

private static void updateTimeCounter()
{
	Graphics g = counterImage.getGraphics();
	g.setColor(-65536);
	g.fillRect(TILE_SIZE * 2, 1, 23, TILE_SIZE - 4);
	String time;

	// Pads with leading zeros to three digits, so 7 becomes 007.
	for(time = Integer.toString(levelTime); time.length() < 3; ) {
		time = new StringBuffer().append('0').append(time).toString();
		}

	font.drawString(g, time, TILE_SIZE * 2, 1, 0);
	}

private void clearScreen(Graphics g)
{
	g.setClip(0, 0, 128, 128);
	g.setColor(-16777156);
	g.fillRect(0, 0, 128, 128);
	}

private void showMenu()
{
	int[] items;

	if(completed || hasSave) {
		// 17: continue
		items = new int[] {
				17, 13
			};
		}
	else {
		items = new int[] {
				13
			};
		}

	ChoiceMenu.open((2 + font.lineHeight) * 3 + 4, false, -1, items, 2, 11, false);
	setState(S_MENU_OPEN);
	}

private static void showPauseMenu()
{
	int size;

	// The hub menu has sound, vibration and main menu; level 1 only the main menu; other levels
	// add restart and back to the hub in front.
	if(level == 0) {
		size = 3;
		}
	else if(level == 1) {
		size = 1;
		}
	else {
		size = 5;
		}

	int soundItem;

	if(DeviceUtil.soundEnabled > 0) {
		soundItem = 5;
		}
	else {
		soundItem = 6;
		}

	int vibrationItem;

	if(DeviceUtil.vibrationEnabled) {
		vibrationItem = 7;
		}
	else {
		vibrationItem = 8;
		}

	int[] items = new int[size];
	int count = 0;

	if(level > 1) {
		items[count++] = 9;
		items[count++] = 10;
		}

	if(level != 1) {
		items[count++] = soundItem;
		items[count++] = vibrationItem;
		}

	items[count++] = 14;

	ChoiceMenu.open((2 + font.lineHeight) * (count + 1) + 2 + 4, true, -1, items, 2, 3, true);
	setState(S_MENU_OPEN);
	}

/**
 * Takes the next free pool slot and lists it by kind. If that kind list is full, the slot is
 * handed back and null returned.
 */
private static Actor spawnActor(int kind, int type, int x, int y)
{
	Actor actor;

	if(actorCount >= 50) {
		return null;
		}

	actor = actors[actorCount++];

	if(kind < 9) {
		if(objectCount < 25) {
			objects[objectCount++] = actor;
			}
		else {
			actorCount--;
			actor = null;
			}
		}
	else if(kind == 9) {
		if(objectCount < 25 && pickupCount < 9) {
			objects[objectCount++] = actor;
			pickups[pickupCount++] = actor;
			}
		else {
			actorCount--;
			actor = null;
			}
		}
	else if(kind <= 14) {
		if(moverCount < 50) {
			movers[moverCount++] = actor;
			}
		else {
			actorCount--;
			actor = null;
			}
		}
	else {
		if(specialCount < 10) {
			specials[specialCount++] = actor;
			}
		else {
			actorCount--;
			actor = null;
			}
		}

	if(actor != null) {
		actor.spawn(x, y, type, kind);
		}

	return actor;
	}

/**
 * Finds the entry whose index equals slot and swaps it with the last live entry; the caller then
 * lowers the count, leaving the object just past the live range for reuse. Removing slot 2 from
 * [A, B(2), C] gives [A, C, B].
 */
private static Actor removeActor(int slot, int count, Actor[] list)
{
	// moves the actor with this index to the end of the list
	Actor found = null;
	int i = count;

	while(--i >= 0) {
		found = list[i];
		if(found.index == slot) {
			break;
			}
		}

	if(i != --count) {
		Actor temp = list[i];
		list[i] = list[count];
		list[count] = temp;
		}

	return found;
	}

/**
 * The ghost (-2) is only switched off; pool actors are taken out of the pool and out of their kind
 * list.
 */
public static void destroyActor(int slot)
{
	Actor actor;

	if(slot == -2) {
		hasGhost = false;
		return;
		}

	actor = removeActor(slot, actorCount, actors);
	actorCount--;
	int kind = actor.kind;

	if(kind < 9) {
		removeActor(slot, objectCount, objects);
		objectCount--;
		}
	else if(kind == 9) {
		removeActor(slot, objectCount, objects);
		objectCount--;
		removeActor(slot, pickupCount, pickups);
		pickupCount--;
		}
	else if(kind <= 14) {
		removeActor(slot, moverCount, movers);
		moverCount--;
		}
	else {
		removeActor(slot, specialCount, specials);
		specialCount--;
		}
	}

/**
 * Searches only the fixed actors.
 */
public static Actor actorAt(int x, int y)
{
	int i = fixedStart;

	while(--i >= 0) {
		Actor actor = actors[i];

		if(actor.tileX == x && actor.tileY == y) {
			return actor;
			}
		}

	return null;
	}

private static Actor findActorById(int slot)
{
	int i = actorCount;

	while(--i >= 0) {
		Actor actor = actors[i];
		if(actor.index == slot) {
			return actor;
			}
		}

	return null;
	}

/**
 * Searches only the spawned actors, highest slot first.
 */
private static Actor findBlockingActor(int x, int y)
{
	Actor actor;
	int i = actorCount;

	while(true) {
		i--;
		if(i < fixedStart) {
			break;
			}

		actor = actors[i];

		if(actor.tileX == x && actor.tileY == y) {
			if(actor.state == 16) {
				return null;
				}
			return actor;
			}
		}

	return null;
	}

/**
 * Searches only the fixed actors, matching id against carriedItem.
 */
public static Actor findActorOfType(int type, int id)
{
	int index = fixedStart;

	while(--index >= 0) {
		Actor actor = actors[index];

		if(actor.carriedItem == id && actor.kind == type) {
			return actor;
			}
		}

	return null;
	}

/**
 * Replaces the first occurrence of each token, going from the last token to the first.
 */
public static String formatText(String text, String[] tokens, int[] values)
{
	int i = tokens.length;

	while(--i >= 0) {
		text = replaceToken(text, tokens[i], values[i]);
		}

	return text;
	}

public static String replaceToken(String text, String token, int value)
{
	int pos = text.indexOf(token);

	if(pos > -1) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(text.substring(0, pos));
		buffer.append(value);
		buffer.append(text.substring(pos + token.length()));
		return buffer.toString();
		}

	return text;
	}

private static void startWipeIn()
{
	wipeWidth = 64;
	wipeHeight = 64;
	wipeDirection = -1;
	setState(S_WIPING);
	}

private static void startWipeOut()
{
	wipeWidth = 0;
	wipeHeight = 0;
	wipeDirection = 1;
	setState(S_WIPING);
	}

/**
 * 4 pixels per frame, so a wipe takes 16 frames between 0 and 64.
 */
private static boolean stepWipe()
{
	wipeWidth += wipeDirection * 4;
	wipeHeight += wipeDirection * 4;
	return wipeWidth == 0 || wipeWidth == 64;
	}

/**
 * Record layout: sound int, vibration boolean, saved skulls int, last level int, then 36 best
 * times from index 35 down to 0. Any read error counts as no save.
 */
private static boolean loadSave()
{
	byte[] data = DeviceUtil.readRecord(0);

	if(data == null) {
		return false;
		}

	try {
		ByteArrayInputStream inBytes = new ByteArrayInputStream(data);
		DataInputStream inData = new DataInputStream(inBytes);
		int sound = inData.readInt();
		boolean vibration = inData.readBoolean();
		DeviceUtil.setSoundEnabled(sound);
		DeviceUtil.setVibrationEnabled(vibration);
		savedSkulls = inData.readInt();
		prevLevel = inData.readInt();

		int i = levelCount;
		while(--i >= 0) {
			levelTimes[i] = inData.readInt();
			}

		return true;
		}
	catch(Exception ex) {
		return false;
		}
	}

private static boolean writeSave()
{
	byte[] data;

	if(noSave) {
		return false;
		}

	data = null;

	try {
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		DataOutputStream outData = new DataOutputStream(outBytes);
		outData.writeInt(DeviceUtil.soundEnabled);
		outData.writeBoolean(DeviceUtil.vibrationEnabled);
		outData.writeInt(savedSkulls);

		// Away from the hub, the current level is stored, and it is read back as prevLevel.
		if(level == 0) {
			outData.writeInt(prevLevel);
			}
		else {
			outData.writeInt(level);
			}

		int i = levelCount;
		while(--i >= 0) {
			outData.writeInt(levelTimes[i]);
			}

		data = outBytes.toByteArray();
		outData.close();
		outBytes.close();
		}
	catch(Exception ex) {
		return false;
		}

	return DeviceUtil.writeRecord(0, data);
	}

public static void resetSave()
{
	savedSkulls = 0;
	int i = levelCount;
	while(--i >= 0) {
		levelTimes[i] = 0;
		}
	}

public void startGame()
{
	if(thread == null) {
		thread = new Thread(this);
		stopRequested = false;
		thread.start();
		}
	}

public void stopGame()
{
	if(thread != null) {
		stopRequested = true;
		thread = null;
		}
	}

public void pauseGame()
{
	if(state == S_GAME) {
		showPauseMenu();
		}
	}

public void hideNotify()
{
	// The game thread opens the pause menu, so play is not changed under it.
	pauseRequested = true;
	}

public static void drawGradient(Graphics g, int width, int height, int x, int y, int startColor, int endColor)
{
	// Columns are filled from the right, so index width - 1 (the end color) is on the right and
	// index 0 (the start color) on the left.
	int[][] gradients = gradientColors(width, startColor, endColor);
	x = x + (width - 1);
	int i = width;

	while(--i >= 0) {
		g.setColor(gradients[i][0], gradients[i][1], gradients[i][2]);
		g.fillRect(x, y, 1, height);
		x--;
		}
	}

private static int[][] gradientColors(int steps, int startColor, int endColor)
{
	int[][] colors = new int[steps][3];
	// Each 8-bit channel is moved into a value 16 times larger, giving 4 fraction bits so the
	// per-column steps keep some precision. From a channel of 0 to 255 over 112 steps: 0 to 4080,
	// in steps of -36.
	int red = (endColor & 16711680) >> 12;
	int green = (endColor & 65280) >> 4;
	int blue = (endColor & 255) << 4;
	int startRed = (startColor & 16711680) >> 12;
	int startGreen = (startColor & 65280) >> 4;
	int startBlue = (startColor & 255) << 4;
	int redStep = (startRed - red) / (steps - 1);
	int greenStep = (startGreen - green) / (steps - 1);
	int blueStep = (startBlue - blue) / (steps - 1);
	int i = steps;

	while(--i >= 0) {
		colors[i][0] = red >> 4;
		colors[i][1] = green >> 4;
		colors[i][2] = blue >> 4;
		red += redStep;
		green += greenStep;
		blue += blueStep;
		}

	return colors;
	}
}
