package com.zallania.mobile.games.common;

import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Graphics;

/**
 * Both ends of the canvas link use this type: the canvas forwards input and paint calls to a
 * listener that also implements it.
 */
public interface GameView {

	
	public abstract void setCanvas(FullCn canvas);

	/**
	 * Used by the FullCanvas as a listener.  Receives events from the FullCanvas.
	 * @param view
	 */
	public abstract void setListener(GameView view);
	
	public abstract void stop();
	
	public abstract void setHidden(boolean hidden);
	
	public abstract void render(Graphics g);
	
	public abstract void onPointerReleased(int x, int y);
	
	public abstract void onKeyPressed(int keyCode);

	public abstract void onKeyReleased(int keyCode);

	public abstract void onKeyRepeated(int keyCode);

	public abstract void onPointerPressed(int x, int y);
	
	//audio interface
	public abstract void loadSound(String sSoundName); //no extension
	/**
	 * Tone ids index sounds in the order loadSound was called.
	 */
	public abstract void playTone(int iToneId, int iVolPercent);
}
