package com.zallania.mobile.games.pioo;

import com.zallania.mobile.games.common.GameHelper;

/**
 * The level set, and the rules of one level's 125 bytes: 11x11 tiles row by row, then 4 bytes of
 * level data, of which byte 121 is the level time in seconds.
 */
public class LevelData {
	public static final int minTime = 5;

	private static final int levelSize = 125;

	private byte[][] levels;
	private int currentLevel = 0;

	/**
	 * Loads the levels stored back to back in /levels.dat.
	 */
	public LevelData() {
		byte[] data = new GameHelper().loadResourceBytes("/levels.dat");
		// A missing file gives no levels, and a partial level at the end is dropped: 380 bytes
		// give 3 levels, with 5 bytes left over.
		int count = data == null ? 0 : data.length / levelSize;
		levels = new byte[count][levelSize];
		for (int i = 0; i < count; i++) {
			System.arraycopy(data, i * levelSize, levels[i], 0, levelSize);
		}
	}

	public static int getTime(byte[] board) {
		// Masked so that times from 128 to 255 read back unsigned.
		return board[121] & 0xff;
	}

	public static void setTime(byte[] board, int seconds) {
		// Only the low 8 bits are kept: 256 seconds reads back as 0.
		board[121] = (byte) seconds;
	}

	/**
	 * Clears every cell holding the tile.
	 */
	public static void clearTile(byte[] board, int tile) {
		// Only the 121 tiles are scanned; the level data bytes are never touched.
		for (int i = 0; i < 121; i++) {
			if (board[i] == tile) {
				board[i] = 0;
			}
		}
	}

	/**
	 * The special (8) covers 3x2 cells: the old footprint is cleared and a new one stamped around
	 * the 8, its edge (14) on the two cells right of it and solid cells (13) on the three below.
	 */
	public static void update(byte[] board) {
		clearTile(board, 13);
		clearTile(board, 14);
		for (int i = 0; i < 121; i++) {
			if (board[i] == 8) {
				// For example, cell 27 is x 5, y 2.
				int x = i % 11;
				int y = i / 11;
				// The footprint is cut off at column 10 instead of wrapping into the next row.
				// Nothing is stamped below row 10.
				for (int dx = 0; dx < 3 && x + dx < 11; dx++) {
					if (dx > 0) {
						board[i + dx] = 14;
					}
					if (y < 10) {
						board[i + 11 + dx] = 13;
					}
				}
				// Only the first 8 found gets a footprint.
				return;
			}
		}
	}

	/**
	 * The level's own array: changes to it are the level from then on.
	 */
	public byte[] getLevel(int level) {
		return levels[level];
	}

	public int getLevelCount() {
		return levels.length;
	}

	public void selectLevel(int level) {
		currentLevel = level;
	}

	public int getCurrentLevel() {
		return currentLevel;
	}

	/**
	 * Counts the levels that can be played: a player start (12) and at least one egg (6 or 7).
	 */
	public int getAvailableCount() {
		int count = 0;
		for (int l = 0; l < levels.length; l++) {
			boolean start = false;
			boolean egg = false;
			for (int i = 0; i < 121; i++) {
				start |= levels[l][i] == 12;
				egg |= levels[l][i] == 6 || levels[l][i] == 7;
			}
			if (start && egg) {
				count++;
			}
		}
		return count;
	}
}
