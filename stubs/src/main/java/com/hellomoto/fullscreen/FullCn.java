package com.hellomoto.fullscreen;

/**
 * Stand-in for a vendor's full-screen canvas type, which no registry serves: the members its
 * callers use, which every MIDP Canvas already has, so a canvas implements it as it is.
 */
public interface FullCn
{
	int getWidth();

	int getHeight();

	void repaint();

	void serviceRepaints();
}
