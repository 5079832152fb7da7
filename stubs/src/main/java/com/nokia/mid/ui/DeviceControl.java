package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's device control. Lights and vibration are device features: this
 * keeps what it was last given and does nothing else.
 */
public class DeviceControl
{
	public static int lightsNumber;
	public static int lightsLevel;
	public static int vibraFrequency;
	public static long vibraDuration;

	public static void setLights(int num, int level)
	{
		lightsNumber = num;
		lightsLevel = level;
	}

	public static void startVibra(int freq, long duration)
	{
		vibraFrequency = freq;
		vibraDuration = duration;
	}
}
