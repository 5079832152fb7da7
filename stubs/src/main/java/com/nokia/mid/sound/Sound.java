package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's tone player. Playback is a device feature: a sound keeps its
 * data and whether, and how many times, it was last asked to play.
 */
public class Sound
{
	public static final int FORMAT_TONE = 1;

	public final byte[] data;
	public final int type;
	public boolean playing;
	public int loops;

	public Sound(byte[] data, int type)
	{
		this.data = data;
		this.type = type;
	}

	public void play(int loop)
	{
		loops = loop;
		playing = true;
	}

	public void stop()
	{
		playing = false;
	}
}
