import org.junit.Test;

import static org.junit.Assert.*;

public class PauseTest extends Mansion
{
	/** R in play opens the pause menu; 3 shows the banner. */
	@Test
	public void pauseMenu() throws Exception
	{
		start();
		newGame();
		key(SOFT_R);
		waitState(2, 5000);
		// the hub has no restart or back to hub
		assertArrayEquals(new int[] {5, 7, 14}, ChoiceMenu.options);
		// resume with the right soft key
		key(SOFT_R);
		waitState(6, 5000);
		enter("LLLUUUUU", 2);
		walk("UUL");
		key(SOFT_R);
		waitState(2, 5000);
		assertArrayEquals(new int[] {9, 10, 5, 7, 14}, ChoiceMenu.options);
		// Choosing 5 turns sound off and 7 turns vibration off; their labels change to 6 and 8.
		choose(5);
		choose(7);
		// The setting is applied on the game thread, so wait before reading it.
		Thread.sleep(200);
		assertEquals(0, DeviceUtil.soundEnabled);
		assertFalse(DeviceUtil.vibrationEnabled);
		assertArrayEquals(new int[] {9, 10, 6, 8, 14}, ChoiceMenu.options);
		// Sound goes back on for the later steps.
		choose(6);
		Thread.sleep(200);
		assertEquals(1, DeviceUtil.soundEnabled);
		// restart level: the hero is back where the level starts
		choose(9);
		waitLeft(2);
		waitPlay(2);
		assertEquals("6,9", hero());
		// the banner slides in on the 3 key
		key('3');
		Thread.sleep(500);
		assertTrue(getInt("bannerOffset") > 0);
		// back to the hub, below the door just left
		key(SOFT_R);
		choose(10);
		waitState(99, 10000);
		waitPlay(0);
		// On the hub, below level 2's door.
		assertEquals("2,2", hero());
		// main menu, then Continue goes back to play
		key(SOFT_R);
		choose(14);
		Thread.sleep(300);
		assertArrayEquals(new int[] {17, 13}, ChoiceMenu.options);
		choose(17);
		waitPlay(0);
	}
}
