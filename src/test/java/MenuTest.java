/*
 * Drives the main menu as a player does, with key presses and taps, then waits on screenState and
 * reads the canvas's fields to check each screen. All tests share one canvas in one JVM, so each
 * must end back on screen 2 with nothing sliding, or the next test's highlight and openMenuItem
 * would wait on the wrong screen until the 15-second timeout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

// the splash and the screens of the main menu; each test starts and ends on the main menu
public class MenuTest extends GameHarness {

	@Test
	public void startLoadsEverythingAndEndsOnTheMenu() {
		// The logo is centred vertically on the 360-pixel screen; a 100-pixel-high logo would give
		// (360 - 100) / 2 = 130.
		assertEquals((360 - game.images[0].getHeight()) / 2, game.logoPos[1]);
		assertEquals("Start", game.strings[2]);
		assertEquals("Get ready!", game.strings[15]);
		assertTrue(game.images[63] != null && game.images[59].getHeight() == 96);
		// The font holds 91 entries besides one for each Hebrew letter: 27 letters from alef to
		// tav, so 118 in all.
		assertEquals(Strings.HEBREW_CHARS.length + 91, game.fontBlue.length);
		assertTrue(game.sounds[3] != null);
		assertEquals(Player.STARTED, game.music.getState());
	}

	@Test
	public void menuHighlightMovesAndOpensByKeyOrTap() {
		highlight(0);
		press(DOWN);
		assertEquals(1, game.optionIndex);
		press(UP);
		assertEquals(0, game.optionIndex);
		// a tap on High Scores highlights it, a second tap opens it
		tap(320, 80 + 48 + 20);
		assertEquals(1, game.optionIndex);
		assertEquals(2, game.screenState);
		tap(320, 80 + 48 + 20);
		waitScreen(10);
		// Each way in and out is tried in turn: the left soft key and FIRE close the high scores,
		// and FIRE and the right soft key open the highlighted item.
		press(game.actionCodes[0]);
		waitScreen(2);
		press(FIRE);
		waitScreen(10);
		press(game.actionCodes[0]);
		waitScreen(2);
		press(game.actionCodes[1]);
		waitScreen(10);
		press(FIRE);
		waitScreen(2);
	}

	@Test
	public void menuSelectionWrapsRound() {
		highlight(0);
		press(UP);
		// The five items wrap, so UP from item 0 lands on item 4 and DOWN from item 4 goes back to
		// item 0.
		assertEquals(4, game.optionIndex);
		press(DOWN);
		assertEquals(0, game.optionIndex);
	}

	@Test
	public void codeTogglesTheFpsCounter() {
		// The flag is read first and only its flip is checked, so the test holds whichever state
		// it starts in.
		boolean shown = game.showFps;
		// The eight presses must come in this order; any other key in between breaks the sequence.
		int[] code = { UP, UP, DOWN, DOWN, LEFT, RIGHT, LEFT, RIGHT };
		for (int i = 0; i < code.length; i++) {
			press(code[i]);
		}
		assertEquals(!shown, game.showFps);
	}

	@Test
	public void highScoresListTheTable() {
		openMenuItem(1, 10);
		// An empty table has five rows, each a rank, a score padded to five digits and a default
		// name from NAME0 to NAME4.
		assertEquals(5, game.lines.length);
		assertEquals("1. 00000 - NAME0", game.lines[0]);
		assertEquals("5. 00000 - NAME4", game.lines[4]);
		press(game.actionCodes[0]);
		waitScreen(2);
	}

	@Test
	public void optionsSwitchMusicEffectsAndVibration() {
		openMenuItem(2, 5);
		// The first FIRE on screen 5 toggles music: switched off, the music player is gone, and
		// switched on, a player is started again.
		press(FIRE);
		assertFalse(game.musicOn);
		assertNull(game.music);
		press(FIRE);
		assertTrue(game.musicOn);
		assertEquals(Player.STARTED, game.music.getState());
		// effects on: the brick sample plays to its end
		press(DOWN);
		// A one-element array lets the anonymous listener count. The listener is added before
		// FIRE, so an end reached by the sample played on switching effects on is counted.
		final int[] ended = { 0 };
		game.sounds[1].addPlayerListener(new PlayerListener() {
			public void playerUpdate(Player player, String event, Object data) {
				if (PlayerListener.END_OF_MEDIA.equals(event)) {
					ended[0]++;
				}
			}
		});
		press(FIRE);
		assertTrue(game.effectsOn);
		until(new Until() {
			boolean done() {
				return ended[0] > 0;
			}
		});
		press(FIRE);
		assertFalse(game.effectsOn);
		// vibration: switched off it is still, switched on it vibrates
		press(DOWN);
		// The harness's Device proxy counts vibrate calls: switching vibration off must not add
		// one, and switching it on must add exactly one.
		int vibrated = vibrations;
		press(FIRE);
		assertFalse(game.vibrateOn);
		assertEquals(vibrated, vibrations);
		press(FIRE);
		assertTrue(game.vibrateOn);
		assertEquals(vibrated + 1, vibrations);
		press(game.actionCodes[0]);
		waitScreen(2);
	}

	@Test
	public void helpScrollsWithinItsEnds() {
		openMenuItem(3, 8);
		// The panel fits 252 / font height lines, so the top line can go no further than last; for
		// example, 30 lines and a 14-pixel font give 252 / 14 = 18 and last = 12.
		final int last = game.lines.length - 252 / game.baseFont.getHeight();
		assertTrue("longer than the panel", last > 0);
		assertEquals("Break every brick and shoot down every invader to clear the level.", game.lines[0]);
		// The key is held down rather than pressed so the scroll keeps going; the sleep after
		// reaching last checks that it stops there and does not overrun.
		phone.keyPressed(DOWN);
		until(new Until() {
			boolean done() {
				return game.selection == last;
			}
		});
		sleep(100);
		assertEquals(last, game.selection);
		phone.keyReleased(DOWN);
		phone.keyPressed(UP);
		until(new Until() {
			boolean done() {
				return game.selection == 0;
			}
		});
		sleep(100);
		assertEquals(0, game.selection);
		phone.keyReleased(UP);
		// dragging up scrolls down
		phone.pointerPressed(320, 150);
		phone.pointerDragged(320, 140);
		until(new Until() {
			boolean done() {
				return game.selection > 0;
			}
		});
		phone.pointerReleased(320, 140);
		press(game.actionCodes[0]);
		waitScreen(2);
	}

	@Test
	public void aboutShowsTheCredits() {
		// Item 4 opens screen 7, whose first line is the title and fourth line names the platform.
		openMenuItem(4, 7);
		assertEquals("Breakout", game.lines[0]);
		assertEquals("Made with MIDP 2.0 and CLDC 1.1", game.lines[3]);
		press(FIRE);
		waitScreen(2);
	}
}
