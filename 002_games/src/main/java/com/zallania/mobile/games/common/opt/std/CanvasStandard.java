/*
 * Turns the phone's raw key codes into the game's own codes and relays key, pointer, paint and
 * hide events to one listener, which Pioo swaps between its splash and play screens with
 * setListener. Sound calls do nothing here.
 */
package com.zallania.mobile.games.common.opt.std;

import com.hellomoto.fullscreen.FullCn;
import com.zallania.mobile.games.common.GameView;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas for phones without a vendor canvas: maps keys through the MIDP game actions
 * and forwards events to the listener. It has no tones.
 */
public class CanvasStandard extends Canvas implements GameView, FullCn {
	/**
	 * Null until setListener is called; paint, hideNotify and setHidden skip their call while it
	 * is null.
	 */
	private GameView listener = null;

	public CanvasStandard() {
		// Full screen mode lets the canvas use the whole display.
		setFullScreenMode(true);
	}
	
	public void setCanvas(FullCn _fCanvas) {
	}
	
	public void setListener(GameView _listener) {
		listener = _listener;
	}
	
	/**
	 * Unmapped keys return -1000000, as on the Nokia canvas.
	 */
	private int mapKeyCode(int nKeyCode) {
		// Star (42) and pound (35) both give 106; the digit keys 0, 1, 3, 7 and 9 give 200 plus
		// the digit, e.g. 57 ('9') gives 209; every other key, 5 among them, goes on to the game
		// action.
		switch(nKeyCode) {
		case 35:
		case 42:			return 106;
		case 48:			return 200;
		case 49:			return 201;
		case 51:			return 203;
		case 55:			return 207;
		case 57:			return 209;
		default:
			break;
		}
		int action = 0;
		// A code that is not a key code throws here; action stays 0, which matches no case and so
		// gives -1000000.
		try {
			action = getGameAction(nKeyCode);
		} catch (IllegalArgumentException e) {
		}
		switch(action) {
		case LEFT:			return 100;
		case RIGHT:			return 101;
		case UP:			return 102;
		case DOWN:			return 103;
		case FIRE:			return 104;
		default:
			return -1000000;
		}
	}

	protected void pointerPressed(int x, int y) {
		listener.onPointerPressed(x,y);
	}
	
	protected void keyPressed(int keyCode) {
		listener.onKeyPressed(mapKeyCode(keyCode));
	}

	protected void keyReleased(int keyCode) {
		listener.onKeyReleased(mapKeyCode(keyCode));
	}
	
	protected void keyRepeated(int keyCode) {
		listener.onKeyRepeated(mapKeyCode(keyCode));
	}
	
	public void onPointerReleased(int x, int y) {
		listener.onPointerReleased(x,y);
	}

	public void onKeyPressed(int keyCode) {
	}

	public void onKeyReleased(int keyCode) {
	}

	public void onKeyRepeated(int keyCode) {
	}

	public void onPointerPressed(int x, int y) {
	}
	
	public void stop() {
	}
	
	public void setHidden(boolean hidden) {
		if (listener!=null)
			listener.setHidden(hidden);
	}

	public void render(Graphics g) {
	}

	/**
	 * The listener is marked hidden when the canvas leaves the screen; Pioo calls setHidden(false)
	 * when the pause menu hands the canvas back.
	 */
	protected void hideNotify() {
		if (listener!=null)
			listener.setHidden(true);
	}	
	
	public void paint(Graphics g) {
		if (listener!=null)
			listener.render(g);
	}
	
	public void loadSound(String soundName) {
	}

	public void playTone(int toneId, int loopPercent) {
	}
}
