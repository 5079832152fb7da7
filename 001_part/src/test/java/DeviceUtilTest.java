/*
 * Checks the static input layer and record storage: how key codes map to one or more game keys,
 * which keys count as held, and the order and bound of the event queue. Each test starts from
 * input cleared by resetInput.
 */
import org.junit.Before;
import org.junit.Test;

import phone.Phone;

import static org.junit.Assert.*;

public class DeviceUtilTest
{
	@Before
	public void clear()
	{
		// Input state is static and shared by every test, so each one starts with no held keys and
		// an empty queue.
		DeviceUtil.resetInput();
	}

	@Test
	public void keyPressSetsItsGroupUntilReleased()
	{
		// the 2 key is both digit 2 and up (10)
		DeviceUtil.pressKey('2');
		assertTrue(DeviceUtil.isKeyDown(2));
		assertTrue(DeviceUtil.isKeyDown(10));
		// One press queues one event per game key it maps to, here 2 and then 10.
		assertEquals(2, DeviceUtil.pollKey());
		assertEquals(10, DeviceUtil.pollKey());
		// the up arrow shares 10: both must be let go before it is up
		DeviceUtil.pressKey(-1);
		DeviceUtil.pressKey('2');
		DeviceUtil.releaseKey('2');
		assertFalse(DeviceUtil.isKeyDown(10));
		DeviceUtil.releaseKey('2');
		assertFalse(DeviceUtil.isKeyDown(2));
		// soft keys and an unknown key
		DeviceUtil.resetInput();
		DeviceUtil.pressKey(-6);
		DeviceUtil.pressKey(-7);
		// The key -99 maps to no game key, so only the two soft-key events are queued.
		DeviceUtil.pressKey(-99);
		assertEquals(15, DeviceUtil.pollKey());
		assertEquals(16, DeviceUtil.pollKey());
		assertFalse(DeviceUtil.hasKeyEvent());
	}

	@Test
	public void newPressClearsHeldKeys()
	{
		// A new press drops keys still held: left (12) is no longer down once right (13) is
		// pressed.
		DeviceUtil.pressKey(-3);
		DeviceUtil.pressKey(-4);
		assertFalse(DeviceUtil.isKeyDown(12));
		assertTrue(DeviceUtil.isKeyDown(13));
	}

	@Test
	public void queueKeepsOrderAndAnswersEmpty()
	{
		assertFalse(DeviceUtil.hasKeyEvent());
		// pollKey answers -66 when the queue is empty.
		assertEquals(-66, DeviceUtil.pollKey());
		DeviceUtil.pressKey('1');
		DeviceUtil.pressKey('3');
		assertTrue(DeviceUtil.hasKeyEvent());
		assertEquals(1, DeviceUtil.pollKey());
		assertEquals(3, DeviceUtil.pollKey());
		assertEquals(-66, DeviceUtil.pollKey());
		DeviceUtil.pressKey('7');
		DeviceUtil.flushKeyQueue();
		assertFalse(DeviceUtil.hasKeyEvent());
	}

	@Test
	public void fullQueueDropsTheOldest()
	{
		// keys of one event each
		int[] digits = {0, 1, 3, 7, 9};
		// Twenty-five presses overfill the queue; the key pressed is digits[i % 5], so press 6 is
		// digit 1.
		for (int i = 0; i < 25; i++)
		{
			DeviceUtil.pressKey('0' + digits[i % 5]);
		}
		// 19 events are kept: presses 6 to 24
		for (int i = 6; i < 25; i++)
		{
			// The kept events come back oldest first, so the first poll answers digits[6 % 5] = 1.
			assertEquals(digits[i % 5], DeviceUtil.pollKey());
		}
		assertEquals(-66, DeviceUtil.pollKey());
	}

	@Test
	public void recordIsWrittenAndReadBack() throws Exception
	{
		GameCanvas canvas = (GameCanvas) Phone.get(Phone.start("PhantomMansion"), "gameCanvas");
		Thread game = canvas.thread;
		// The game thread is stopped and joined so it no longer runs alongside the record calls.
		canvas.stopGame();
		game.join();
		// A record never written reads as null; writing the same record again replaces its bytes.
		assertNull(DeviceUtil.readRecord(5));
		assertTrue(DeviceUtil.writeRecord(1, new byte[] {1, 2, 3}));
		assertArrayEquals(new byte[] {1, 2, 3}, DeviceUtil.readRecord(1));
		assertTrue(DeviceUtil.writeRecord(1, new byte[] {4}));
		assertArrayEquals(new byte[] {4}, DeviceUtil.readRecord(1));
	}
}
