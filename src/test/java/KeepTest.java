/*
 * Checks that the high scores and the settings outlive the MIDlet: they are set on the event
 * thread, the MIDlet is destroyed, and a new GameCanvas built on the same MIDlet must read them
 * back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeepTest extends GameHarness {

	@Test
	public void scoresAndSettingsComeBackAtTheNextStart() {
		onPhone(new Runnable() {
			public void run() {
				game.highScores[0] = 4321;
				game.highScoreNames[0] = "ZED";
				game.effectsOn = true;
				game.vibrateOn = false;
			}
		});
		midlet.destroyApp(true);
		GameCanvas next = new GameCanvas(midlet);
		assertEquals(4321, next.highScores[0]);
		assertEquals("ZED", next.highScoreNames[0]);
		// Slot 1 was never set, so it keeps its default name.
		assertEquals("NAME1", next.highScoreNames[1]);
		assertTrue(next.musicOn);
		assertTrue(next.effectsOn);
		assertFalse(next.vibrateOn);
	}
}
