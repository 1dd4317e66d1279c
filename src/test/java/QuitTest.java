/*
 * Checks the quit question: the left soft key on the menu opens screen 24, the left key there
 * returns to the menu, and the right key ends the MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest extends GameHarness {

	static void waitQuestion() {
		until(new Until() {
			boolean done() {
				return game.screenState == 24;
			}
		});
	}

	@Test
	public void quitAsksFirstThenEndsTheMidlet() {
		press(game.actionCodes[0]);
		waitQuestion();
		press(game.actionCodes[0]);
		waitScreen(2);
		press(game.actionCodes[0]);
		waitQuestion();
		press(game.actionCodes[1]);
		until(new Until() {
			boolean done() {
				return MIDletBridge.getCurrentMIDlet() != midlet;
			}
		});
	}
}
