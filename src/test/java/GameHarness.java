import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

// Runs the MIDlet in MicroEmulator's headless launcher, one game a test class (each class has its own
// JVM). The headless host paints the canvas on its event thread whenever the game thread asks for a
// repaint, so the tests hand the host the events a player makes and wait for what the game shows.
public abstract class GameHarness {
	/**
	 * The tests send the number keys' raw codes for the directions and fire, not game actions.
	 */
	static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4,
			RIGHT = Canvas.KEY_NUM6, FIRE = Canvas.KEY_NUM5;
	static Main midlet;
	static GameCanvas game;
	static DisplayAccess phone;
	/**
	 * The proxy below counts these. Read the count before and after an action to see whether it
	 * vibrated.
	 */
	static int vibrations;

	abstract static class Until {
		abstract boolean done();
	}

	@BeforeClass
	public static void startPhone() {
		// the phone: a 640x360 screen, as in the start
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "640", "360", "Main" });
		midlet = (Main) MIDletBridge.getCurrentMIDlet();
		phone = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		// the phone's vibrator: counted
		final Device device = DeviceFactory.getDevice();
		// Every Device call still goes to the real device; a call to vibrate is only counted on
		// the way.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
				new Class[] { Device.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getName().equals("vibrate")) {
							vibrations++;
						}
						return method.invoke(device, args);
					}
				}));
		// Poll until the canvas is current before reading any of its fields.
		until(new Until() {
			boolean done() {
				return phone.getCurrent() instanceof GameCanvas;
			}
		});
		game = (GameCanvas) phone.getCurrent();
		// Screen 2 is the main menu, and every test starts there.
		waitScreen(2);
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void until(Until condition) {
		// Fails after 15 seconds and names the screen state, or -1 if the canvas is not known yet.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.done()) {
			if (System.currentTimeMillis() > end) {
				Assert.fail("timed out on screen " + (game == null ? -1 : game.screenState));
			}
			sleep(5);
		}
	}

	// the screen is shown and no longer sliding
	static void waitScreen(final int state) {
		until(new Until() {
			boolean done() {
				// The state alone can match while the slide still runs, so the offset and the
				// active flag must also have settled.
				return game.screenState == state && game.slideOffset == 0 && !game.slideActive;
			}
		});
	}

	// runs on the phone's event thread, between two frames
	static void onPhone(final Runnable action) {
		// This is an array because the anonymous class can only capture a final local, and it must
		// still set the flag.
		final boolean[] ran = { false };
		// The action runs on the event thread, so the fields it sets do not change in the middle
		// of a paint.
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				action.run();
				ran[0] = true;
			}
		});
		until(new Until() {
			boolean done() {
				return ran[0];
			}
		});
	}

	// presses a key and holds it across a few game ticks, as a finger does
	static void press(int keyCode) {
		phone.keyPressed(keyCode);
		// The key is held 100 ms and then released for 40 ms, so the game thread sees both the
		// press and the release.
		sleep(100);
		phone.keyReleased(keyCode);
		sleep(40);
	}

	// touches the screen for a few game ticks
	static void tap(int x, int y) {
		phone.pointerPressed(x, y);
		sleep(100);
		phone.pointerReleased(x, y);
		sleep(40);
	}

	// moves the main menu's highlight down to the item
	static void highlight(int item) {
		waitScreen(2);
		// The menu wraps round, so items 0 to 4 can all be reached by DOWN alone.
		while (game.optionIndex != item) {
			press(DOWN);
		}
	}

	// the right soft key opens the highlighted item
	static void openMenuItem(int item, int state) {
		highlight(item);
		press(game.actionCodes[1]);
		waitScreen(state);
	}

	// from play, the pause menu or the high scores back to the main menu, then Start
	static void newGame() {
		// Screen 3 is play. Its right soft key opens the pause menu, screen 9.
		if (game.screenState == 3) {
			press(game.actionCodes[1]);
			waitScreen(9);
		}
		if (game.screenState == 9) {
			// UP from the first pause item wraps to the last one, which goes back to the main
			// menu.
			press(UP);
			press(FIRE);
		}
		if (game.screenState == 10) {
			// On screen 10, the high scores, the left soft key goes back to the menu.
			press(game.actionCodes[0]);
		}
		openMenuItem(0, 3);
	}
}
