/*
 * Wraps the device services the game uses: tone sounds, vibration, persistent save slots and key
 * input. Key codes map through keyCodes and keyGroups to game key indices. pressKey marks those
 * indices as held and also queues them, and releaseKey unmarks them. The game either polls the
 * held state with isKeyDown or drains the queue with pollKey. Sounds and vibration are skipped
 * entirely when their flags are off.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.rms.RecordStore;

public final class DeviceUtil
{
	private static Sound[] sounds = null;
	private static Sound currentSound = null;
	
	// vibra status
	public static boolean vibrationEnabled = true;
	// sound status
	public static int soundEnabled = 1;
	
	// key codes: 0-9, up, down, left, right, left soft key, right soft key
	private static final int[] keyCodes = new int[]
	{
		'0','1','2','3','4','5','6','7','8','9',-1,-2,-3,-4,-6,-7
	};
	// game key indices set by each key code (digits 2,4,5,6,8 also act as directions and fire)
	private static final int[][] keyGroups = new int[][] 
	{
		{0}, {1}, {2,10}, {3}, {4,12}, {5,14}, 
		{6,13}, {7}, {8,11}, {9}, {10}, {11}, {12},
		{13}, {15}, {16}};
	/**
	 * Held count per game key index 0-16; a value above 0 means the key is down.
	 */
	private static int[] keyCounts = new int[17];
	private static int queueHead = 0;
	private static int queueTail = 0;
	/**
	 * Ring buffer of queued key indices, read from queueHead and written at queueTail.
	 */
	private static int[] keyQueue = new int[20];

	/**
	 * Sets light 0 to level 100 when the class is first loaded.
	 */
	static
    {
        DeviceControl.setLights(0, 100);
    }

	public static void loadSounds(String[] sounds)
	{
		int count = sounds.length;
		DeviceUtil.sounds = new Sound[count];
		for (int i = 0; i < count; i++)
		{
			DeviceUtil.sounds[i] = createSound(sounds[i]);
		}
	}

	public static void setSoundEnabled(int soundEnabled)
	{
		DeviceUtil.soundEnabled = soundEnabled;
	}

	public static void setVibrationEnabled(boolean vibrationEnabled)
	{
		DeviceUtil.vibrationEnabled = vibrationEnabled;
	}

	/**
	 * Each pair of characters becomes one byte: the first character minus 'A' is the high nibble
	 * and the second is the low nibble. For example, "BC" gives (1<<4)+2 = 18.
	 */
	private static Sound createSound(String encoded)
	{
		int size = encoded.length() / 2;
		byte[] compressed = new byte[size];
		int pos = 0;
		for (int i = 0; i < size; i++)
		{
			compressed[i] = (byte) ((((encoded.charAt(pos++)) - 65) << 4) + ((encoded.charAt(pos++)) - 65));
		}
		return new Sound(compressed, 1);
	}

	/**
	 * Stopping the current sound first means at most one sound plays at a time. Errors from play
	 * are ignored.
	 */
	public static void playSound(int soundIndex, int loop)
	{
		if (soundEnabled == 0)
		{
			return;
		}
		stopSound();
		currentSound = sounds[soundIndex];
		try
		{
			currentSound.play(loop);
		}
		catch (Exception e)
		{
		}
	}

	public static void stopSound()
	{
		if (currentSound != null)
		{
			currentSound.stop();
			currentSound = null;
		}
	}
	
	public static void vibrate(int intensity, int duration)
	{
		if (!vibrationEnabled)
		{
			return;
		}
		try
		{
			DeviceControl.startVibra(intensity, duration);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * A slot is stored as record id slot + 1, because record ids start at 1; a missing slot
	 * returns null.
	 */
	public static byte[] readRecord(int slot)
	{
		byte[] data = null;
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("RS", true);
			// The store is created if missing. A slot at or beyond the record count returns null.
			if (rs.getNumRecords() > slot)
			{
				data = rs.getRecord(slot + 1);
			}
		}
		catch (Exception e)
		{
		}
		if (rs != null)
		{
			try
			{
				rs.closeRecordStore();// Close record store
			}
			catch (Exception e)
			{
			}
		}
		System.gc();
		return data;
	}

	/**
	 * A slot is overwritten if it exists, otherwise appended, so slots must be written in order
	 * from 0 without gaps.
	 */
	public static boolean writeRecord(int slot, byte[] output)
	{
		// Returns false when a new record would not fit in the available space or when any store
		// error occurs.
		boolean ok = false;
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("RS", true);// Open record store
			if (rs.getNumRecords() > slot)
			{
				rs.setRecord(slot + 1, output, 0, output.length);
				ok = true;
			}
			else if (rs.getSizeAvailable() >= output.length)
			{
				rs.addRecord(output, 0, output.length);
				ok = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (rs != null)
		{
			try
			{
				rs.closeRecordStore();// Close record store
			}
			catch (Exception e)
			{
			}
		}
		System.gc();
		return ok;
	}

	private static int[] findKeyGroup(int code)
	{
		for (int i = 0; i < keyCodes.length; i++)
		{
			if (code == keyCodes[i])
			{
				return keyGroups[i];
			}
		}
		return null;
	}

	public static void pressKey(int code)
	{
		int[] group = findKeyGroup(code);
		if (group != null)
		{
			// Clearing first means only the most recently pressed key's group counts as held.
			clearKeys();
			for (int i = 0; i < group.length; i++)
			{
				int key = group[i];
				enqueueKey(key);
				keyCounts[key]++;
			}
		}
	}

	private static void enqueueKey(int key)
	{
		keyQueue[queueTail++] = key;
		if (queueTail >= 20)
		{
			queueTail = 0;
		}
		// When the buffer is full, the oldest event is dropped, so the queue holds at most 19
		// events.
		if (queueTail == queueHead)
		{
			queueHead++;
			if (queueHead >= 20)
			{
				queueHead = 0;
			}
		}
	}

	public static void releaseKey(int code)
	{
		int[] group = findKeyGroup(code);
		if (group == null)
		{
			return;
		}
		for (int i = 0; i < group.length; i++)
		{
			int key = group[i];
			// Counts never go below 0, so a release after clearKeys is harmless.
			if (keyCounts[key] > 0)
			{
				keyCounts[key]--;
			}
		}
	}

	public static boolean isKeyDown(int index)
	{
		return keyCounts[index] > 0;
	}

	public static boolean hasKeyEvent()
	{
		return queueHead != queueTail;
	}

	public static int pollKey()
	{
		if (queueHead == queueTail)
		{
			// -66 signals an empty queue.
			return -66;
		}
		int key = keyQueue[queueHead++];
		if (queueHead >= 20)
		{
			queueHead = 0;
		}
		return key;
	}

	public static void clearKeys()
	{
		int i = 17;
		while (--i >= 0)
		{
			keyCounts[i] = 0;
		}
	}
	
	public static void flushKeyQueue()
	{
		// Drops queued events but leaves the held-key state alone, unlike resetInput.
		queueTail = queueHead;
	}

	public static void resetInput()
	{
		queueTail = queueHead;
		clearKeys();
	}
}
