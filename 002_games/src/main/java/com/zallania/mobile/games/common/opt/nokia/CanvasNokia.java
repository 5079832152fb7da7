/*
 * A Nokia full-screen canvas that remaps native key codes and forwards key, pointer, paint and
 * hide events to a listener GameView, and plays tone sounds loaded from resources. Key and pointer
 * handlers call the listener without a null check, so setListener must come first; paint, hide and
 * setHidden skip a null listener. Sounds are numbered by load order for playTone.
 */
package com.zallania.mobile.games.common.opt.nokia;

import com.hellomoto.fullscreen.FullCn;
import com.zallania.mobile.games.common.GameHelper;
import com.zallania.mobile.games.common.GameView;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class CanvasNokia extends FullCanvas implements GameView, FullCn {
	public Display display = null;
	
	private GameView listener = null;
	private int mappedKey = 0;
	private boolean paused = false;

	public CanvasNokia() {
		System.out.println("Nokia's FullCanvas created...");
	}
	
	/**
	 * Kept as a no-op; this object is its own canvas.
	 */
	public void setCanvas(FullCn _fCanvas) {
		//This is only hold for backward compat.
		//Canvas itself is the canvas.
	}
	
	public void setListener(GameView _listener) {
		listener = _listener;
	}
	
	/**
	 * Unlisted codes give -1000000. Several native codes collapse to one value: both 50 and -1
	 * give 102, and five codes give 106. The result is also kept in mappedKey.
	 */
	private int mapKeyCode(int nKeyCode) {//CUSTOM MAP
		mappedKey=-1000000;
		
		switch(nKeyCode) {
		case 35:
		case 42:
		case -5:
		case -6:
		case -7:			mappedKey =  106; break;			
		case -1:
		case 50:			mappedKey =  102; break;										//up
		case -3:
		case 52:			mappedKey =  100; break;										//left
		case -4:
		case 54:			mappedKey =  101; break;										//right
		case -2:
		case 56:			mappedKey = 103; break;										//down
		
		case 48:			mappedKey = 200; break;											// #0
		case 49:			mappedKey = 201; break;											// #1
		case 51:			mappedKey = 203; break;											// #3
		case 55:			mappedKey = 207; break;											// #7
		case 57:			mappedKey = 209; break;											// #9
		case -10:
		case 53:			mappedKey = 104; break;											// #5
		case -11:			mappedKey = 105; break;
		default:
			break;
		}
		
		return mappedKey;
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
	 * Tells the listener it is hidden whenever the platform takes the canvas off screen.
	 */
	protected void hideNotify() {
		if (listener!=null)
			listener.setHidden(true);
	}	
	
	public void paint(Graphics g) {
		if (listener!=null)
			listener.render(g);
	}
	
	/**
	 * Index in this Vector is the tone id used by playTone, so the first sound loaded is 0.
	 */
	Vector sounds = new Vector();
	/**
	 * Appends "<name>.ott" as a tone-format Sound.
	 */
	public void loadSound(String soundName) {
		byte[] sbytes = new GameHelper().loadResourceBytes(soundName+".ott");
		Sound elemSound = new Sound(sbytes,Sound.FORMAT_TONE);
		sounds.addElement(elemSound);	
	}

	/**
	 * -100000 clears every sound, so later ids count from 0 again. Ids outside 0..size-1 are
	 * ignored. Otherwise the value goes to Sound.play as its loop argument, except -100001, which
	 * stops that sound.
	 */
	public void playTone(int toneId, int loopPercent) {
		//-100000 == clear all loaded sounds, -100001 == stop this tone
		
		try {
			if (loopPercent==-100000) {
				sounds.removeAllElements();
				return;
			}
			if (toneId <0 || toneId>=sounds.size())
				return;
			
			Sound s = (Sound)sounds.elementAt(toneId);
			if (s!=null) {
				if (loopPercent==-100001)
					s.stop();
				else
					s.play(loopPercent);
			}
		} catch (Exception e) {
			System.out.println("tonestart error - id:"+toneId+" loop:"+loopPercent);
		}
	}



}
