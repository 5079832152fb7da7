/*
 * Runs the play and level-editor screen of a tile-pushing game on an 11 by 11 board. startGame
 * starts a thread whose run loop ticks about 30 times a second: it counts down the level timer,
 * advances the message and transition timers, steps the player toward a target cell, eases the
 * camera and then asks the canvas to repaint, which leads to render. Key handlers set pendingMove
 * through setAction, and stepPlayer turns it into a target cell through tryPush, which shifts
 * carried items with moveItem and scores the ones pushed into the edge tile. Outcomes such as a
 * lost life or a finished level are queued as pendingAction codes behind a message, and when the
 * message timer runs out the loop hands the code to onPointerReleased, which reloads a level or
 * leaves the screen. setCanvas and bindGame must run before startGame, because it reads the canvas
 * size and the bound game object.
 */
package com.zallania.mobile.games.pioo;

import com.hellomoto.fullscreen.FullCn;
import com.zallania.mobile.games.common.GameHelper;
import com.zallania.mobile.games.common.GameView;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlayScreen implements GameView, Runnable
{
	/**
	 * Thread that runs this object's run loop; each startGame call creates and starts a new one.
	 */
	private Thread gameThread = null;

	/**
	 * Small image loaded once in the constructor and scattered by drawBurst; if loading fails it
	 * stays null and drawBurst draws filled squares instead.
	 */
	private Image iconImage = null;

	private int score = 0; //Current score
	private int lives = 0; //Current lives

	/**
	 * Whether the main thread loop is running
	 */
	boolean running = true;

  //the sprite sheet with the graphics
  private Image spriteSheet = null;

  /**
   * Ticks left for the current message. showMessage sets it to 30 and run subtracts one per tick,
   * so a message lasts about a second, and reaching zero fires any pendingAction.
   */
  int messageTimer = 0;
	final int targetFps = 30;

	String message = "";
	int messageColor = 0x2020AA;

	/**
	 * Action code queued behind a message, or 0 when none. While it is non-zero, key presses are
	 * ignored and run will not re-enable play; run passes it to onPointerReleased when
	 * messageTimer reaches zero.
	 */
	int pendingAction = 0;

	/**
	 * State codes passed through pendingState to playTone, and to hostSignal; stepPlayer plays at
	 * most one of them per tick.
	 */
	int defaultState = 0;
	int stateScore = 1;
	int stateComplete = 2;
	int stateTimeOver = 3;
	int stateGameOver = 4;
	int hostEventHurry = 5;
	int stateSpecial = 6;

	private Pioo game = null;

	/**
	 * False while loading, during transitions and while an outcome is pending; updateTimer only
	 * counts down while it is true.
	 */
	private boolean canPlay = true;

  int backgroundColor = 0; //set in bindGame

  public Font font = null;
  public Font smallFont = null;

  private int screenWidth = 128;
  private int screenHeight = 128;

  /**
   * Screen position of the board's top-left pixel, negative when the board is scrolled left or up;
   * updateScroll moves it toward targetViewX and targetViewY.
   */
  private int viewX = 0;
  private int viewY = 0;

  /**
   * Eggs pushed into the edge tile on this level; loadLevel resets it, and drawBoard draws one
   * frame on the special tile for each of the first three.
   */
  int eggsEaten = 0;

  //when greater than zero transitioning between levels
  int transitionTimer = 0;
  int transitionLength = 40; //number of ticks for transition

  int specialX = 0;
  int specialY = 0;

  final int initialLevelTime = 5;

  /**
   * Set while a level loads or an outcome waits, which stops run from setting canPlay again too
   * early.
   */
  private boolean loadingLevel = false;

  /**
   * Set whenever an animation changes the screen
   */
  boolean needsRedraw = true;

  int timeLeft = initialLevelTime; //Timer ticks left to complete the level
  int maxTime = initialLevelTime; //Timer ticks at the start of the level

  //Stuff for keeping the game at a regular frame rate
  final int fpsLimit = 30;
  /**
   * 1000 / 30 truncates to 33 ms, the time budget run aims at for each frame.
   */
  final int frameMillis = 1000 / fpsLimit;

  long frameDelay = frameMillis;
  long frameStart = System.currentTimeMillis();
  long frameElapsed = 0;

  private FullCn canvas = null;

  int dotSize;
  int dotSpacing;
  int baseCellSize = 24; //default cell size, for tiles, offsets etc.
  int halfBaseCellSize = 12; //half of the base cell size

  byte selectedTile = 1; //Tile number when editing
	/**
	 * Ticks after a move before the player may turn or the camera scrolls
	 */
	final int defaultMoveCooldown = 60;
	/**
	 * Set back to 60 by every non-idle setAction and lowered by one per tick in run. While it is
	 * above zero the idle frame is held back and updateCamera sets the scroll steps to 0.
	 */
	int moveCooldown = defaultMoveCooldown;

  public int cellSize = baseCellSize; //base or half cell size depending on zoom
  /**
   * Sheet offset, in cells, added to a frame's column and row when drawing. toggleZoom sets 0 for
   * full-size cells and 6 for half-size cells, so both sizes of art are read from the one sheet.
   */
  int spriteOffsetX = baseCellSize * 6;
  int spriteOffsetY = baseCellSize * 4; //offsets for the sprite sheet frames

  public boolean zoomedIn = true; //If should be zoomed in or out
  boolean paused = false; //whether game is paused

  int drawX = 0;//x position to draw a sprite frame at, when using draw sprite methods
  int drawY = 0;//y position to draw a sprite frame at, when using draw sprite methods

  byte levelFlags = 0;
  /**
   * Cells are indexed x + y * 11, so cell (3, 2) is index 25. The four bytes after the 121 grid
   * cells are level data, which countEggs leaves out.
   */
  byte board[] = new byte[125]; //11x11 tiles followed by level data

  int playerCol = 0; //Player tile column on grid
  int playerRow = 0; //Player tile row on grid

  /**
   * Position of the player in board pixels; stepPlayer moves it 4 pixels per tick toward
   * targetPixelX and targetPixelY.
   */
  int playerPixelX = 2 * cellSize; //Pixel position for drawing player, interpolated between start and end points
  int playerPixelY = 6 * cellSize;

  /**
   * Player frame code from 100 upward; mapSpriteCode chooses it and drawCodedSprite turns it into
   * a sheet cell.
   */
  int spriteCode = 100; //current player sprite code
  int cellWidth = cellSize;
  int cellHeight = cellSize;

  int spriteCol = 1; //sprite to use when drawing a sprite frame using drawsprite methods
  int spriteRow = 1;

  boolean dirty = true;

  int spriteCols = 1;
  int spriteRows = 1;

  long lastRenderTime = System.currentTimeMillis();
  long lastUpdateTime = System.currentTimeMillis();

  /**
   * Only setAction and setHidden write this. It holds a direction key code 100 to 103 that the
   * loop keeps trying each tick, 5555 when idle, or 3333 while the death burst plays, which also
   * blocks direction keys.
   */
  int pendingMove = 5555; //Move the player will make if new cell is not solid
  /**
   * Previous direction, kept by setAction so that switching carrying on resumes moving the same
   * way.
   */
  int lastMove = 5555; //Last move made, used to hold last direction when carrying

  int targetCol = 0;
  int targetRow = 0;

  int targetPixelX = 0;
  int targetPixelY = 0;

  /**
   * 1000 lies outside the grid, so the next stepPlayer always sees the cell as changed and tries
   * the move and updates the camera again; loadLevel and toggleZoom set it back to 1000 for that
   * reason.
   */
  int lastCol = 1000;
  int lastRow = 1000;

  boolean playerMoved = false;

  /**
   * A value of -1 means nothing to play. moveItem and the outcome methods set a state code, and
   * stepPlayer plays it once and clears it.
   */
  int pendingState = -1;

  /**
   * Action seen by the previous stepPlayer call; a move is only tried again when the action
   * changes or the player enters a new cell.
   */
  int lastAction = 1000;

  /**
   * Two cells in pixels, as set by setCanvas and toggleZoom; updateScroll switches to fast steps
   * when the camera is at least this distance minus one cell away.
   */
  int scrollThreshold = 48;

  int targetViewX = 0;

  int targetViewY = 0;

  int centerX = screenWidth/2;
  int centerY = screenHeight/2;

  /**
   * Pixels the camera moves per tick: 0 while moveCooldown runs, 2 otherwise, and 4 when the gap
   * is large.
   */
  int scrollStepX = 1;
  int scrollStepY = 1;

  /**
   * Board size in pixels, 11 cells wide; toggleZoom recomputes it, and updateCamera compares it
   * with the screen to decide whether to centre or follow.
   */
  int boardWidth = screenWidth;
  int boardHeight = screenHeight;

  /**
   * tryPush only moves items while this is true; moveItem, onKeyReleased and any other key can
   * clear it.
   */
  boolean carrying = false; //whether the player is transformed to carrying state

	/**
	 * 0 = side bars
   * 1 = top and bottom bars
   * 2 = vertical stripes
   * 3 = horizontal stripes
   * 4 = checker
	 */
	int transitionStyle = 5; //One of the above transition effects

  //Used in rendering
  int visibleCols = screenWidth / cellWidth + 1;
  /**
   * Cells drawn in each direction: the screen span in cells plus one for a partly shown cell,
   * capped at 11 by toggleZoom.
   */
  int visibleRows = screenHeight / cellHeight + 1;

  int firstCol = 0;
  int firstRow = 0;

  int cellCol = 0;
  int cellRow = 0;
  int cellDrawX = 0;
  int cellDrawY = 0;

  String hudText = "";
  int messageWidth = 0;
  int messageX = 0;
  int messageY = 0;

  /**
   * True once 55 or fewer timer ticks remain. It colours or blinks the time bar, and it mutes the
   * per-tick state sounds in stepPlayer.
   */
  boolean hurrying = false;

  /**
   * Value of hurrying on the previous timer tick, so updateTimer acts only when hurry starts or
   * stops.
   */
  boolean wasHurrying = false;

  long lastTickTime = 0;

  /**
   * Share of the level time left, from 0 to 100, which sets the width of the bottom bar.
   */
  int timePercent = 100;

  /**
   * Switched on each render while hurrying on a mono display, so the bar blinks.
   */
  boolean barVisible = true;

  public int fontHeight = 0;

  /**
   * Direction used for the walk animation. stepPlayer keeps the old one while the player is still
   * sliding after a key is released.
   */
  int movingAction = 5555; //Action for direction currently moving in

  /**
   * Time of the last zoom change; toggleZoom ignores calls that come within a second of it.
   */
  long lastZoomTime = 0;

  long createdTime = System.currentTimeMillis();

  String pausedText = "Game Paused";

  final int maxPlayerCode = 14;

  int spriteWidth = 0;
  int spriteHeight = 0;

	/**
	 * Takes the screen size from the canvas and picks cell sizes for the graphics size: 12 and 6
	 * pixels for small graphics, 24 and 12 otherwise. It must run before startGame and toggleZoom,
	 * which use these values.
	 */
	public void setCanvas(FullCn canvas)
  {
		this.canvas = canvas;
    screenWidth = canvas.getWidth();
    screenHeight = canvas.getHeight();
    if (Pioo.graphicsSize == 0)
      {
      //small graphics
      baseCellSize = 12;
      halfBaseCellSize = baseCellSize / 2;
      dotSize = 8;
      dotSpacing = 48;
      }
    else
      {
      //defaults
      baseCellSize = 24;
      halfBaseCellSize = baseCellSize / 2;
      dotSize = 16;
      dotSpacing = 96;
      }

    // Two full cells, e.g. 48 pixels with 24-pixel cells.
    scrollThreshold = baseCellSize * 2;
	}

  /**
   * Requests a repaint and then has the canvas service it before returning, so run's frame timing
   * includes drawing.
   */
  public void repaintCanvas()
  {
    if (canvas != null)
      {
      canvas.repaint();
      canvas.serviceRepaints();
      }
  }
	public void setListener(GameView listener)
	{

	}

	/**
	 * Stops the game loop, clears the host and releases the images
	 */
	public void stop()
	{
		running = false;
		clearHost();
    spriteSheet = null;
		iconImage = null;
	}

	/**
	 * Binds to the master game object so that the game can refer to common information and settings etc.
	 * @param _game
	 */
	public void bindGame(Object _game)
	{
		// The cast accepts only a Pioo. The background colour is read from the settings once here,
		// so a later settings change takes effect only after binding again.
		game = (Pioo)_game;
    backgroundColor = GameHelper.parseColor((String) Pioo.settings.get("bgcolor"));
	}

  /**
   * Loads the burst icon; a load failure is ignored and drawBurst falls back to squares.
   */
  public PlayScreen()
  {
    try {
      iconImage = Image.createImage("/icons/icon_0.png");
    }catch (IOException e){}
  }

	public void startGame()
	{
    // The sheet is loaded once and kept between games. If loading fails it stays null and render
    // draws nothing but returns early.
    if (spriteSheet == null)
    {
      try {
        spriteSheet = Image.createImage("/img/full_pioo.png");
      }catch (IOException e){}
    }

		// Resets the host's sound through the canvas before the game's sounds are loaded by path.
		clearHost();

		loadSound("/snd/pushpiece");
		loadSound("/snd/bonus");
		loadSound("/snd/win");

		loadSound("/snd/die");
		loadSound("/snd/gameover");
		loadSound("/snd/hurryup");

		loadSound("/snd/pushinside");

		hurrying = false;

    // Play stays off until loadLevel has finished and the level's transition has run down in run.
    canPlay = false;
    game.levels.selectLevel(0);

    lives = 3;
    score = 0;

    // Lives and score are set before loading so the level's HUD text shows the fresh score.
    loadLevel(0);

    // Uses full-size cells. The one-second guard in toggleZoom can skip this when called again
    // right after an earlier zoom.
    toggleZoom(true);
    // Takes the cell back from the pixel position that toggleZoom has just snapped.
    syncCellFromPixels();

    // toggleZoom has already snapped the camera, so this only moves it one more eased step.
    updateCamera(playerPixelX, playerPixelY);
    updateScroll(false);

    System.out.println("new game thread...");
    // running is set before the new thread starts, because run leaves its loop as soon as running
    // is false.
    running = true;
    gameThread = new Thread(this);
    gameThread.start();
	}

	/**
	 * Sets up a level by index: copies the stored board, picks a transition, shows the level
	 * banner, sets the time limit and finds the player start and the special tile.
	 */
	public void loadLevel(int _level)
  {
    try
    {
      // These flags keep run from turning play back on and keep updateTimer from counting while
      // the board is being replaced.
      loadingLevel = true;
      canPlay = false;
      barVisible = true;
      eggsEaten = 0;
      pendingAction = 0;
      //Select and set the current level index
      game.levels.selectLevel(_level);

      //Copy the level into display
      System.arraycopy(game.levels.getLevel(_level), 0, board, 0, board.length);

      // board holds a copy of the stored level, so play never changes the stored data; only
      // commitLevel in edit mode copies it back. Outside edit mode the transition style cycles 0,
      // 1, 2, 3, 4, 0, so the starting value 5 makes the first level use style 0.
      if (!game.editMode)
      {
        if (transitionStyle >= 4)
        {
          transitionStyle = 0;
        }
        else
        {
          transitionStyle++;
        }
        transitionTimer = transitionLength;
      }
      // Each level starts idle with carrying off and a full movement cooldown.
      moveCooldown = defaultMoveCooldown;
      setAction(5555);
      carrying = false;

      if (!game.editMode)
      {
        // The banner counts from 1, so index 0 shows "LEVEL 1"; the last index in the list gets
        // the last-level text instead.
        if (_level >= game.levels.getLevelCount()-1)
  			{
          showMessage(Pioo.getText("LAST_LEVEL"), 0x202088);
        }
        else
        {
  			  showMessage(Pioo.getText("LEVEL") + " " + (_level + 1), 0x202088);
        }
			}

      int levelTime = LevelData.getTime(board);

      // Scales the stored time by difficulty: 0 gives five times, 1 gives twice, 2 keeps it, and
      // any other value leaves it unchanged. For example, 40 at difficulty 1 becomes 80.
      switch (game.difficulty)
			{
				case 0:
					levelTime = levelTime * 5;
					break;
				case 1:
					levelTime = levelTime * 2;
					break;
				case 2:
					levelTime = levelTime * 1;
					break;
			}

      // updateTimer ticks every 200 ms, so five ticks make a second; 80 becomes 400 ticks, about
      // 80 seconds.
      maxTime = levelTime * 5;

      timeLeft = maxTime;
      loadingLevel = false;
      updateHudText();
      // Forces the next stepPlayer to treat the position and action as new.
      lastCol = 1000;
      lastRow = 1000;
      lastAction = 1000;
      // Unpauses the game and clears any held move and carrying.
      setHidden(false);

      //find the player start and the special tile
      for (int x = 0;x!=11;x++) {
        // Scans the grid column by column. The start tile 12 sets the player's cell and the
        // special tile 8 is recorded; if a tile appears more than once, the last one found wins.
        for (int y = 0;y!=11;y++) {
          if (board[x+(y*11)] == 12) {
            playerCol = x;
            playerRow = y;
            setTargetCell(playerCol, playerRow, 5555);
          } else if (board[x+(y*11)] == 8)
          {
            specialX = x;
            specialY = y;
          }
        }
      }

      // Resets the player to the idle frame code.
      spriteCode = 100;

      // Snaps the drawn position onto the start cell, so the player does not slide in from the
      // previous level's spot.
      syncPixelsFromCell();
    } catch (Exception ex)
    {
      // Any exception during loading is shown through GameHelper instead of being thrown to the
      // caller.
      GameHelper.showMessage("Error", "Could not load level:" + ex.getMessage());
    }
  }

  public void run()
  {
    // Each pass is one tick. Unless paused it updates the timer, the message and the transition,
    // calls stepPlayer with pendingMove and eases the camera; it always repaints, then sleeps out
    // the rest of the 33 ms frame.
    while (running) {
      try {
          frameStart = System.currentTimeMillis();

					if (!paused){

                        updateTimer();

                        if (messageTimer > 0)
                        {
                            needsRedraw = true;
                            messageTimer--;
                            // The message rises 5 pixels per tick from mid-screen; with a
                            // 128-pixel screen it is at 59 after one tick (timer 29) and at 14
                            // after ten ticks (timer 20).
                            messageY = (screenHeight / 2) - ((30 - messageTimer) * 5);
                            if (messageTimer <= 0)
                            {
                                // An outcome waits for its message to finish, so the player sees
                                // it before the level changes; onPointerReleased clears
                                // pendingAction first.
                                if (pendingAction != 0)
                                {
                                    onPointerReleased(pendingAction,0);
                                }
                            }
                        }

                        // moveCooldown holds the idle frame back and stops the camera from
                        // following until it reaches zero.
                        if (moveCooldown > 0)
                        {
                            moveCooldown--;
                        }

                        //Transition
                        if (transitionTimer != 0)
                        {
                            needsRedraw = true;
                            transitionTimer--;
                        }
                        else
                        {
                            // Play resumes only once the transition is over, no outcome is queued
                            // and no level is loading.
                            if (!canPlay && pendingAction == 0 && !loadingLevel)
                            {
                                //allow play when the transition ends
                                canPlay = true;
                            }
                        }

                        //interpolate between new positions
                        stepPlayer(pendingMove);

                        // The editor has no movement animation, so the cursor cell and camera are
                        // snapped to the target on every tick.
                        if (game.editMode)
                        {
                            playerCol = targetCol;
														playerRow = targetRow;
                            syncPixelsFromCell();

                            updateCamera(playerPixelX, playerPixelY);
                            updateScroll(true);
                        }

                        // Moves the camera one eased step toward its target, or leaves it in place
                        // if it is already there.
                        updateScroll(false);
                    }

					repaintCanvas();

          frameElapsed = System.currentTimeMillis() - frameStart;
          // With a 33 ms budget, a frame that took 10 ms sleeps 23 ms; an overrun sleeps 5 ms so
          // the loop still yields.
          frameDelay = frameMillis - frameElapsed;
          if (frameDelay > 0)
          {
            //sleep for the rest of the frame
            Thread.sleep(frameDelay);
          }
          else
          {
            //It's taking too long, run again after a short break
            Thread.sleep(5);
          }
        } catch (Exception ex)
        {
          // Any exception, including an interrupt of sleep, is logged and the loop keeps running
          // while running is true.
          System.out.println("Exception in run:"+ex.getMessage());
        }
    }
  }

  /**
   * Places the player on the 11x11 grid based on pixel position
   */
  private void syncCellFromPixels()
  {
    // Rounds to the nearest cell by adding half a cell first; with 24-pixel cells, x = 40 gives
    // (40 + 12) / 24 = 2.
    playerCol = (playerPixelX + cellWidth / 2) / cellSize;
    playerRow = (playerPixelY + cellHeight / 2) / cellSize;
  }

  /**
   * Places the player pixel position based on grid positioning
   */
  private void syncPixelsFromCell()
  {
    // Exact top-left pixel of the cell; column 3 with 24-pixel cells gives 72.
    playerPixelX = (playerCol * cellWidth);
    playerPixelY = (playerRow * cellHeight);
  }

  /**
   * Counts tiles 6 and 7 over the first 121 bytes, the grid only. An item still on the board is
   * counted, which is why moveItem subtracts one.
   */
  public int countEggs() {
    int c = 0;
    //count all the eggs
    for (int i = 0;i!=(board.length - 4);i++) {
      if (board[i] == 6 || board[i] == 7) {
        c++;
      }
    }
    return c;
  }

  public void showMessage(String _message, int _color) {
    // Fonts are created on the first call. render's pause screen and the editor HUD use these
    // fields, and fontHeight is added to the y of text drawn with anchor 0 only when
    // textBaselineFix is 1.
    if (font == null || smallFont == null) {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        if (Pioo.textBaselineFix == 1) {
            fontHeight = font.getHeight();
        } else {
            fontHeight = 0;
        }
    }
    // A null text returns after the fonts are set up, leaving any current message and its timer as
    // they were.
    if (_message == null) {
        return;
    }
    try {
        // The timer is cleared first, so if measuring the text throws, no half-set message stays
        // on screen.
        messageTimer = 0;
        message = _message;
        messageColor = _color;
        if (Pioo.graphicsSize == 0) {
            messageWidth = smallFont.stringWidth(_message);
        } else {
            messageWidth = font.stringWidth(_message);
        }
        // Centres the text; a 60-pixel message on a 128-pixel screen starts at x = 34.
        messageX = (screenWidth - messageWidth) / 2;
        messageTimer = 30;
    } catch (Exception ex) {
        System.out.println("######Error in startmessage:" + _message);
    }
  }

  /**
   * Ends the level. The last level in the list queues 7889, which ends the game, and any other
   * level queues 7778, which loads the next one; both wait for the message.
   */
  public void completeLevel() {
    hurrying = false;
    loadingLevel = true;
    canPlay = false;
    pendingState = stateComplete;
    if (game.levels.getCurrentLevel() >= game.levels.getLevelCount()-1) {
      //done all the levels
      pendingAction = 7889;
      showMessage(Pioo.getText("GAME_COMPLETED"), 0x088000);
    } else {
      //next level
      showMessage(Pioo.getText("ALL_EGGS"),0x202088);
      pendingAction = 7778;
    }
  }

  /**
   * Starts the death sequence: play stops, the camera moves up, pendingMove becomes 3333 so render
   * draws the burst, a life is taken, and either a restart (7777) or game over (7789) is queued.
   */
  public void loseLife() {
    loadingLevel = true;
    canPlay = false;
    pendingState = stateTimeOver;
    // The time-over sound plays only when time ran out and a life is still left to lose.
    if (timeLeft <= 0 && lives > 0)
       {
       playTone(stateTimeOver, 1);
       }

    //scroll map upward to see the player dying
    updateCamera(playerPixelX, playerPixelY - (screenHeight / 2));
    // The camera target is half a screen above the player, so the rising death sprite from
    // drawBurst stays in view.
    updateScroll(false);
    // setAction ignores this when pendingMove is already 3333 and an action is queued, so a second
    // loss during the burst does not restart it.
    setAction(3333);

    // Lives go down only when cheatMode is 0.
    if (Pioo.cheatMode == 0)
			{
			lives--;
			}

    updateHudText();

    // Only exactly zero ends the game; with cheatMode set, lives never fall, so it cannot reach
    // zero here.
    if (lives == 0) {
      hurrying = false;
      pendingState = stateGameOver;
      if (timeLeft <= 0)
         {
         playTone(stateGameOver, 1);
         }

      pendingAction = 7789;
      showMessage(Pioo.getText("GAME_OVER"), 0x000000);
    } else {
      //restart this map
      if (timeLeft <= 0) {
         showMessage(Pioo.getText("TIME_OVER"), 0xaa0000);
         pendingAction = 7777;
      } else {
      showMessage(Pioo.getText("ARGH"),0xaa0000);
      pendingAction = 7777;
      }
    }
  }

  /**
   * Runs a queued outcome code. run calls it with _level 0 when a message ends; _level is used
   * only by 7791.
   */
  public void onPointerReleased(int _action, int _level) {
    //action from delayed message
    pendingAction = 0;
    switch (_action)
        {
      case 7777:
      //restart this level
      loadLevel(game.levels.getCurrentLevel());
      break;
      // Loads the next index. completeLevel queues this only when the current level is not the
      // last.
      case 7778:
      loadLevel(game.levels.getCurrentLevel() + 1);
      break;
			case 7780:
            loseLife();
            break;
      case 7789:
      case 7889:
      // A score that qualifies is handed to the high-score list with the current level; otherwise
      // screen 0 is shown.
      stop();
      // stop() is called first so the loop stops before the screen changes.
      if (game.highScores.isHighScore(score)) {
          game.highScores.submit(game.levels.getCurrentLevel(), score);
      } else {
          game.showScreen(0, 0);
      }
      break;
      // Flips between full- and half-size cells, subject to the one-second guard in toggleZoom.
      case 7790:
      toggleZoom(!zoomedIn);
      break;
      case 7791:
      // With no levels available, screen 3 is shown instead of loading _level.
      if (game.levels.getAvailableCount() <= 0)
         {
         game.showScreen(3,
                 0);
         }
      else
         {
         loadLevel(_level);
         }
      break;
			case 7793:
      completeLevel();
      break;
			}
  }

/**
 * The HUD text is rebuilt so the new score shows on the next frame.
 */
public void addScore(int points)
    {
    score += points;
    updateHudText();
    }

  /**
   * Moves the item at the source cell one step into the target cell, or removes and scores it when
   * the target holds the edge tile 14.
   */
  public void moveItem(int _sourceCol, int _sourceRow, int _targetCol, int _targetRow) {
    byte targetType = board[_sourceCol+(_sourceRow*11)];
    byte dropType = board[_targetCol+(_targetRow*11)];
    // Both types are read before any write, because the source cell is cleared in both branches.
    if (dropType == 14) {
      //pushed into the special edge, remove object
      pendingState = stateSpecial;
      // Tile 4 costs a life; 5 and 9 give 100 points; 6 and 7 count as eggs worth 500, with 7
      // worth 1000 in all; 10 adds a life; 11 adds time.
      switch (targetType) {
        case 4:
          loseLife();
          break;
        case 5:
        case 9:
          pendingState = stateScore;
          addScore(100);
          showMessage("100 " + Pioo.getText("POINTS") + "!", 0x2088AA);
          break;
        case 6:
        case 7:
          pendingState = stateScore;
          addScore(500);

          if (targetType == 7)
             {
             addScore(500); //extra points
             }

          //counts as an egg
          eggsEaten++;
          // countEggs still sees the egg being removed, so 3 eggs on the board before the push
          // give "2 eggs left"; if it returns 1, that was the last egg and the level is complete.
          int eggsLeft = countEggs();
          if (eggsLeft > 1) {
            showMessage((eggsLeft - 1)+" "+Pioo.getText("EGGS_LEFT"), 0x202088);
          } else {
            completeLevel();
          }
          break;
        case 10:
          //bonus life
          pendingState = stateScore;
          // Lives have no upper limit.
          lives++;
          showMessage(Pioo.getText("BONUS_LIFE"), 0xBB2288);
          break;
        case 11:
          //bonus time
          pendingState = stateScore;
          // 75 ticks at 200 ms is 15 seconds, capped at the level's starting time.
          timeLeft = timeLeft + 75;
          if (timeLeft >= maxTime) {
            timeLeft = maxTime;
          }
          showMessage(Pioo.getText("TIME_EXTENDED"), 0x2088AA);
          break;
      }
      // Only the source is cleared; the edge tile keeps its value, so it still removes later
      // items.
      board[_sourceCol+(_sourceRow*11)] = 0;
    } else {
      // A state already set, for example by an outcome this tick, is kept; otherwise the default
      // push sound is queued.
      if (pendingState < 0) //not set by event above
         {
         pendingState = defaultState;
         }
      board[_targetCol+(_targetRow*11)] = targetType; //move block
      board[_sourceCol+(_sourceRow*11)] = 0; //blank piece
    }

    //stop carrying when pushing blocks
    if (carrying) {
      // Every push ends carrying and stops the held direction, so the player must switch carrying
      // on again to push once more.
      carrying = false;
      setAction(5555);
    }
  }


  /**
   * Checks whether the player can enter the cell, pushing carried items along the direction
   */
  private boolean tryPush(int x, int y, int direction){
    // The grid edge counts as solid, so a push chain that would leave the grid fails as a whole.
    if (x < 0 || y < 0 || x >= 11 || y >= 11)
       {
       return false; //outside map
       }
    // The caller must pass a direction code from 100 to 103 for items to move; any other code lets
    // the player pass only walkable cells.
    int cellType = board[x + (11 * y)];

    switch (cellType)
            {
			// Tiles 1, 2, 3, 8 and 13 always block.
			case 1:
			case 2:
			case 3:
			case 8:
			case 13:
				return false;
			// Items block unless the player is carrying. While carrying, the cell beyond in the
			// push direction is tested first by a recursive call.
			case 4:
			case 5:
			case 6:
			case 7:
			case 9:
			case 10:
			case 11:
				//items can only be moved while carrying
				if (carrying)
				{
					// The farthest item moves first. Pushing left with items at columns 4 and 3
					// and an empty column 2 moves 3 to 2 and then 4 to 3, and the player's target
					// becomes column 4.
					switch (direction)
					{
						case 100:
							if (tryPush(x-1,y,direction) == true)
							{
								moveItem(x, y, x-1, y);
								return true;
							}
							return false;
						case 101:
							if (tryPush(x+1,y,direction) == true)
							{
								moveItem(x, y, x+1, y);
								return true;
							}
							return false;
						case 102:
							if (tryPush(x,y-1,direction) == true)
							{
								moveItem(x, y, x, y-1);
								return true;
							}
							return false;
						case 103:
							if (tryPush(x,y+1,direction) == true)
							{
								moveItem(x, y, x, y+1);
								return true;
							}
							return false;
						default:
							return false;
					}
				} else
				{
					//  --- just stop
					return false;
				}
			// Covers 0, the start tile 12 and the edge tile 14, so the player can also step onto
			// the edge.
			default:
				//--- looks walkable
				return true;
			}
  }

  /**
   * Sets the cell the player walks toward. Outside the editor, stepPlayer slides the drawn
   * position there over the following ticks.
   */
  public void setTargetCell(int _col, int _row, int _action) {
    targetCol = _col;
    targetRow = _row;
    // Uses the current cell size, so toggleZoom must call this again after changing the size.
    targetPixelX = targetCol * cellWidth;
    targetPixelY = targetRow * cellHeight;

		//no animation of stepping with editor
		if (game.editMode)
		{
			// In the editor the pixel position is set from the player's current cell straight
			// away, with no slide.
			playerPixelX = targetCol;
			playerPixelY= targetRow;
			syncPixelsFromCell();
		}
  }

  public int mapSpriteCode(int action, int spriteCode) {
    // A result of -1 tells stepPlayer to keep the current frame, for example for an idle action
    // while the cooldown still runs.
    int code = -1;

    // Each direction flips between its two frames each tick, giving a two-frame walk.
    if (action == 5555 && moveCooldown == 0) {
      //idle sprite once the cooldown has run out
      switch (spriteCode) {
        // Frames 104 and 105 map to idle frame 101 and every other frame to 100, so the idle pose
        // follows the last walking direction.
        case 104:
        case 105:
          code = 101;
          break;
        default:
          code = 100;
          break;
      }
    } else {
      switch (action) {
        // Calling this each tick while moving left switches between frames 108 and 109.
        case 100:
          if (spriteCode == 108) {
            code = 109;
          } else {
            code = 108;
          }
          break;
        case 101:
          if (spriteCode == 106) {
            code = 107;
          } else {
            code = 106;
          }
          break;
        case 102:
          if (spriteCode == 104) {
            code = 105;
          } else {
            code = 104;
          }
          break;
        case 103:
          if (spriteCode == 102) {
            code = 103;
          } else {
            code = 102;
          }
          break;
        // The death action picks frame 111 and does not alternate.
        case 3333:
          code = 111;
          break;
        default:
          code = -1;
          break;
      }
    }

    return code;
  }

  /**
   * Called once per tick by run with pendingMove, and directly by onKeyPressed for an instant
   * response. It moves the drawn position toward the target, picks the frame and, when allowed,
   * tries the next cell in the action's direction.
   */
  private synchronized void stepPlayer(int action)
  {
    //Called each game tick to interpolate between cells
    syncCellFromPixels();

    // A change of rounded cell counts as a move, and the camera starts following the player.
    if (lastCol == playerCol && lastRow == playerRow) {
      playerMoved = false;

    } else {
      playerMoved = true;
      updateCamera(playerPixelX, playerPixelY);
    }
    // With 24-pixel cells a step takes six ticks of 4 pixels. Moving right from 48, the rounded
    // cell becomes 3 at x = 60, halfway, so a held key sets the next target then and walking does
    // not pause. Once within 4 pixels of the target, the position snaps to it.
    lastCol = playerCol;
    lastRow = playerRow;

    //Move toward x destination
    if (Math.abs(playerPixelX - targetPixelX) < 4) {
      //Snap to grid
      playerPixelX = targetPixelX;
    } else if (playerPixelX > targetPixelX) {
        playerPixelX -= 4;//left
    } else if (playerPixelX < targetPixelX) {
        playerPixelX += 4;//right
    }

    //Move toward y destination
    if (Math.abs(playerPixelY - targetPixelY) < 4) {
      //Snap to grid
      playerPixelY = targetPixelY;
    } else if (playerPixelY > targetPixelY)
    {
        playerPixelY -= 4;//up
    } else if (playerPixelY  < targetPixelY) {
        playerPixelY += 4;//down
    }

    // After a key is released the walk animation goes on until the player reaches the cell or the
    // cooldown runs out.
    if (action != 5555 || moveCooldown == 0 || playerPixelX == targetPixelX && playerPixelY == targetPixelY)
		{
      movingAction = action;
    }

    int code = mapSpriteCode(movingAction, spriteCode);
    if (code != -1) {
      spriteCode = code;
    }
    // A move is tried only for a new action or after entering a new cell. That stops a held key
    // from setting a new target on every tick, while still letting the player walk on from cell to
    // cell.
    if (action != lastAction || playerMoved) {
      switch (action) {
        case 100://left
          if (tryPush(playerCol - 1, playerRow, action) == true) {
            setTargetCell(playerCol - 1, playerRow, action);
          }
          break;
        case 101://right
          if (tryPush(playerCol + 1, playerRow, action) == true) {
            setTargetCell(playerCol + 1, playerRow, action);
          }
          break;
        case 102://up
          if (tryPush(playerCol, playerRow - 1,action)== true) {
            setTargetCell(playerCol, playerRow - 1, action);
          }
          break;
        case 103://down
          if (tryPush(playerCol, playerRow + 1,action)== true) {
            setTargetCell(playerCol, playerRow + 1, action);
          }
          break;
      }
    }

    // During hurry the queued state sounds are dropped, so they do not cut across the hurry sound.
    if (!hurrying)
       {
       if (pendingState >= 0)
          {
          playTone(pendingState, 1);
          }
       }

    // Cleared every tick, so a state sound plays at most once.
    pendingState = -1;

    // Compared on the next call, together with playerMoved.
    lastAction = action; //prevent same move being made next tick

  }

  /**
   * Sets the camera target for the given board position and chooses the scroll step; updateScroll
   * then moves the view.
   */
  private void updateCamera(int playerX, int playerY)
  {
    try {
      //Updates the target position for the game world camera
        if (pendingMove != 3333)
        {
					// Skipped during the death burst, so the raised target set by loseLife stays.
					centerX = screenWidth/2;
					centerY = screenHeight/2;
          // The 8-pixel margin centres a board that is slightly larger than the screen; for
          // example, a 132-pixel board on a 128-pixel screen is centred at -2.
          if (screenWidth >= boardWidth - 8 && screenHeight >= (boardHeight - 8))
          {
						//board fits on screen, keep centered
						targetViewX = (screenWidth - boardWidth) / 2;
						targetViewY = (screenHeight - boardHeight) / 2;
          }
					else
					{
						// Puts the middle of the player's cell at the screen centre; with a
						// 128-pixel screen, 24-pixel cells and the player at 48, the target is -48
						// + 64 - 12 = 4.
						targetViewX = ((playerX*-1)+centerX)-cellSize/2;
						targetViewY = ((playerY*-1)+centerY)-cellSize/2;
					}
        }

      // The camera holds still during the movement cooldown and then follows at 2 pixels per tick.
      if (moveCooldown != 0)
      {
        scrollStepX = 0;
        scrollStepY = 0;
      }else
      {
        scrollStepX = 2;
        scrollStepY = 2;
      }
    }
    catch (Exception ignored){}
  }

  /**
   * Moves the view toward its target, snapping when reset is true, then works out the first
   * visible column and row for drawBoard.
   */
  public void updateScroll(boolean reset)
  {
    if (reset)
    {
      //snap for instant effect
      viewX = targetViewX;
      viewY = targetViewY;
    }
    else
    {
      //needs to be fast transition
      if (Math.abs(viewX - targetViewX) >= scrollThreshold - cellWidth)
			{
        // With a 48-pixel threshold and 24-pixel cells, any gap of 24 pixels or more uses 4-pixel
        // steps, even while updateCamera had set the step to 0.
        scrollStepX = 4;
      }
      if (Math.abs(viewY - targetViewY) >= scrollThreshold -cellHeight)
			{
        scrollStepY = 4;
      }
      // A gap smaller than one step snaps, so the view never overshoots its target.
      if (viewX != targetViewX)
      {
        //Move towards x destination
        if (Math.abs(viewX - targetViewX) < scrollStepX) {
            //Snap to grid
          System.out.println("Force X from:"+viewX+" to "+targetViewX);
          viewX = targetViewX;
        }
        else if (viewX > targetViewX)
        {
            viewX = viewX - scrollStepX;//left
        }
        else
        {
            viewX = viewX + scrollStepX;//right
        }
      }
      if (viewY != targetViewY)
      {
        //Move towards y destination
        if (Math.abs(viewY - targetViewY) < scrollStepY) {
            //Snap to grid
          System.out.println("Force Y from:"+viewY+" to "+targetViewY);
          viewY = targetViewY;
        }
        else if (viewY > targetViewY)
        {
            viewY = viewY - scrollStepY;//up
        }
        else
        {
          viewY = viewY + scrollStepY;//down
        }
      }
    }
    // A view at -50 with 24-pixel cells gives 50 / 24, so column 2 is the first drawn. A positive
    // view offset gives 0 or a negative value, which is clamped to 0.
    firstCol = (viewX / cellWidth) * -1;
    firstRow = (viewY / cellHeight) * -1;

    if (firstCol < 0) {
      firstCol = 0;
    }
    if (firstRow < 0) {
      firstRow = 0;
    }
  }

  /**
   * Releasing a direction key stops the move and ends carrying; the editor ignores key releases.
   */
  public void onKeyReleased(int _keycode)
  {
    if (game.editMode)
       {
       return;
       }
    switch (_keycode)
     {
      //direction keys
      case 100:
      case 101:
      case 102:
      case 103:
        clearAction();
        break;
    }
  }

  /**
   * Sets the next move and keeps lastMove for the carrying toggle.
   */
  private void setAction(int _action) {
    // While the death burst waits for its message, no action can replace it.
    if (pendingMove == 3333 && pendingAction != 0) {
      return;
    }

    // Any real action, the death code included, restarts the 60-tick cooldown.
    if (_action != 5555) {
      moveCooldown = defaultMoveCooldown;
    }

    // The old value is kept in lastMove only if it was a direction.
    if (pendingMove == 103 || pendingMove == 102 || pendingMove == 100 || pendingMove == 101) {
      lastMove = pendingMove;
    }

    pendingMove = _action;
  }

  /**
   * Idle and not carrying.
   */
  private void clearAction()
  {
    setAction(5555);
    carrying = false; //back to normal when are not moving
  }

	/**
	 * In the editor a tap sets the tapped cell to the selected tile; during play it pauses and
	 * leaves through commitLevel.
	 */
	public void onPointerPressed(int _x, int _y)
	{
		if (game.editMode)
		{
			//set the tile at the point clicked
			int actualWidth = _x - (screenWidth - boardWidth)/2;
			int actualHeight = _y - (screenHeight - boardHeight)/2;
			// Taps are measured from the board's centred position, not from viewX. With a
			// 128-pixel screen and 12-pixel cells the board starts at -2, so a tap at x = 50 maps
			// to column 52 / 12 = 4.
			int cellX = actualWidth/cellWidth;
			int cellY = actualHeight/cellHeight;
			if (actualWidth >= 0 && actualHeight >= 0 && cellX < 11 && cellY < 11)
			{
				setTile(cellX,cellY,selectedTile);
			}
		}
		else
		{
			commitLevel();
		}
	}

	/**
	 * Writes a tile into the board. Tiles 8 and 12 are removed from the rest of the board first,
	 * so each appears at most once.
	 */
	public void setTile(int _cellX,int _cellY, byte _tile)
	{
		if (_tile == 8 || _tile == 12)
		{
			//only one of these tiles per level
			LevelData.clearTile(board, _tile);
		}

		board[_cellX+(_cellY*11)] = _tile;

		// Moving the special tile updates specialX and specialY for drawBoard, and
		// LevelData.update is applied to the board.
		if (_tile == 8)
		{
			specialX = _cellX;
			specialY = _cellY;
			LevelData.update(board);
		}
	}

	public void onKeyRepeated(int keycode)
  {
  }


  /**
   * Handles a key press. A key pressed while paused commits first and is then handled like any
   * other key. Keys are ignored while an outcome waits or a transition runs, go to the editor when
   * edit mode is on, and otherwise drive play.
   */
  public void onKeyPressed(int keycode)
  {
    if (paused) {
      commitLevel();
    }
    if (pendingAction != 0)
       return;

    if (transitionTimer != 0)
       return;

		if (game.editMode)
		{
			//editor keys
			switch (keycode)
			{
				// The editor cursor moves one cell at a time and stays within columns and rows 0
				// to 10.
				case 100:
					if (playerCol > 0) {
						setTargetCell(playerCol - 1, playerRow, 5555);
					}
					break;
				case 101:
					if (playerCol < 10) {
						setTargetCell(playerCol + 1, playerRow, 5555);
					}
					break;
				case 102:        //up
					if (playerRow > 0) {
						setTargetCell(playerCol, playerRow - 1,5555);
					}
					break;
				case 103:        //down
					if (playerRow < 10) {
						setTargetCell(playerCol, playerRow + 1,5555);
					}
					break;
				case 104:
					setTile(playerCol, playerRow, selectedTile);
					break;
				case 105:
				case 106:
					//back to menu
					commitLevel();
					break;
				case 200:
					toggleZoom(!zoomedIn);
					break;
				// Level time stays between LevelData.minTime and 250.
				case 201:
					//less time
					if (LevelData.getTime(board) > LevelData.minTime)
					{
						LevelData.setTime(board, LevelData.getTime(board)-1);
					}
					break;
				case 203:
					//more time
					if (LevelData.getTime(board) < 250)
					{
						LevelData.setTime(board, LevelData.getTime(board)+1);
					}
					break;
				//Previous tile
				case 207:
					// The selected tile stays within 0 to 12.
					if (selectedTile > 0)
					{
						selectedTile--;
					}
					break;
				//next tile
				case 209:
					if (selectedTile < 12)
					{
						selectedTile++;
					}
					break;
			}
			return;
		}

    switch (keycode)
    {
			//direction keys
      case 100:
      case 101:
      case 102:
      case 103:
				// Direction keys do nothing during the death burst. Otherwise stepPlayer runs at
				// once, before setAction updates pendingMove for the loop.
				if (pendingMove != 3333)
				{
					stepPlayer(keycode);
					setAction(keycode);
				}
        break;

			case 105:
			case 106:
				commitLevel();
				break;
			case 200:
				toggleZoom(!zoomedIn);
				break;
			case 203:
				// Only in cheat mode: 7793 calls completeLevel once the message ends.
				if (Pioo.cheatMode == 1)
				{
					//skip level: complete it after the message
					pendingAction = 7793;
					showMessage("SKIPPING LEVEL!", 0x2088AA);
				}
				break;

      default:
        //any other key toggles carrying
        if (carrying)
				{
          carrying = false;
          setAction(5555);
        }
				else
				{
          // Carrying resumes the last direction, so pressing another key while walking starts
          // pushing the same way.
          carrying = true;
          setAction(lastMove);
        }
        break;
    }
  }

  /**
   * Sends the hurry code to the host first. In the editor it stores the board into the current
   * level's array and shows screen 6; during play it pauses and shows screen 4.
   */
  public void commitLevel() {
		hostSignal(hostEventHurry);

		if (game.editMode)
		{
			//store board changes
			LevelData.update(board);
			// Copies into the array that getLevel returns, so the edited level replaces that
			// stored level in place.
			System.arraycopy(board, 0, game.levels.getLevel(game.levels.getCurrentLevel()), 0, board.length);
			game.showScreen(6,
							0);
		}
		else
		{
			setHidden(true);
			game.showScreen(4,
							0);
		}
  }

  /**
   * Pausing and resuming both end any move and carrying, so a key held across a pause does not
   * keep walking. The canvas repaints at once, since the loop skips updates while paused.
   */
  public void setHidden(boolean _hidden) {
    paused = _hidden;
    clearAction();
    pendingMove = 5555;
    repaintCanvas();
  }

  public void toggleZoom(boolean unzoom) {
    // Calls within 1000 ms of the previous zoom change are ignored.
    if (System.currentTimeMillis() - lastZoomTime < 1000)
		{
			System.out.println("Too much zooming...");
			return;
		}

    lastZoomTime = System.currentTimeMillis();

    // Forces the next stepPlayer to treat the position and action as new, since the cell
    // coordinates now use a different size.
    lastCol = 1000;
    lastRow = 1000;
    lastAction = 1000;

		// true selects full-size cells with sheet offset 0; false selects half-size cells with
		// offset 6.
		if (unzoom)
		{
			cellSize = baseCellSize;
			spriteOffsetX = 0;
			spriteOffsetY = 0;
		}
		else
		{
			cellSize = halfBaseCellSize;
			spriteOffsetX = 6;
			spriteOffsetY = 6;
		}

    cellWidth = cellSize;
    cellHeight = cellSize;
    zoomedIn = unzoom;

		//update grid sizes

    boardWidth = 11 * cellWidth;
    boardHeight = 11 * cellHeight;

    //Used in rendering
    visibleCols = screenWidth / cellWidth + 1;
    // With a 128-pixel screen, 24-pixel cells give 6 visible columns and 12-pixel cells give 11,
    // the cap.
    visibleRows = screenHeight / cellHeight + 1;

    if (visibleCols > 11)
       {
       visibleCols = 11;
       }

    if (visibleRows > 11)
       {
       visibleRows = 11;
       }
    //jump to the cell when changing zoom
    setTargetCell(playerCol, playerRow, 5555);
    // Snaps the player to its cell at the new size instead of letting it slide there.
    syncPixelsFromCell();

    scrollThreshold = cellWidth * 2;
    updateCamera(playerPixelX, playerPixelY);
    // The camera jumps to its new target, with the threshold first set to two of the new cells.
    updateScroll(true);
  }

    /**
     * Sets the clip, trimming negative left and top edges so the clip starts on screen; it adds
     * one pixel to each size when clipPadding is 1.
     */
    public void setClipRect(Graphics g, int x, int y, int width, int height)
    {
        // A clip at x = -5 with width 24 becomes x = 0 with width 19.
        if (x < 0)
        {
            width += x;
            x = 0;
        }
        if (y < 0)
        {
            height += y;
            y = 0;
        }

        if (Pioo.clipPadding == 1) {
            g.setClip(x, y, width + 1, height + 1);
        } else {
            g.setClip(x, y, width, height);
        }
    }

  public void render(Graphics g){
    // The pause screen uses font, which showMessage creates.
    if (paused) {
      setClipRect(g,0,0,screenWidth,screenHeight);
      //cover game with grey screen
      g.setColor(100, 100, 150);
      g.fillRect(0, 0, screenWidth, screenHeight);
      //draw centered text message
      g.setColor(255,255,255);
      g.setFont(font);
      g.drawString(pausedText, (screenWidth/2)-(font.stringWidth(pausedText)/2), (screenHeight/2) + fontHeight, 0);
    } else {
      // Nothing is drawn until the sprite sheet has loaded.
      if (spriteSheet == null)
      {
        //things not ready for render
        return;
      }

      //Start by clearing the screen
      lastRenderTime = System.currentTimeMillis();
      setClipRect(g,0, 0, screenWidth, screenHeight);
      // Mono displays get a white surround, others green.
      if (Pioo.displayMode == Pioo.monoDisplayMode) {
          g.setColor(255, 255, 255);
      } else {
		  g.setColor(72, 161, 76);
      }
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(backgroundColor);

			// Board background and a one-pixel black frame around the 11 by 11 area.
			g.fillRect(viewX,viewY,cellWidth*11,cellHeight*11);
			//black border around game board
			g.setColor(0, 0, 0);
			g.drawRect(viewX - 1, viewY - 1, (cellWidth*11)+2, (cellHeight*11)+2);

      drawBoard(g);

      if (!game.editMode)
      {
        // During the death sequence the burst replaces the player sprite.
        if (pendingMove == 3333)
        {
          drawBurst(g);
        }
        else
        {
          drawCodedSprite(g);
        }
      }

      if (zoomedIn && !game.editMode) {
        drawLives(g);
      }

      // The transition is drawn over the board but under the message, so the level banner shows
      // through the closing bars.
      if (transitionTimer != 0)
      {
        drawTransition(g, transitionStyle);
      }

      if (messageTimer != 0) {
        drawMessage(g);
      }

			if (game.editMode)
			{
				drawPlayerHud(g);
			}
			else
			{
				drawBottomBar(g);
			}
    }
  }

  public void drawTransition(Graphics g, int transitionType)
  {
    setClipRect(g,0,0,screenWidth,screenHeight);
    g.setColor(0, 0, 64);
    //percentage of the transition left
    int c = (transitionTimer * 100) / transitionLength;
    // c is the percentage left, falling from 100 to 0 as the timer counts down, so the bars shrink
    // and show the board. With a 128-pixel screen and half the timer left, side bars are 32 pixels
    // wide.
    int ph = screenWidth / 2;
    int pv = screenHeight / 2;
    int t = 0;
    int maxWidthDivisions = 8;

    switch (transitionType)
    {
      case 0:
        //side bars
        {
          t = (ph * c) / 100;

          g.fillRect(0, 0, t, screenHeight);
          g.fillRect(screenWidth - t, 0, ph, screenHeight);
          break;
        }
      case 1:
        //top and bottom bars
        t = (pv * c) / 100;
          g.fillRect(0, 0, screenWidth, t);
          g.fillRect(0, screenHeight-t, screenWidth, screenHeight);
        break;
      case 2:
        //vertical stripes
        t = screenWidth / maxWidthDivisions;
        for (int n = 0; n < maxWidthDivisions; n++) {
          // Eight stripes each 16 pixels apart on a 128-pixel screen; at 50 percent each is 8
          // pixels wide.
          g.fillRect(n*t,0,(t * c)/100, screenHeight);
        }
        break;
      case 3:
        //horizontal stripes
        t = screenHeight / maxWidthDivisions;
        for (int n = 0; n < maxWidthDivisions; n++)
        {
          int s = (t * c)/100;
          g.fillRect(0,n*t, screenWidth, s);
        }
        break;
      case 4:
        //checker
        t = screenWidth / maxWidthDivisions;
        for (int xi = 0;xi < maxWidthDivisions;xi++)
        {
          for (int yi = 0;yi < maxWidthDivisions;yi++)
          {
            // An 8 by 8 grid of squares using the screen width for both axes, each shrinking
            // toward its top-left corner.
            int n = (t * c)/100;
            g.fillRect(xi*t,yi * t, n, n);
          }
        }
        break;
    }
  }

  /**
   * Draws sheet frame (spriteCol, spriteRow), spanning spriteCols by spriteRows cells, at a board
   * position. It skips frames that start past the right or bottom edge or lie wholly off the left
   * or top.
   */
  public void drawSpriteAt(Graphics g,int xp,int yp) {
    drawX = viewX+xp;
    drawY = viewY+yp;
    //skip sprites beyond the right or bottom edge
    if (drawX >= screenWidth || drawY >= screenHeight) {
      return;
    }

    spriteWidth = cellWidth * spriteCols;
    spriteHeight = cellHeight * spriteRows;
    //spriteOffsetX, spriteOffsetY handle the coordinates of the source sprite
    if (drawX > (0-spriteWidth) && drawY > (0-spriteHeight))
    {
      setClipRect(g,drawX,drawY,spriteWidth,spriteHeight);
      // The whole sheet is drawn, shifted so that the wanted cell falls inside the clip. With
      // 24-pixel cells, frame (3, 1) and offset 0, the sheet is drawn at drawX - 72, drawY - 24.
      g.drawImage(spriteSheet,drawX - (cellWidth * ((spriteCol)+spriteOffsetX)),drawY - (cellHeight * ((spriteRow)+spriteOffsetY)), 0);
    }
  }

  /**
   * Picks the sheet cell for a board value. spriteCol -1 means nothing is drawn, and values
   * outside 0 to 14 leave the previous frame in place.
   */
  public void setSpriteFor(int cellValue) {
    //reset multi-block sprite
    spriteCols = 1;
    spriteRows = 1;

    switch (cellValue) {
      case 0:
      case 13:
      case 14:
        //not drawn
        spriteCol = -1;
        spriteRow = -1;
        break;
      case 1:
        spriteCol = 0;
        spriteRow = 0;
        break;
      case 2:
        spriteCol = 1;
        spriteRow = 0;
        break;
      case 3:
        spriteCol = 2;
        spriteRow = 0;
        break;
      case 4:
        spriteCol = 3;
        spriteRow = 0;
        break;
      case 5:
        spriteCol = 4;
        spriteRow = 0;
        break;
      case 6:
        spriteCol = 5;
        spriteRow = 0;
        break;
      case 7:
        spriteCol = 6;
        spriteRow = 0;
        break;
      case 8:
        //special, covers 3x2 cells
        spriteCol = 0;
        spriteRow = 1;
        spriteCols = 3;
        spriteRows = 2;
        break;
      case 9:
        spriteCol = 8;
        spriteRow = 0;
        break;
      case 10:
        spriteCol = 8;
        spriteRow = 2;
        break;
      case 11:
        spriteCol = 8;
        spriteRow = 1;
        break;
      case 12:
				// The start tile is shown only in the editor; during play it looks like floor.
				if (game.editMode)
				{
					//show player start in editor
					spriteCol = 3;
					spriteRow = 1;
				}
				else
				{
					spriteCol = -1;
					spriteRow = -1;
				}
        break;
    }

  }

  /**
   * Draws the visible grid cells, then the special tile over its 3 by 2 area, then up to three
   * frames on it for eggs eaten.
   */
  public void drawBoard(Graphics g) {
		//draw all board squares from the visible area
    for (int y = 0;y!=visibleRows;y++) {
      cellRow = firstRow + y;
      for (int x = 0;x!=visibleCols;x++) {
        cellCol = firstCol + x;
        // Row-major index, matching the board layout.
        int index = cellRow * 11 + cellCol;

        // Only values 1 to 12 inside the grid are drawn. The column check stops a cell past column
        // 10 from wrapping into the next row.
        if (index < board.length && board[index] >= 1 && board[index] <= 12 && cellCol < 11 && cellRow < 11) {
              cellDrawX = viewX+(cellCol*cellWidth);
              cellDrawY = viewY+(cellRow*cellHeight);
              setSpriteFor(board[index]);
              if (spriteCol != -1) {
                setClipRect(g,cellDrawX,cellDrawY,cellWidth,cellHeight);
                g.drawImage(spriteSheet,cellDrawX - (cellWidth * ((spriteCol)+spriteOffsetX)),cellDrawY - (cellHeight * ((spriteRow)+spriteOffsetY)), 0);
              }
        }
      }
    }

    //draw the special over its cells
    if (specialX >= 0) {
      // The special is drawn after the grid so it covers the cells to its right and below.
      cellDrawX = viewX+(specialX*cellWidth);
      cellDrawY = viewY+(specialY * cellHeight);
      setSpriteFor(8);
      setClipRect(g,cellDrawX,cellDrawY,cellWidth * spriteCols,cellHeight * spriteRows);
      g.drawImage(spriteSheet,cellDrawX - ((cellWidth) * ((spriteCol)+spriteOffsetX)),cellDrawY - (cellHeight * ((spriteRow)+spriteOffsetY)), 0);
    }

		//one frame per egg eaten, drawn on the special
		if (eggsEaten >= 1) {
      // When zoomed out, the egg frames use sheet offset 15, 3 instead of 6, 6, and the offset is
      // set back afterwards.
      if (zoomedIn == false)
			{
				spriteOffsetX = 15;
        spriteOffsetY = 3;
			}
      drawSpriteFrame(g, (specialX + 1) * cellWidth, specialY * cellHeight, 1, 3, 1, 1);
    }
    if (eggsEaten >= 2) {
      drawSpriteFrame(g, specialX*cellWidth, specialY*cellHeight, 0, 3, 1, 1);
    }
    if (eggsEaten >= 3) {
      drawSpriteFrame(g, (specialX + 2) * cellWidth, specialY * cellHeight, 2, 3, 1, 1);
    }

    // Puts back the half-size offset that the egg frames changed.
    if (zoomedIn == false && eggsEaten > 0) {
      //reset offset to the zoomed out one
      spriteOffsetX = 6;
      spriteOffsetY = 6;
    }

  }

  /**
   * Editor overlay: the selected tile at the cursor, a yellow box, the tile number with a shadow,
   * and the level time at the top left.
   */
  public void drawPlayerHud(Graphics g)
	{
		setSpriteFor(selectedTile);
		if (spriteCol != -1)
		{
			drawSpriteAt(g, playerCol * cellWidth,playerRow * cellHeight);
		}

		setClipRect(g,0,0,screenWidth,screenHeight);
		g.setColor(255,255,0);
		//selection box
		g.drawRect(viewX + playerCol *cellWidth, viewY + playerRow *cellHeight, cellWidth, cellHeight);
		g.setFont(smallFont);

		g.setColor(0,0,0);
		g.drawString(""+selectedTile, viewX + playerCol * cellWidth + 1, viewY +     playerRow * cellHeight + 1 + fontHeight, 0);

		g.setColor(255, 255, 255);
		g.drawString(""+selectedTile, viewX + playerCol * cellWidth, viewY +     playerRow * cellHeight  + fontHeight, 0);

		//level time
		g.setColor(0, 0, 0);
		g.drawString(LevelData.getTime(board)+" sec", 5, 4 + fontHeight+1, 0);

		g.setColor(255, 255, 100);
		g.drawString(LevelData.getTime(board)+" sec", 4, 4 + fontHeight, 0);
	}

  /**
   * Maps the player's frame code to a 1 by 1 sheet cell and draws it at the player's pixel
   * position.
   */
  public void drawCodedSprite(Graphics g)
  {
    switch (spriteCode) {
      case 100:
        spriteCol = 3;
        spriteRow = 1;
        break;
      case 101:
        spriteCol = 3;
        spriteRow = 2;
        break;
      case 102:
        spriteCol = 4;
        spriteRow = 1;
        break;
      case 103:
        spriteCol = 4;
        spriteRow = 2;
        break;
      case 104:
        spriteCol = 5;
        spriteRow = 1;
        break;
      case 105:
        spriteCol = 5;
        spriteRow = 2;
        break;
      case 106:
        spriteCol = 6;
        spriteRow = 1;
        break;
      case 107:
        spriteCol = 7;
        spriteRow = 1;
        break;
      case 108:
        spriteCol = 6;
        spriteRow = 2;
        break;
      case 109:
        spriteCol = 7;
        spriteRow = 2;
        break;
      case 110:
        spriteCol = 3;
        spriteRow = 0;
        break;
      case 111:
        //death
        spriteCol = 7;
        spriteRow = 0;
        break;
    }
    spriteCols = 1;
    spriteRows = 1;

    drawSpriteAt(g,playerPixelX, playerPixelY);
  }

  /**
   * Draws a 4-pixel time bar at the bottom of the screen. It moves to the top when zoomed out and
   * the target row is 9 or lower, so it does not cover the player.
   */
  public void drawBottomBar(Graphics g){
    //====== HUD status bar bottom
    setClipRect(g,0,0,screenWidth,screenHeight);
    int y = (screenHeight - 4);

    if (zoomedIn == false && targetRow >= 9)
    {
      //dont cover the player in non-zoomed mode
      y = 0;
    }

    //background
    g.setColor(0, 0, 0);
    g.fillRect(0, y, screenWidth, 4);

    if (hurrying)
    {
      if (Pioo.displayMode == Pioo.monoDisplayMode)
      {
        //white flash
        g.setColor(255, 255, 255);
			}
      else
      {
        //red timer
        g.setColor(255, 0, 0);
      }
		}
    else
    {
      //yellow timer
      g.setColor(255, 255, 0);
    }

    if (barVisible)
    {
      // The fill is in proportion to the time left; at 50 percent on a 128-pixel screen it is (126
      // * 50) / 100 = 63 pixels wide.
      g.fillRect(1, y + 1, ((screenWidth - 2) * timePercent) / 100, 2);
    }

    // On mono displays the colour cannot show hurry, so the bar blinks by switching visibility on
    // each render.
    if (hurrying) {
      if (Pioo.displayMode == Pioo.monoDisplayMode) {
        barVisible = !barVisible;
      }
    }
  }

  /**
   * Life icons always use half-size cells whatever the zoom; with 12-pixel half cells, icon i
   * starts at x = 2 + 14 * i. The HUD text is right-aligned at the top with a one-pixel shadow.
   */
  public void drawLives(Graphics g){
		//draw one small icon per life
		spriteCol = 15;
		spriteRow = 7;
		drawY = 2;

		for (int i = 0; i != lives; i++) {
          drawX = 0 + 2 + ((halfBaseCellSize + 2) * (i));
          setClipRect(g, drawX, drawY, halfBaseCellSize, halfBaseCellSize);
          g.drawImage(spriteSheet, drawX - (halfBaseCellSize * (spriteCol)), drawY - (halfBaseCellSize * (spriteRow)), 0);
        }
		setClipRect(g,0,0,screenWidth,screenHeight);

		g.setFont(smallFont);

        g.setColor(0, 0, 0);
	    g.drawString(hudText, screenWidth - 3+1, 1, Graphics.TOP | Graphics.RIGHT);
	    g.setColor(255, 255, 255);
		g.drawString(hudText, screenWidth - 3, 0, Graphics.TOP | Graphics.RIGHT);
	}

  /**
   * Shows the value getCurrentLevel returns, not the 1-based number in the level banner.
   */
  public void updateHudText()
  {
      hudText = "L"+game.levels.getCurrentLevel() + " : " + score;
  }

  public void drawMessage(Graphics g) {
    setClipRect(g,0,0,screenWidth,screenHeight);
    g.setFont(font);

    g.setColor(255,255,255);
    // A white rounded box 2 pixels larger on each side frames the coloured 24-pixel-high box. The
    // text is then drawn twice, one pixel apart, to give a shadow.
    g.fillRoundRect(messageX-8-2,messageY-4-2,messageWidth+16+4,24+4,8,8);
    g.setColor(messageColor);
    g.fillRoundRect(messageX-8,messageY-4,messageWidth+16,24,8,8);
    if (Pioo.graphicsSize == 0) {
      g.setFont(smallFont);
    } else {
      g.setFont(font);
    }
    //with shadow
    g.setColor(0, 0, 0);
    g.drawString(message, messageX,messageY+1 + fontHeight, 0);
    g.setColor(255, 255, 255);
    g.drawString(message, messageX,messageY + fontHeight, 0);
  }

  /**
   * Death animation driven by messageTimer: the death frame rises from the player while icons
   * spread outward in the four diagonal directions.
   */
  public void drawBurst(Graphics g) {
    //uses the message timer to animate
    drawX = viewX+playerPixelX;
    drawY = viewY+playerPixelY;
    spriteCol = 7;
    spriteRow = 0;

    // Both spreads grow as the message runs down; at timer 25, forward is 5 and side is 10, and
    // the death frame is 40 pixels above the player.
    int forward = 30 - messageTimer;
    int side = (30 - messageTimer) * 2;

    spriteCols = 1;
    spriteRows = 1;

    drawSpriteAt(g,playerPixelX, playerPixelY - (side * 4));
    setClipRect(g,0,0,screenWidth,screenHeight);
    // Three horizontal by two vertical steps in each of four quadrants gives 24 icons or squares
    // per frame.
    for (int x = 1;x!=4;x++) {
      for (int y = 1;y!=3;y++) {
        if (iconImage != null)
        {
          g.drawImage(iconImage, drawX + x * forward, drawY + y * side, 0);
					g.drawImage(iconImage, drawX - x * forward, drawY - y * side, 0);
					g.drawImage(iconImage, drawX + x * forward, drawY - y * side, 0);
					g.drawImage(iconImage, drawX - x * forward, drawY + y * side, 0);
        }
				else
				{
					g.fillRect(drawX + x * forward, drawY + y * side, 4, 4);
					g.fillRect(drawX - x * forward, drawY - y * side, 4, 4);
					g.fillRect(drawX + x * forward, drawY - y * side, 4, 4);
					g.fillRect(drawX - x * forward, drawY + y * side, 4, 4);
				}

      }
    }
  }

  /**
   * Sets the frame and its size in cells, then draws it; the values stay set for later draws.
   */
  public void drawSpriteFrame(Graphics g, int atX, int atY, int fx, int fy, int dw, int dh) {
    spriteCol = fx;
    spriteRow = fy;
    spriteCols = dw;
    spriteRows = dh;
    drawSpriteAt(g,atX,atY);
  }

  public void updateTimer() {

    //count down every 200 milliseconds
    if (System.currentTimeMillis() - lastTickTime > 200) {
      // Counts at most once every 200 ms, five ticks a second. The stamp moves even when no
      // counting happens, so the first tick after a pause comes at least 200 ms later.
      lastTickTime = System.currentTimeMillis();
    } else {
      return;
    }

    try {
      // No countdown while play is off, paused or editing.
      if (!canPlay || paused) {
        return;
      }
      if (game.editMode) {
        return;
      }
      if (timeLeft > 0) {
        timeLeft--; //Count down
        // 55 ticks is 11 seconds. The hurry message and sound come only when hurry starts, not on
        // every tick.
        if (timeLeft <= 55)
				{
          hurrying = true;

					if (wasHurrying == false) {
            showMessage(Pioo.getText("HURRY"), 0xBB2288);
            playTone(hostEventHurry, 1);
          }
        }
        else
        {
					// Bonus time that lifts the timer above 55 ends hurry and signals the host.
					if (wasHurrying)
					{
						hostSignal(hostEventHurry);
					}
					hurrying = false;
        }
        wasHurrying = hurrying;

        // Running out of time costs a life only when no outcome is already queued, such as a level
        // just completed on the last tick.
        if (timeLeft <= 0) {
          if (pendingAction == 0)
          {
            //out of time
            loseLife();
          }
        }
      }

      // With 150 ticks left of 400, this gives 37 percent. A maxTime of 0 throws, and the empty
      // catch leaves timePercent unchanged.
      timePercent = (timeLeft * 100) / maxTime;
    } catch (Exception ex)
    {
    }
  }

  /**
   * Sound calls are sent only when Pioo.soundSupport is 1, by treating the canvas as a GameView.
   * clearHost passes a fixed negative duration to playTone.
   */
  public void clearHost()
  {
    if (Pioo.soundSupport == 1)
    {
      ((GameView)canvas).playTone(0,-100000);
    }
  }

  /**
   * Hands the path to the canvas as given.
   */
  public void loadSound(String filename)
  {
    if (Pioo.soundSupport == 1)
    {
      ((GameView)canvas).loadSound(filename);
    }
  }

  /**
   * Unlike clearHost and hostSignal, this also needs the game's sound setting to be on.
   */
  public void playTone(int code, int duration)
  {
    if (Pioo.soundSupport == 1)
    {
      if (game.soundOn)
      {
        ((GameView)canvas).playTone(code,duration);
      }
    }
  }

  /**
   * Sends the code through playTone with a fixed negative duration, whether or not game sound is
   * on.
   */
  public void hostSignal(int code)
  {
    //signals the host with the code
    if (Pioo.soundSupport == 1)
    {
      ((GameView)canvas).playTone(code,-100001);
    }
  }
}
