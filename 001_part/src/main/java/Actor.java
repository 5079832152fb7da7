/*
 * Drives one tile-based sprite through an integer state machine. spawn or place sets its tile and
 * pixel position, the start methods switch state and prime counters, and update, run once per
 * tick, advances whatever state is current. In state 3 step moves the sprite 4 pixels per tick
 * across a 16-pixel tile, checking GameCanvas tiles and actors at fixed points of the move to
 * trigger slides, fades, bursts, blocks and level changes. draw picks one 16x16 cell from a
 * vertical sprite strip using displayTile plus offsets for kind, direction and waiting.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor {
/**
 * Base strip row for each kind, added to displayTile in draw, so kind must stay within 0..19.
 */
private static final byte typeOffsets[] =
		{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 15, 16, 19, 21, 22, 23, 66, 81, 89, 97 };
/**
 * Unit x/y steps for directions 0..3: up, right, down, left, with y growing downward.
 */
private static final byte dirDeltas[][] = { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } };
/**
 * walkFrames and frameDurations are paired by index. State 1 shows walkFrames[i] for
 * frameDurations[i]+1 ticks, because the timer counts down to 0 before the next frame.
 */
private static final byte walkFrames[] = { 27, 25, 26, 25, 26, 25, 26, 25, 24 };
private static final byte frameDurations[] = { 6, 2, 2, 2, 2, 2, 2, 2, 50 };
/**
 * Frame cycles chosen by setDirection: even (vertical) directions use seqEven, odd ones seqOdd.
 * States 2 and 3 step through them.
 */
private static final byte seqEven[] = { 2, 1, 0, 0, 1, 2 };
private static final byte seqOdd[] = { 2, 0, 0, 1, 2 };
private static final byte fadeFrames[] = { 27, 27, 27, 27, 27, 27, 28, 29, 28, 29, 28, 29,
		28, 29, 28, 29, 30, 31, 32, 33, 34, 35, 36 };
private static final byte burstFrames[] = { 42, 42, 42, 42, 42, 42, 38, 38, 39, 39, 40, 40,
		41, 41, 41, 40, 40, 40, 41, 41, 41, 40, 40 };
private static final byte fallFrames[] = { 12, 13, 14, 12, 13, 14, 12, 13, 14, 12 };
/**
 * Pixel nudges for the hop in state 11. Entry 0 is applied by startHop and the rest together with
 * fallFrames, so both arrays need the same length (10).
 */
private static final byte hopDeltas[][] = { { 0, 2 }, { 2, 0 }, { 0, -2 }, { 0, -2 }, { -2, 0 },
		{ -2, 0 }, { 0, 2 }, { 0, 2 }, { 2, 0 }, { 0, -2 } };
private static final byte exitFrames[] =
		{ 105, 106, 105, 106 };

private Image image;
private byte frames[];

public int kind;
private boolean special;
public int state;
/**
 * -1 means nothing is carried. step reads it as a stored level on the ghost and as a level to
 * select on kind 11.
 */
public int carriedItem = -1;
public int actionType;
public int frameIndex;
public int timer;
public int target;
public int pixelX;
public int pixelY;
public int tileX;
public int tileY;
public int targetX;
public int targetY;
public int direction;
public int tileType;
private int nextTileType;
/**
 * reversed is the layer the actor stands on and alternate the layer of the move in progress; step
 * copies alternate into reversed on arrival.
 */
public boolean reversed;
public boolean alternate;
public boolean moving;
private int stepCounter;
public int displayTile;
/**
 * While positive, draw adds 12 to the frame row.
 */
private int waitTicks = 0;
/**
 * Set by moves and turns so that the next state-0 tick runs resetState once.
 */
private boolean restart = false;
public boolean visible;
public int index;
/**
 * Squared pixel thresholds for contact: 16 means |dy| < 4 and 144 means |dx| < 12.
 */
public static int collideYSq = 16;
public static int collideXSq = 144;

public Actor(int ind) {
	index = ind;
}

/**
 * Leaves target equal to the current tile so the actor is stationary. Pixel position is tile*16:
 * tile (3,5) gives (48,80), or (48,72) after the 8-pixel lift that every kind except 10, 11 and 12
 * gets.
 */
public void place(int tx, int ty, int dir) {
	tileX = tx;
	targetX = tx;
	tileY = ty;
	targetY = ty;
	tileType = GameCanvas.tileAt(tx, ty);
	direction = dir;
	pixelX = tx << 4;
	pixelY = ty << 4;
	if (kind != 10 && kind != 12 && kind != 11)
		pixelY -= 8;
	if (kind == 11 || kind >= 15)
		displayTile = 1;
	else
		displayTile = 0;
	setDirection(dir);
	state = 0;
	visible = true;
	reversed = false;
}

/**
 * Must run before update or draw, because place reads kind and draw needs the image.
 */
public void spawn(int tx, int ty, int dir, int type) {
	kind = type;
	special = type == 15;
	loadImage();
	timer = 0;
	frameIndex = 0;
	actionType = 0;
	target = -1;
	carriedItem = -1;
	place(tx, ty, dir);
}

public void loadImage() {
	image = GameCanvas.actorImage;
}

/**
 * State 3 runs step four times at 4 pixels each (stepCounter 16). A bouncing kind 15 gets
 * waitTicks 9, which makes draw use the +12 rows while it counts down.
 */
public void startMove(int dir, int nextTile, boolean flipped, boolean bounce) {
	targetX = tileX + dirDeltas[dir][0];
	targetY = tileY + dirDeltas[dir][1];
	nextTileType = nextTile;
	alternate = flipped;
	moving = reversed || flipped;
	state = 3;
	restart = true;
	stepCounter = 16;
	waitTicks = (bounce && kind == 15) ? 9 : 0;
	setDirection(dir);
}

/**
 * State 2 cycles the direction frames for 3 ticks, then returns to state 0.
 */
public void startPause() {
	restart = true;
	waitTicks = 3;
	state = 2;
}

/**
 * State 11 advances a frame every 3 ticks, nudging the position by the matching hopDeltas entry.
 */
public void startHop() {
	frameIndex = 0;
	timer = 3;
	displayTile = fallFrames[0];
	pixelX += hopDeltas[0][0];
	pixelY += hopDeltas[0][1];
	state = 11;
}

/**
 * Falls one tile at 8 pixels per tick (two ticks). If it lands on a tile of type 37 or above, the
 * slide repeats.
 */
public void startSlide(int nextTile) {
	state = 8;
	nextTileType = nextTile;
	targetX = tileX;
	targetY = tileY + 1;
	stepCounter = 16;
	direction = 2;
	displayTile = 30;
}

public void startStun(int duration) {
	DeviceUtil.playSound(3, 1);
	state = 10;
	direction = 2;
	timer = duration;
	displayTile = 42;
}

/**
 * frameIndex starts at -1 so the first increment in update shows entry 0.
 */
public void startFade() {
	DeviceUtil.playSound(2, 1);
	frameIndex = -1;
	state = 9;
}

public void startBurst() {
	DeviceUtil.playSound(0, 1);
	frameIndex = -1;
	state = 5;
}

public void startExit() {
	DeviceUtil.playSound(4, 1);
	frameIndex = 0;
	displayTile = exitFrames[0];
	image = GameCanvas.actorImage;
	state = 15;
}

/**
 * Same animation as startExit, but state 16 destroys the actor at the end instead of restoring it.
 */
public void startExitAlt() {
	if (kind == 16) {
		DeviceUtil.playSound(8, 1);
	} else {
		DeviceUtil.playSound(5, 1);
	}
	frameIndex = 0;
	displayTile = exitFrames[0];
	image = GameCanvas.actorImage;
	state = 16;
}

/**
 * frameIndex resets only on a real change of direction, so repeated moves the same way continue
 * the animation.
 */
public void setDirection(int dir) {
	if (direction != dir) {
		frameIndex = 0;
		direction = dir;
	}
	if ((dir & 1) == 0) {
		frames = seqEven;
	} else {
		frames = seqOdd;
	}
	restart = true;
}

/**
 * Amounts 0..3 keep direction within 0..3; for example, direction 3 turned by 2 gives 5-4 = 1.
 */
public void turn(int amount) {
	direction += amount;
	if (direction > 3)
		direction -= 4;
}

public void resetState() {
	state = 0;
	if (kind >= 15 || kind <= 17)
		displayTile = 1;
	if (kind == 15) {
		// In state 0, kind 15 counts this down by one per tick, so it stays still for about 100
		// ticks before its idle animation starts.
		frameIndex = 100;
	}
	waitTicks = 0;
	restart = false;
}

/**
 * The duration must be at least 1: state 4 decrements before it tests for zero.
 */
public void startWarp(int duration) {
	timer = duration;
	state = 4;
}

public void update() {
	if (kind > 16) {
		// Actors above kind 16 burst the player on contact
		Actor player = GameCanvas.player;
		// Contact only counts while the player is below state 5 (not bursting or fading) and on
		// the same layer. Example: dy = 3 gives 9 < 16 and hits, while dx = 12 gives 144, which
		// misses.
		if (player.state < 5 && player.alternate == alternate) {
			int dy = pixelY - player.pixelY;
			if (dy * dy < collideYSq) {
				int dx = pixelX - player.pixelX;
				if (dx * dx < collideXSq) {
					player.startBurst();
				}
			}
		}
	}

	switch (state) {
	case 0:
		if (restart) {
			resetState();
		}
		if (kind == 15) {
			--frameIndex;
			if (frameIndex < 0) {
				frameIndex = 0;
				displayTile = walkFrames[0];
				timer = frameDurations[0];
				state = 1;
			}
		} else if (kind == 9) {
			frameIndex = 1 - frameIndex;
			if (frameIndex == 0) {
				++displayTile;
				if (displayTile > 5) {
					displayTile = 0;
				}
			}
		} else if (kind >= 17) {
			if (!GameCanvas.tryMove(this, direction)) {
				int turnAmount = 0;
				switch (kind) {
				case 17:
					turnAmount = 2;
					break;
				case 18:
					turnAmount = 3;
					break;
				case 19:
					turnAmount = 1;
				}
				int newDir = direction + turnAmount;
				if (newDir > 3)
					newDir -= 4;
				// Only kind 17 checks the new direction; 18 and 19 turn without checking.
				boolean open = kind >= 18 ? true : GameCanvas.canEnter(tileX,
						tileY, kind, newDir, reversed);
				if (open) {
					turn(turnAmount);
				} else {
					// A kind 17 that can't reverse presses a kind 12 actor on its tile.
					Actor actor = GameCanvas.actorAt(tileX, tileY);
					if (actor != null && actor.kind == 12) {
						actor.startBlock();
					}
				}

				// Waits one tick in state 4 before trying again.
				timer = 1;
				state = 4;
			}
		}
		break;
	case 1:
		if (timer > 0) {
			--timer;
		} else {
			++frameIndex;
			if (frameIndex >= walkFrames.length) {
				frameIndex = 0;
			}
			displayTile = walkFrames[frameIndex];
			timer = frameDurations[frameIndex];
		}
		break;
	case 2:
		--waitTicks;
		++frameIndex;
		if (frameIndex >= frames.length)
			frameIndex = 0;
		displayTile = frames[frameIndex];
		if (waitTicks == 0)
			state = 0;
		break;
	case 3:
		step();
		break;
	case 4:
		--timer;
		if (timer == 0)
			state = 0;
		break;
	// No case handles state 6, so the actor stays on its last burst frame.
	case 5:
		++frameIndex;
		if (frameIndex == burstFrames.length)
			state = 6;
		else
			displayTile = burstFrames[frameIndex];
		break;
	// timer holds the action type copied in collectFrom. Type 1 reappears with the exit animation;
	// types 0 and 2 move down, or collect again from the kind 10 actor that target names.
	case 7:
		switch (timer) {
		case 1:
			if (GameCanvas.hasHistory(4)) {
				GameCanvas.replaceTile(targetX, targetY, 17, 15);
				GameCanvas.replaceAround(targetX, targetY, 17, 16);
			}
			visible = true;
			startExit();
			if (kind == 15)
				GameCanvas.selected = this;
			break;
		case 0:
		case 2:
			if (GameCanvas.tryMove(this, 2)) {
				DeviceUtil.playSound(12, 1);
			} else {
				Actor actor = GameCanvas.findActorOfType(10, target);
				collectFrom(actor);
			}
			break;
		}
		break;
	case 8:
		pixelY += 8;
		stepCounter -= 8;
		if (stepCounter <= 0) {
			tileType = nextTileType;
			tileX = targetX;
			tileY = targetY;
			// Landing on tile 26 starts the fade at index 15, so only its last frames (30..36,
			// with the 2-pixel drops) play.
			if (tileType == 26) {
				frameIndex = 15;
				state = 9;
			} else if (tileType >= 37) {
				startSlide(GameCanvas.tileAt(tileX, tileY + 1));
			} else {
				resetState();
			}
		}
		break;
	case 9:
		++frameIndex;
		if (frameIndex == fadeFrames.length) {
			state = 6;
			visible = false;
		} else {
			displayTile = fadeFrames[frameIndex];
			if (displayTile > 29)
				pixelY += 2;
		}
		break;
	case 10:
		// Hidden whenever the ghost is hopping in state 11.
		visible = GameCanvas.ghost.state != 11;
		--timer;
		if (timer == 0) {
			state = 0;
			resetState();
		}
		break;
	case 11:
		--timer;
		if (timer == 0) {
			++frameIndex;
			// After the last hop frame the actor idles and GameCanvas.chaseHero takes over.
			if (frameIndex >= fallFrames.length) {
				state = 0;
				GameCanvas.chaseHero();
			} else {
				displayTile = fallFrames[frameIndex];
				pixelX += hopDeltas[frameIndex][0];
				pixelY += hopDeltas[frameIndex][1];
			}
			timer = 3;
		}
		break;
	case 15:
	case 16:
		++frameIndex;
		if (frameIndex < exitFrames.length) {
			displayTile = exitFrames[frameIndex];
		} else {
			// State 15 restores the normal image and idles; state 16 removes the actor.
			if (state == 15) {
				state = 0;
				loadImage();
				displayTile = 0;
				frameIndex = 0;
			} else
				GameCanvas.destroyActor(index);
			if (this == GameCanvas.selected)
				GameCanvas.selected = null;
		}
		break;
	}
}

/**
 * Tests whether tile (tx,ty) on a layer is blocked for something moving in dir. A stationary actor
 * blocks only its own tile on its own layer. A moving actor blocks only on its move's layer: a
 * head-on mover blocks its source and target tiles, a same-direction mover blocks nothing, and a
 * crossing mover is tested by column and row.
 */
public boolean occupies(int tx, int ty, boolean layer, int dir) {
	int revDir = dir + 2;
	if (revDir > 3)
		revDir -= 4;
	if (state == 3) {
		if (layer == alternate) {
			if (direction == revDir) {
				if (targetX == tx && targetY == ty) {
					return true;
				}
				if (tileX == tx && tileY == ty) {
					return true;
				}
			} else if (direction != dir) {
				if (tx == targetX) {
					if (ty == tileY || ty == targetY)
						return true;
				} else {
					if (ty == targetY && (tx == tileX || tx == targetX))
						return true;
				}
			}
		}
		return false;
	} else {
		return tileX == tx && tileY == ty && layer == reversed;
	}
}

/**
 * The other actor's fields act as link data. actionType 0 or 2 jumps to the kind 10 actor whose id
 * is its frameIndex, and 1 jumps to tile (frameIndex, timer). The actor is hidden and parked in
 * state 7 with timer set to that type, so update finishes the jump next tick.
 */
private void collectFrom(Actor actor) {
	DeviceUtil.playSound(11, 1);
	int targetType = actor.actionType;
	int arg1 = actor.frameIndex;
	int arg2 = actor.timer;
	target = actor.carriedItem;

	timer = targetType;
	switch (targetType) {
	case 0:
	case 2:
		Actor parent = GameCanvas.findActorOfType(10, arg1);
		place(parent.tileX, parent.tileY, 2);
		tileType = 51;
		target = parent.carriedItem;
		if (kind == 15 && targetType == 0)
			GameCanvas.setScrollTarget(parent.tileX, parent.tileY, 6, -8);
		break;
	case 1:
		place(arg1, arg2, 2);
		tileType = GameCanvas.tileAt(arg1, arg2);
		if (kind == 15)
			GameCanvas.setScrollTarget(arg1, arg2, 6, -8);
		break;
	}
	visible = false;
	state = 7;
}

/**
 * stepCounter goes 16, 12, 8, 4, 0, so the checks at 12, 8 (midpoint) and 0 (arrival) each run
 * once per move.
 */
private void step() {
	pixelX += dirDeltas[direction][0] * 4;
	pixelY += dirDeltas[direction][1] * 4;
	if (waitTicks > 0)
		--waitTicks;
	stepCounter -= 4;
	if (kind > 16) {
		frameIndex = 1 - frameIndex;
		if (frameIndex == 0)
			displayTile = 1 - displayTile;
	} else if (kind >= 15) {
		++frameIndex;
		if (frameIndex >= frames.length)
			frameIndex = 0;
		displayTile = frames[frameIndex];
	}
	if (stepCounter == 0) {
		tileType = nextTileType;
		reversed = alternate;
		GameCanvas.tileAt(tileX, tileY - 1);
		tileX = targetX;
		tileY = targetY;
		state = 0;

		// An actor at the arrival tile acts first: kind 12 is pressed, kind 10 teleports this
		// actor, and kind 11 selects its level when carriedItem > 0. The last two return before
		// any tile effects.
		Actor actor = GameCanvas.actorAt(tileX, tileY);
		if (actor != null) {
			int actorKind = actor.kind;
			if (actorKind == 12) {
				actor.startBlock();
			} else if (actorKind == 10) {
				collectFrom(actor);
				return;
			} else if (actorKind == 11) {
				if (actor.carriedItem > 0)
					GameCanvas.selectLevel(actor.carriedItem);
				return;
			}
		}

		switch (tileType) {
		// Tile 59 keeps moving while the tile above is also 59.
		case 59:
			if (GameCanvas.tileAt(tileX, tileY - 1) == 59) {
				GameCanvas.tryMove(this, direction);
			}
			break;
		case 26:
			// Kinds 13 and 14 entering tile 26 turn it into 25 and remove themselves.
			if (kind == 13 || kind == 14) {
				GameCanvas.setTile(tileX, tileY, 25);
				GameCanvas.destroyActor(index);
				DeviceUtil.vibrate(50, 100);
			}
			break;
		case 53:
			GameCanvas.moveActor(this, direction);
			break;
		case 54:
			if (special) {
				GameCanvas.completeLevel();
				return;
			}
			GameCanvas.destroyActor(index);
			break;
		}
		// Only the special actor meets the ghost. An empty ghost (-1) takes a popped history level
		// and stuns this actor for 60 ticks. A loaded ghost pushes its level and exits. Level 4
		// also swaps tiles 15/16 and 17.
		if (special) {
			if (GameCanvas.hasGhost) {
				Actor ghost = GameCanvas.ghost;
				if (tileX == ghost.targetX && tileY == ghost.targetY
						&& reversed == ghost.alternate) {
					int ghostPower = ghost.carriedItem;
					if (ghostPower == -1) {
						int level = GameCanvas.popHistory();
						if (level != -1) {
							if (level == 4) {
								GameCanvas.replaceTile(tileX, tileY, 15, 17);
								GameCanvas.replaceAround(tileX, tileY, 16, 17);
							}
							ghost.startHop();
							ghost.carriedItem = level;
							startStun(60);
						}
					} else {
						GameCanvas.pushHistory(ghostPower);
						if (ghostPower == 4) {
							GameCanvas.replaceTile(tileX, tileY, 17, 15);
							GameCanvas.replaceAround(tileX, tileY, 17, 16);
						}

						ghost.startExitAlt();
					}
				}
			}

			if (tileType >= 37 && tileType <= 50) {
				startSlide(GameCanvas.tileAt(tileX, tileY + 1));
			} else if (tileType == 26) {
				startFade();
			} else if (tileType == 4) {
				if (!GameCanvas.hasHistory(5)) {
					startBurst();
				}
			} else if (GameCanvas.ghostMode) {
				GameCanvas.tryMove(this, direction);
			}
		}
	} else if (stepCounter == 8) {
		Actor actor = GameCanvas.actorAt(tileX, tileY);
		Actor actor2 = GameCanvas.actorAt(targetX, targetY);

		switch (tileType) {
		case 24:
			if (special) {
				GameCanvas.setTile(tileX, tileY, 26);
			}
			break;
		case 23:
			if (special) {
				GameCanvas.setTile(tileX, tileY, 24);
			}
			break;
		case 51:
		case 52:
			if (actor == null || actor.kind != 10)
				GameCanvas.clearFocus(this);
			else
				visible = true;
			break;
		case 53:
			visible = true;
			break;
		}

		if (nextTileType == 52) {
			if (actor2 == null || actor2.kind != 10)
				GameCanvas.setFocus(this);
			else
				visible = false;
		} else if (nextTileType == 54 || nextTileType == 53) {
			visible = false;
		}

		if (special) {
			if (GameCanvas.hasHistory(4)) {
				GameCanvas.replaceTile(tileX, tileY, 15, 17);
				GameCanvas.replaceAround(tileX, tileY, 16, 17);
				GameCanvas.replaceTile(targetX, targetY, 17, 15);
				GameCanvas.replaceAround(targetX, targetY, 17, 16);
			}
			// Searches from the end; only the first object found on the target tile fires.
			for (int i = GameCanvas.objectCount; --i >= 0;) {
				Actor object = GameCanvas.objects[i];
				if (object.tileX == targetX && object.tileY == targetY) {
					GameCanvas.applyEvent(object);
					break;
				}
			}
		}
		if (actor != null && actor.kind == 12)
			actor.releaseBlock();
	} else if (stepCounter == 12 && nextTileType == 51) {
		GameCanvas.setTile(targetX, targetY, 52);
		nextTileType = 52;
		Actor p = GameCanvas.actorAt(targetX, targetY);
		if (p != null) {
			if (p.kind == 11) {
				p.visible = false;
				DeviceUtil.playSound(1, 1);
			}
		}
	}
}

/**
 * Only state 0 (to 12) or 13 (to 14) can be pressed, so repeated presses do nothing until a
 * release.
 */
public void startBlock() {
	if (state == 0 || state == 13) {
		displayTile = 1;
		DeviceUtil.playSound(9, 1);
		if (state == 0)
			state = 12;
		else if (state == 13)
			state = 14;

		GameCanvas.planMove(this);
	}
}

/**
 * Releases only a pressed actor whose actionType is within 0..63, then undoes its action.
 */
public void releaseBlock() {
	if ((state == 12 || state == 14) && actionType <= 63 && actionType >= 0) {
		displayTile = 0;
		DeviceUtil.playSound(10, 1);
		state = 13;
		GameCanvas.undoAction(this);
	}
}

/**
 * Clips to the 16x16 cell at the pixel position and shifts the strip up by frame*16. Example: kind
 * 17 in state 0, displayTile 1, direction 2 gives 81+1+4 = 86, a shift of 1376 pixels. States 15
 * and up use displayTile alone.
 */
public void draw(Graphics g) {
	if (!visible)
		return;
	int frame = displayTile;
	if (state < 15) {
		frame += typeOffsets[kind];

		if (state < 5 && state != 1) {
			if (kind > 16)
				frame += direction << 1;
			else if (kind >= 15)
				frame += direction * 3;
			if (waitTicks > 0)
				frame += 12;
		}
	}

	g.setClip(pixelX, pixelY, 16, 16);
	g.drawImage(image, pixelX, pixelY - (frame << 4), Graphics.LEFT
			| Graphics.TOP);
}
}
