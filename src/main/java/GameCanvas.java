/*
 * Runs a full-screen menu-driven game on a MIDP Canvas: the constructor starts a thread whose run
 * loop samples input about every 30 ms and calls repaint, and paint hands each frame to
 * drawCurrentScreen, which calls one draw method per screenState. Each draw method both renders
 * its screen and advances that screen's logic, so input flags are read and cleared inside
 * painting. Key events set bits in keyMask, which run turns into keysPressed, keysHeld and
 * one-frame upTriggered, downTriggered and fireTriggered flags, while pointer events set
 * pointerHeld and drag deltas. Screens change through setState, and most animate in and out
 * through the shared slideOffset fields. The play screen keeps its balls, bullets, bricks and
 * power-up in parallel arrays, and the high score table plus the sound and vibration settings are
 * kept in one record of a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	/**
	 * Set by run after probing for the sensor API classes; while true and no touch is held,
	 * drawGame turns the tilt reading into left and right bits of keyMask.
	 */
	private boolean sensorAvailable = false;
	private SensorReader sensorReader = null;

	public Main midlet;
	public Thread gameThread = new Thread(this);
	public Random random = new Random(System.currentTimeMillis());
	public int screenWidth, screenHeight;
	public int centerX, centerY;

	public Font currentFont, baseFont;
	/**
	 * Effect players indexed like Strings.SOUND_NAMES; with mixing they are preloaded by
	 * loadSounds, without it slot 0 is recreated for each effect by playEffect.
	 */
	public Player music, sounds[] = new Player[4];
	public boolean unicodeSupported = true;
	public int language = 0;
	/**
	 * fps is the frame count of the last full second and is only updated while showFps is on.
	 */
	public int fps = 0, frameCount = 0;
	public long fpsTime;
	/**
	 * Progress through the up, up, down, down, left, right, left, right sequence checked in run;
	 * reaching 8 toggles showFps and resets it to 0.
	 */
	public int fpsCodeStep = 0;
	public boolean showFps = false;
	/**
	 * pointerDown holds the point where the current touch began, which drawGame uses as the origin
	 * for steering; dragDelta holds the last move step and is zeroed by the screens that consume
	 * it.
	 */
	public int pointerX, pointerY, pointerDownX, pointerDownY, dragDeltaX,
			dragDeltaY;
	public boolean pointerHeld;
	/**
	 * keysPressed holds the bits that went down in the current frame and keysHeld all bits down
	 * now, both rebuilt from keyMask by run. actionKey is the raw code of the last pressed key,
	 * compared against actionCodes and set back to 0 once a screen uses it.
	 */
	public int keysPressed, keysHeld, actionKey;
	/**
	 * Slots 0 and 1 are compared with actionKey as the left and right action keys; slots 2 to 6
	 * hold direction and fire codes. Filled by initKeyCodes.
	 */
	public int[] actionCodes = null;
	/**
	 * True for exactly one frame: run clears them at the start of each loop and sets them only
	 * from keysPressed, while touch handlers in the menus may set them too.
	 */
	public boolean upTriggered, downTriggered;
	public boolean fireTriggered;
	/**
	 * Current screen number as handled by drawCurrentScreen; change it only through setState so
	 * previousState and pending input are updated too.
	 */
	public byte screenState;
	/**
	 * selection is reused by several screens as a list cursor or first visible line and is set
	 * back to 0 at most screen changes; optionIndex is the main menu cursor, where 6 marks the
	 * quit confirmation; loadStep counts splash loading stages, 6 meaning done.
	 */
	public int selection = 0, optionIndex = 0, loadStep = 0;
	/**
	 * tick counts play screen frames and drives sprite animation; startTime is moved forward by
	 * time spent in the pause menu.
	 */
	public long tick = 0, startTime;
	public long pauseStamp;
	public boolean musicOn = true, effectsOn = false, vibrateOn = true, wavSupported = false,
			amrSupported = false, mixingSupported = false;
	/**
	 * Set by the name box OK command on the UI thread and consumed by run, which inserts the
	 * score, saves and shows the table.
	 */
	public boolean saveRequested = false;
	public int score;
	public int[] highScores = null;
	public String[] highScoreNames = null;
	/**
	 * Reference to this canvas for the anonymous listener and sound thread classes.
	 */
	public GameCanvas self;
	public TextBox nameBox = new TextBox("Enter your initials", "", 6, TextField.ANY);
	/**
	 * Sixty-four slots filled by loadNextAsset: 0 logo, 1 and 2 glyph strips, 3 current
	 * background, 6 title, 8 to 10 soft key images, 20 to 45 menu buttons as lit and unlit pairs,
	 * 46 to 63 play sprites.
	 */
	public Image[] images = null;
	/**
	 * Text rows for the current list or text screen; each caller rebuilds it just before switching
	 * to the screen that draws it.
	 */
	public String[] lines = null;
	/**
	 * Glyph images made by buildBitmapFont from currentFont in three colors, used by
	 * drawHebrewText.
	 */
	public Image[] fontBlack = null, fontWhite = null, fontBlue = null;
	/**
	 * Splash logo position and velocity; only index 1, the vertical part, is animated.
	 */
	public int[] logoPos = new int[2], logoVel = new int[2];
	/**
	 * 0 while the logo falls, 1 while it rises back to center, 2 while assets load.
	 */
	public byte splashPhase;
	public boolean slideActive = false;
	/**
	 * Shared screen slide: slideActive means the content is sliding out and the screen will change
	 * once slideOffset reaches screenWidth; otherwise a positive slideOffset slides the new screen
	 * back in to 0. Velocity changes by slideAccel per frame up to slideLimit in size.
	 */
	public int slideOffset, slideVelocity, slideAccel, slideLimit;
	public String[] strings = null;

	private void drawUnsupported(Graphics g) {
		// fillBackground sets the color to 0xff before the text color is chosen, so the panel is
		// pure blue.
		fillBackground(g, 0xff);
		g.setColor(0xffffff);
		g.drawString("Unsupported Orientation", centerX, centerY, Graphics.BOTTOM
				| Graphics.HCENTER);
		g.drawString("Please switch to portrait mode", centerX, centerY,
				Graphics.TOP | Graphics.HCENTER);
	}

	private void drawInterrupted(Graphics g) {
		fillBackground(g, 0xff);
		g.setColor(0xffffff);
		g.drawString("Interrupted!", centerX, centerY, Graphics.BOTTOM
				| Graphics.HCENTER);
		g.drawString(touchScreen ? "Touch Screen to continue"
				: "Press Fire to continue", centerX, centerY, Graphics.TOP
				| Graphics.HCENTER);
		// A fire press or a touch returns to the screen saved by the last setState call.
		if (fireTriggered || pointerHeld) {
			// try resuming
			setState(previousState);
			fireTriggered = pointerHeld = false;
		}
	}

	/**
	 * Frees an effect player once it ends or is stopped, undoing the listener added in
	 * startSoundAsync; deallocate leaves the player REALIZED, so the next startSoundAsync call
	 * prefetches it again.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		for (int i = 0; i < sounds.length; i++) {
			if (player == sounds[i]) {
				if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED) {
					// clean up sound
					sounds[i].deallocate();
					sounds[i].removePlayerListener(this);
				}
			}
		}
	}

	private static void log(String s) {
		System.out.println(s);
	}

	/**
	 * Reads the whole resource one byte at a time; a missing resource or read error is logged and
	 * gives an empty array, so new String on the result yields an empty string instead of failing.
	 */
	private byte[] loadResource(String resource) {
		InputStream is = null;
		byte[] array = null;
		try {
			log("Loading resource : " + resource);
			is = getClass().getResourceAsStream(resource);
			if (is == null)
				throw new IOException("File Does Not Exist");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int b = 0;
			while ((b = is.read()) > -1) {
				bytes.write(b);
			}
			array = bytes.toByteArray();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			return new byte[0];
		}
		return array;
	}

	/**
	 * The glyph strip holds 7 by 13 cells starting at character 32; the clip shows one cell while
	 * the strip is shifted left by the glyph's offset. For 'A' (65) the strip is drawn at x - 231.
	 * The clip is then reset to the full screen, replacing any clip the caller had set.
	 */
	private void drawGlyph(Graphics g, Image font, char c, int x, int y) {
		int w = 7;
		int h = 13;
		int baseChar = 32;
		g.setClip(x, y, w, h);
		g.drawImage(font, x - (c - baseChar) * w, y, Graphics.LEFT
				| Graphics.TOP);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Positions a fixed-width string from drawGlyph cells using the Graphics anchor bits. A
	 * 5-character string is 35 px wide, so HCENTER moves left by 17 and RIGHT by 35; VCENTER moves
	 * up 6 px, about half the 13 px cell height.
	 */
	private void drawText(Graphics g, Image font, String s, int dx, int dy,
			int align) {
		int w = 7, h = 13;
		int left = dx;
		int top = dy;
		// horizontal alignment

		if ((align & Graphics.HCENTER) != 0) {
			left -= (w * s.length()) >> 1;
		} else if ((align & Graphics.RIGHT) != 0) {
			left -= w * s.length();
		}
		// vertical alignment
		if ((align & Graphics.VCENTER) != 0) {
			top -= 6;
		} else if ((align & Graphics.BOTTOM) != 0) {
			top -= h;
		}
		for (int i = 0; i < s.length(); i++) {
			drawGlyph(g, font, s.charAt(i), left + i * w, top);
		}
	}

	/**
	 * nextInt % n lies between -(n-1) and n-1, and Math.abs folds it into 0 to n-1; randomBelow(4)
	 * gives 0 to 3. n must be positive.
	 */
	private int randomBelow(int n) {
		return Math.abs(random.nextInt() % n);
	}

	/**
	 * Edges are inclusive, so a rectangle of width rw accepts rw + 1 x values, from rx to rx + rw.
	 */
	private static boolean pointInRect(int cx, int cy, int rx, int ry, int rw,
			int rh) {
		boolean inRect = false;
		if (cx >= rx && cx <= rx + rw) {
			if (cy >= ry && cy <= ry + rh) {
				inRect = true;
			}
		}
		return inRect;
	}

	/**
	 * Overlap test with inclusive edges, so rectangles that only touch along a side also count as
	 * overlapping.
	 */
	private static boolean rectsOverlap(int x1, int y1, int w1, int h1,
			int x2, int y2, int w2, int h2) {
		boolean intersects = false;
		if (x1 + w1 >= x2 && x1 <= x2 + w2) {
			if (y1 + h1 >= y2 && y1 <= y2 + h2) {
				intersects = true;
			}
		}
		return intersects;
	}

	/**
	 * Left-pads with zeros up to s digits; zeroPad(42, 5) gives "00042" and numbers already s
	 * digits or longer are returned unchanged.
	 */
	private static String zeroPad(int n, int s) {
		String str = Integer.toString(n);
		while (str.length() < s) {
			str = "0" + str;
		}
		return str;
	}

	/**
	 * Greedy word wrap: each pass cuts the next piece up to and including the first space or
	 * newline, shortens it one character at a time while it is wider than maxWidth, then adds it
	 * to the current line if the line still fits or else stores the line and starts a new one. A
	 * newline stores the line at once. The final piece without a separator is kept whole and
	 * closes the text. Rows then lose CR and LF characters and are trimmed. Any exception is
	 * printed and null is returned.
	 */
	private String[] wrapText(Font f, String s, int maxWidth, int maxHeight) {
		String[] output = null;
		try {
			Vector lines = new Vector();
			String str = "";
			boolean done = false;
			while (!done) {
				int cr = s.indexOf("\n");
				int i = s.indexOf(" ");
				// Whichever separator comes first ends the piece, so "ab\ncd ef" cuts at the
				// newline before the space.
				if (cr > -1 && (i == -1 || cr < i)) {
					i = cr;
				}
				String tmp;
				if (i > -1) {
					tmp = s.substring(0, i + 1);
					while (f.stringWidth(tmp) > maxWidth) {
						i--;
						tmp = s.substring(0, i + 1);
					}
					s = s.substring(i + 1);
				} else {
					tmp = s;
					done = true;
				}
				if (f.stringWidth(str + tmp) <= maxWidth) {
					str += tmp;
				} else {
					lines.addElement(str);
					str = tmp;
				}
				// carriage return, output whole line
				if (i > -1 && i == cr) {
					lines.addElement(str);
					str = "";
					continue;
				}
				// on last line, output what's left and quit
				if (done) {
					lines.addElement(str);
				}
			}
			output = new String[lines.size()];
			Enumeration e = lines.elements();
			int j = 0;
			while (e.hasMoreElements()) {
				StringBuffer sb = new StringBuffer();
				String line = (String) e.nextElement();
				for (int i = 0; i < line.length(); i++) {
					if (line.charAt(i) == '\r' || line.charAt(i) == '\n') {
						log("carriage return or line break found at " + i);
					} else {
						sb.append(line.charAt(i));
					}
				}
				// Trimming removes the trailing space each piece keeps, so "ab cd " becomes "ab
				// cd".
				output[j++] = sb.toString().trim();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return output;
	}

	/**
	 * AMR is preferred over WAV when the device lists it; the player is realized and prefetched so
	 * a later start is quick. On failure the error is printed and null is returned, or a player
	 * that failed partway.
	 */
	private Player loadSound(String s) {
		Player sound = null;
		try {
			InputStream is = null;
			String mime = "audio/x-wav", ext = ".wav";
			if (amrSupported) {
				mime = "audio/amr";
				ext = ".amr";
			}
			log("Loading " + s + ext);
			is = getClass().getResourceAsStream("/sounds/" + s + ext);
			sound = Manager.createPlayer(is, mime);
			sound.realize();
			sound.prefetch();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MediaException e) {
			e.printStackTrace();
		}
		return sound;
	}

	// halt the game and all looping sounds from playing
	private void enterStandby() {
		log("GOING STANDBY");
		stopMusic();
		for(byte i = 0; i < sounds.length; i++) {
			stopSound(i);
		}
		if ((screenState == 3 || screenState == 9) && !paused) {
			setState((byte)9);
			pauseStamp = System.currentTimeMillis();		
		}
	}

	public final void cleanup() {
		// Saves with check false, so only the current table and sound settings are written and no
		// score is inserted.
		saveScores(false);
		log("Cleaning up...");
		if(sensorAvailable) {
			sensorReader.close();
		}
		stopMusic();
		for(byte i = 0; i < sounds.length; i++) {
			// Passing true releases and nulls every player, unlike enterStandby which only stops
			// them.
			stopSoundSlot(i, true);
		}
	}

	// ///////////////////////////
	// / basic sound functions /
	// ///////////////////////////
	private void loadSounds() {
		
		// Without mixing no players are preloaded; playEffect builds one per effect instead.
		if (!mixingSupported) {
			return;
		}
		for (int i = 0; i < sounds.length; i++) {
			sounds[i] = loadSound(Strings.SOUND_NAMES[i]);
		}
	}

	private void vibrate(int length) {
		if (!vibrateOn) {
			return;
		}
		Display.getDisplay(midlet).vibrate(length);
	}

	private void stopMusic() {
		// Stops, frees and nulls the player, so playMusic can build a new one and a second call
		// returns early.
		if (music == null) {
			return;
		}
		try {
			music.stop();
			music.deallocate();
			music.close();
			music = null;
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing while music is off. Any current track is released first, then the MIDI resource
	 * loops without end (-1) at volume 40 of 100 where a VolumeControl exists. OutOfMemoryError is
	 * caught as well, so a failed track leaves the game silent rather than stopping it.
	 */
	private void playMusic(String s) {
		if (!musicOn) {
			return;
		}
		stopMusic();
		try {
			InputStream is = getClass().getResourceAsStream(
					"/sounds/" + s + ".mid");
			music = Manager.createPlayer(is, "audio/midi");
			music.realize();
			music.prefetch();
			music.setLoopCount(-1);
			VolumeControl vc = (VolumeControl) music
					.getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(40);
			}
			music.start();

		} catch (MediaException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only slot 0 is released, the slot playEffect reuses.
	 */
	private void stopEffect() {
		if (sounds[0] == null) {
			return;
		}
		try {
			sounds[0].stop();
			sounds[0].deallocate();
			sounds[0].close();
			sounds[0] = null;
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	// stop effect, play specified sound; used for non-mixing cases
	public final void playEffect(String s) {
		log("Playing " + s);
		if (!effectsOn) {
			return;
		}
		stopEffect();
		InputStream is = null;
		try {
			String mime = "audio/x-wav", ext = ".wav";
			if (amrSupported) {
				mime = "audio/amr";
				ext = ".amr";
			}
			is = getClass().getResourceAsStream("/sounds/" + s + ext);
			sounds[0] = Manager.createPlayer(is, mime);
			sounds[0].realize();
			sounds[0].prefetch();
			sounds[0].start();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	private void stopSound(int i) {
		stopSoundSlot(i, false);
	}

	/**
	 * With deallocate false the player is only stopped and stays in its slot for reuse.
	 */
	private void stopSoundSlot(int i, boolean deallocate) {
		if (sounds[i] == null) {
			return;
		}
		try {
			sounds[i].stop();
			if (deallocate) {
				sounds[i].deallocate();
				sounds[i].close();
				sounds[i] = null;
			}

		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	// plays the indexed sound effect on its own thread
	private void startSoundAsync(final int index) {
		if (!effectsOn) {
			return;
		}
		new Thread(new Runnable() {
			public final void run() {

				if (mixingSupported) {
					try {
						// The two checks raise the player step by step to PREFETCHED, so a player
						// freed by playerUpdate back to REALIZED only needs prefetch.
						if (sounds[index].getState() == Player.UNREALIZED) {
							sounds[index].realize();
						}
						if (sounds[index].getState() == Player.REALIZED) {
							sounds[index].prefetch();
						}
						// rewind
						if (sounds[index].getState() == Player.STARTED) {
							sounds[index].setMediaTime(0);
						} else
						// otherwise start it and listen for its end
						{
							sounds[index].start();
							sounds[index].addPlayerListener(self);
						}
					} catch (NullPointerException e) {
						e.printStackTrace();
					} catch (MediaException e) {
						e.printStackTrace();
					}
				} else {
					// stop old, start new
					playEffect(Strings.SOUND_NAMES[index]);
				}
			}
		}).start();
	}

	// ///////////////////////////////////////////////////////
	// / basic helper functions /
	// ///////////////////////////////////////////////////////
	private void fillBackground(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Clearing actionKey and pointerHeld keeps the key or touch that caused the change from also
	 * acting on the new screen during its first frame.
	 */
	private void setState(byte i) {
		previousState = screenState;
		screenState = i;
		actionKey = 0;
		pointerHeld = false;
	}

	/**
	 * The track inside a 2 px inset is split into states equal steps and the thumb fills step
	 * index. With ph 252, states 5 and index 2 the track is 248 px, the thumb 49 px high and its
	 * top at py + 2 + 99. A states value of 0 or less is raised to 1 to avoid dividing by zero.
	 */
	private static void drawScrollBar(Graphics g, int px, int py, int pw,
			int ph, int index, int states) {
		if (states <= 0) {
			states = 1;
		}
		int oColor = g.getColor();
		int grey = 0xc0c0c0;
		g.setColor(grey);
		g.fillRect(px, py, pw, ph);
		g.setColor(0x000000);
		g.fillRect(px + 1, py + 1, pw - 2, ph - 2);
		g.setColor(0x808080);
		g.drawRect(px + 1, py + 1, pw - 2, ph - 2);
		g.setColor(0xfafafa);
		g.drawRect(px, py, pw, ph);

		g.setColor(grey);
		int inset = 2;
		g.fillRect(px + inset, py + inset + ((ph - (inset << 1)) * index)
				/ states, pw - (inset << 1), (ph - (inset << 1)) / states);
		g.setColor(oColor);

	}

	/**
	 * Draws through the bitmap font, so it needs the glyph arrays built by loadNextAsset.
	 */
	private void drawSoftKeys(Graphics g, String left, String right) {
		drawHebrewText(g, left, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
		drawHebrewText(g, right, screenWidth, screenHeight, Graphics.RIGHT
				| Graphics.BOTTOM);
	}

	/**
	 * Pass -1 to leave a corner empty.
	 */
	private void drawSoftKeyImages(Graphics g, int left, int right) {
		if (left != -1) {
			g.drawImage(images[left], 0, screenHeight, Graphics.LEFT
					| Graphics.BOTTOM);
		}
		if (right != -1) {
			g.drawImage(images[right], screenWidth, screenHeight, Graphics.RIGHT
					| Graphics.BOTTOM);
		}
	}

	// ///////////////////////////////////////////////////////
	// / game-related functions /
	// ///////////////////////////////////////////////////////
	private void resetGame() {
		selection = 0;
		tick = 0;
		score = 0;
		startTime = System.currentTimeMillis();
		if (!mixingSupported) {
			stopMusic();
		}
		releaseKeys();
		
		
		// hard coded...yuck...
		boardX = 122;
		boardY = 64;
		lives = 3;
		level = 0;
		speedBase = 4;
		// An extra life is granted each time the score passes this value, which then grows by
		// 5000.
		nextLifeScore = 5000;
		loadLevel(levelLayouts[level]);
		resetLevel();
	}

	private void drawQuitConfirm(Graphics g) {
		g.drawImage(images[3], centerX, 0, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xffffff);
		g.drawString("Really quit?", centerX, centerY, Graphics.BOTTOM
				| Graphics.HCENTER);
		drawSoftKeyImages(g, 9, 8);
		// The left action returns to the main menu and the right one quits; cleanup runs before
		// notifyDestroyed so the table and settings are written first.
		if (actionKey == actionCodes[0]) {
			setState((byte) 2);
			actionKey = 0;
		}
		if (actionKey == actionCodes[1]) {
			// quit
			actionKey = 0;
			cleanup();
			midlet.notifyDestroyed();
		}
	}

	private void drawSoundPrompt(Graphics g) {
		g.drawImage(images[3], centerX, 0, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xffffff);
		drawHebrewText(g, "Enable Sound?", centerX, centerY, Graphics.TOP
				| Graphics.HCENTER);
		drawSoftKeys(g, "Yes", "No");
		// Yes turns both music and effects on, No turns both off; actionKey is cleared every
		// frame, so any other key is dropped.
		if (actionKey == actionCodes[0]) {
			effectsOn = musicOn = true;
			setState((byte) 2);
		}

		if (actionKey == actionCodes[1]) {
			effectsOn = musicOn = false;
			setState((byte) 2);
		}
		actionKey = 0;
	}

	/**
	 * Rows are built by the caller into lines; the left edge of the list is set from the width of
	 * a full template row so the widest possible row is centered.
	 */
	private void drawHighScores(Graphics g) {
		int segments = highScores.length, space, y = centerY;
		space = baseFont.getHeight();
		y = centerY - ((segments * space) >> 1);
		g.drawImage(images[3], centerX, 0, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xffffff);
		drawHebrewText(g, strings[3], centerX - slideOffset, 0, Graphics.TOP
				| Graphics.HCENTER);
		int w = baseFont.stringWidth("00. 00000 - ABCDEF");
		w >>= 1;
		for (int i = 0; i < highScores.length; i++, y += space) {
			drawHebrewText(g, lines[i], centerX - w - slideOffset, y,
					Graphics.TOP | Graphics.LEFT);
		}
		drawSoftKeyImages(g, 9, -1);
		// Slide-out: velocity grows by slideAccel up to slideLimit each frame, and when the offset
		// reaches screenWidth the main menu is shown, which then slides in from that offset.
		if (slideActive) {
			if (slideOffset <= screenWidth) {
				if (slideVelocity < slideLimit) {
					slideVelocity += slideAccel;
				}
				slideOffset += slideVelocity;
				if (slideOffset >= screenWidth) {
					slideActive = false;
					slideVelocity = 0;
					selection = 0;
					setState((byte) 2);
				}
			}
		} else if (slideOffset > 0) {
			if (slideVelocity > -slideLimit) {
				slideVelocity -= slideAccel;
			}
			slideOffset += slideVelocity;
			if (slideOffset <= 0) {
				slideOffset = 0;
				slideVelocity = 0;
			}
		} else {
			if (actionKey == actionCodes[0] || fireTriggered) {
				slideActive = true;
				pointerHeld = false;
				actionKey = 0;
			}
		}
	}

	/**
	 * The intro text uses the fixed-width strip image 2, not the generated fonts. Fire, a touch or
	 * the left action goes to the main menu.
	 */
	private void drawLevelIntro(Graphics g) {
		fillBackground(g, 0xffffff);
		g.drawImage(images[3], centerX, 0, Graphics.HCENTER | Graphics.TOP);
		drawText(g, images[2], strings[15], centerX, centerY - 8, Graphics.HCENTER|Graphics.TOP);
		drawSoftKeyImages(g, 9, -1);
		if (actionKey == actionCodes[0] || fireTriggered || pointerHeld) {
			setState((byte) 2);
		}
		actionKey = 0;
		pointerHeld = false;
	}

	/**
	 * On the 640 by 360 layout the panel is 512 by 252 at (64, 36). selection is the first visible
	 * line and stays between 0 and displayLines - viewportSize, where viewportSize is how many
	 * font lines fit in the panel.
	 */
	private void drawScrollableText(Graphics g) {
		int panelWidth, panelHeight, panelOffX, panelOffY;
		// defaults
		panelOffX = screenWidth * 10 / 100;
		panelOffX -= slideOffset;
		panelOffY = screenHeight * 10 / 100;
		panelWidth = screenWidth * 80 / 100;
		panelHeight = screenHeight * 70 / 100;
		// drawing code
		g.drawImage(images[3], centerX, 0, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xffffff);
		drawHebrewText(g, strings[5], centerX - slideOffset, 0, Graphics.TOP
				| Graphics.HCENTER);
		g.setColor(0x3d3d3d);
		g.fillRoundRect(panelOffX, panelOffY, panelWidth, panelHeight, 32, 32);
		g.setColor(0xffffff);
		g.drawRoundRect(panelOffX, panelOffY, panelWidth, panelHeight, 32, 32);
		int displayLines = lines.length;
		int viewportSize = panelHeight / baseFont.getHeight();
		int finalLine = viewportSize + selection;
		if (finalLine > displayLines) {
			finalLine = displayLines;
		}
		if (lines != null) {
			for (int i = selection; i < finalLine; i++) {
				// hebrew lines are right-aligned inside the panel
				if (language == 0) {
					drawHebrewText(g, lines[i], panelOffX + panelWidth - 10,
							panelOffY + 2 + (i - selection)
									* baseFont.getHeight(), Graphics.RIGHT
									| Graphics.TOP);
				} else {
					drawHebrewText(g, lines[i], centerX - slideOffset,
							panelOffY + 2 + (i - selection)
									* baseFont.getHeight(), Graphics.HCENTER
									| Graphics.TOP);
				}
			}
		}
		// The bar gets one step per possible first line, displayLines - viewportSize + 1; 12 lines
		// with 9 visible gives 4 steps.
		if (displayLines > viewportSize) {
			drawScrollBar(g, panelOffX + panelWidth, panelOffY, 8,
					panelHeight, selection, displayLines - viewportSize + 1);
		}
		drawSoftKeyImages(g, 9, -1);
		if (slideActive) {
			if (slideOffset <= screenWidth) {
				if (slideVelocity < slideLimit) {
					slideVelocity += slideAccel;
				}
				slideOffset += slideVelocity;
				if (slideOffset >= screenWidth) {
					slideActive = false;
					slideVelocity = 0;
					selection = 0;
					setState((byte) 2);
				}
			}
		} else if (slideOffset > 0) {
			if (slideVelocity > -slideLimit) {
				slideVelocity -= slideAccel;
			}
			slideOffset += slideVelocity;
			if (slideOffset <= 0) {
				slideOffset = 0;
				slideVelocity = 0;
			}
		} else {

			// logic code
			if (pointerHeld) {
				if (pointInRect(pointerX, pointerY, panelOffX, panelOffY,
						panelWidth, panelHeight)) {
					if (dragDeltaY > 0) {
						upTriggered = true;
					} else if (dragDeltaY < 0) {
						downTriggered = true;
					}
				}
				dragDeltaX = dragDeltaY = 0;
			}

			// isKeyHeld is used, so a held key scrolls one line every frame.
			if (isKeyHeld(2) || upTriggered) {
				if (selection > 0) {
					selection--;
				}
			} else if (isKeyHeld(4) || downTriggered) {
				if (selection < displayLines - viewportSize) {
					selection++;
				}
			}
			if (actionKey == actionCodes[0] || fireTriggered) {
				selection = 0;
				slideActive = true;
				actionKey = 0;
			}
		}
	}

	/**
	 * Same layout and scrolling as drawScrollableText, but the panel is a translucent black fill
	 * (alpha 0xc0) and leaving it either asks for initials or returns to the menu.
	 */
	private void drawNameEntryPage(Graphics g) {
		int panelWidth, panelHeight, panelOffX, panelOffY;
		// defaults
		panelOffX = screenWidth * 10 / 100;
		panelOffX -= slideOffset;
		panelOffY = screenHeight * 10 / 100;
		panelWidth = screenWidth * 80 / 100;
		panelHeight = screenHeight * 70 / 100;
		// drawing code
		g.drawImage(images[3], centerX, 0, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xffffff);
		fillRectColor(g, panelOffX, panelOffY, panelWidth, panelHeight,
				0xc0000000);
		int displayLines = lines.length;
		int viewportSize = panelHeight / baseFont.getHeight();
		int finalLine = viewportSize + selection;
		if (finalLine > displayLines) {
			finalLine = displayLines;
		}
		if (lines != null) {
			for (int i = selection; i < finalLine; i++) {
				if (language == 0) {
					drawHebrewText(g, lines[i], panelOffX + panelWidth - 10,
							panelOffY + 2 + (i - selection)
									* baseFont.getHeight(), Graphics.RIGHT
									| Graphics.TOP);
				} else {
					drawHebrewText(g, lines[i], centerX - slideOffset,
							panelOffY + 2 + (i - selection)
									* baseFont.getHeight(), Graphics.HCENTER
									| Graphics.TOP);
				}
			}
		}
		if (displayLines > viewportSize) {
			drawScrollBar(g, panelOffX + panelWidth, panelOffY, 8,
					panelHeight, selection, displayLines - viewportSize + 1);
		}
		drawSoftKeyImages(g, 9, -1);
		if (slideActive) {
			if (slideOffset <= screenWidth) {
				if (slideVelocity < slideLimit) {
					slideVelocity += slideAccel;
				}
				slideOffset += slideVelocity;
				// The background is dropped and garbage collected before the next one loads, so
				// both images are not held at once. If the score qualifies, the name box is shown;
				// its OK command sets saveRequested, which run handles.
				if (slideOffset >= screenWidth) {
					slideActive = false;
					slideVelocity = 0;
					selection = 0;
					if (images[3] != null) {
						images[3] = null;
					}
					System.gc();
					images[3] = loadImage("bg.jpg", true);
					if (qualifiesForHighScore()) {
						Display.getDisplay(midlet)
								.setCurrent(nameBox);
					} else {
						setState((byte) 2);
					}
				}
			}
		} else if (slideOffset > 0) {
			if (slideVelocity > -slideLimit) {
				slideVelocity -= slideAccel;
			}
			slideOffset += slideVelocity;
			if (slideOffset <= 0) {
				slideOffset = 0;
				slideVelocity = 0;
			}
		} else {

			// logic code
			if (pointerHeld) {
				if (pointInRect(pointerX, pointerY, panelOffX, panelOffY,
						panelWidth, panelHeight)) {
					if (dragDeltaY > 0) {
						upTriggered = true;
					} else if (dragDeltaY < 0) {
						downTriggered = true;
					}
				}
				dragDeltaX = dragDeltaY = 0;
			}

			if (isKeyHeld(2) || upTriggered) {
				if (selection > 0) {
					selection--;
				}
			} else if (isKeyHeld(4) || downTriggered) {
				if (selection < displayLines - viewportSize) {
					selection++;
				}
			}
			if (actionKey == actionCodes[0] || fireTriggered) {
				selection = 0;
				slideActive = true;
				actionKey = 0;
			}
		}
	}

	private void drawCredits(Graphics g) {

		int y = (lines.length - 1) * baseFont.getHeight() + 80;
		g.drawImage(images[3], centerX, 0, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xffffff);
		drawHebrewText(g, strings[6], centerX - slideOffset, 0, Graphics.TOP
				| Graphics.HCENTER);
		int h = images[0].getHeight();
		// panel //
		int panelWidth, panelHeight, panelOffX, panelOffY;
		// defaults
		panelOffX = screenWidth * 10 / 100;
		panelOffX -= slideOffset;
		panelOffY = screenHeight * 10 / 100;
		panelWidth = screenWidth * 80 / 100;
		panelHeight = screenHeight * 70 / 100;
		// drawing code
		g.setColor(0x3d3d3d);
		g.fillRoundRect(panelOffX, panelOffY, panelWidth, panelHeight, 32, 32);
		g.setColor(0xffffff);
		g.drawRoundRect(panelOffX, panelOffY, panelWidth, panelHeight, 32, 32);

		g.drawImage(images[0], centerX - slideOffset, y, Graphics.HCENTER
				| Graphics.TOP);
		for (int i = 0; i < lines.length; i++) {
			drawHebrewText(g, lines[i], centerX - slideOffset, 80 + i
					* baseFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
		}
		drawHebrewText(g, "\u00a9 All rights reserved", centerX - slideOffset, y
				+ h, Graphics.TOP | Graphics.HCENTER);
		drawSoftKeyImages(g, 9, -1);
		if (slideActive) {
			if (slideOffset <= screenWidth) {
				if (slideVelocity < slideLimit) {
					slideVelocity += slideAccel;
				}
				slideOffset += slideVelocity;
				if (slideOffset >= screenWidth) {
					slideActive = false;
					slideVelocity = 0;
					selection = 0;
					setState((byte) 2);
				}
			}
		} else if (slideOffset > 0) {
			if (slideVelocity > -slideLimit) {
				slideVelocity -= slideAccel;
			}
			slideOffset += slideVelocity;
			if (slideOffset <= 0) {
				slideOffset = 0;
				slideVelocity = 0;
			}
		} else {
			if (actionKey == actionCodes[0] || fireTriggered) {
				slideActive = true;
				actionKey = 0;
				pointerHeld = false;
			}
		}
	}

	/**
	 * Only the first five items get buttons, since the loop stops at last; button i uses image 20
	 * + 2i when selected and 21 + 2i otherwise, and even rows slide left while odd rows slide
	 * right.
	 */
	private void drawMainMenu(Graphics g) {
		String[] items = { strings[2], strings[3], strings[4], strings[5],
				strings[6], strings[7] };
		int space, y;
		g.drawImage(images[3], centerX, 0, Graphics.HCENTER | Graphics.TOP);
		g.drawImage(images[6], centerX, 0, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xffffff);
		space = 48;
		y = 80;
		int last = items.length - 1;
		for (int i = 0; i < last; i++) {
			g.drawImage(
					images[optionIndex == i ? 20 + (i * 2) : 20 + (i * 2 + 1)],
					i % 2 == 0 ? centerX - slideOffset : centerX + slideOffset, y
							+ i * space, Graphics.HCENTER | Graphics.TOP);
		}

		drawSoftKeyImages(g, 30, 8);
		if (slideActive) {
			if (slideOffset <= screenWidth) {
				if (slideVelocity < slideLimit) {
					slideVelocity += slideAccel;
				}
				slideOffset += slideVelocity;
				if (slideOffset >= screenWidth) {
					slideActive = false;
					slideVelocity = 0;
					// The action runs when the slide-out finishes, so the chosen screen slides in
					// afterwards.
					int panelWidth = screenWidth * 80 / 100, panelHeight = screenHeight * 80 / 100;
					switch (optionIndex) {
					case 0:
						// State 1 is handled once by drawCurrentScreen, which resets the game and
						// goes straight to play.
						setState((byte) 1);
						// graphic change
						if (images[3] != null) {
							images[3] = null;
						}
						System.gc();
						images[3] = loadImage("bg.jpg", true);
						selection = 0;
						break;
					case 1:
						lines = null;
						lines = new String[5];
						// Builds rows like "1. 00500 - NAME" from the saved table; names go
						// through reverseRtl so right-to-left text reads in draw order.
						for (int i = 0; i < lines.length; i++) {
							String str = zeroPad(highScores[i], 5);
							lines[i] = (i + 1) + ". " + str + " - "
									+ reverseRtl(highScoreNames[i]);
						}
						setState((byte) 10);
						break;
					case 2:
						setState((byte) 5);
						break;
					case 3:
						lines = null;
						String message = null;
						// Help text is read as UTF-8, wrapped to the panel width minus 12 and each
						// row reversed for right-to-left display.
						message = readTextFile(language == 0 ? "/text/help_h.txt" : "/text/help.txt");
						lines = wrapText(baseFont, message, panelWidth - 12,
								panelHeight - 16);
						for (int i = 0; i < lines.length; i++) {
							lines[i] = reverseRtl(lines[i]);
						}
						setState((byte) 8);
						break;
					case 4:
						lines = null;
						// The about text is decoded with the platform default encoding and shown
						// on the credits screen (state 7).
						message = new String(loadResource("/text/about.txt"));
						lines = wrapText(baseFont, message, screenWidth,
								screenHeight);
						setState((byte) 7);
						break;
					case 6:
						optionIndex = 0;
						setState((byte) 24);
						break;
					default:
						break;
					}
				}
			}
		} else if (slideOffset > 0) {
			if (slideVelocity > -slideLimit) {
				slideVelocity -= slideAccel;
			}
			slideOffset += slideVelocity;
			if (slideOffset <= 0) {
				slideOffset = 0;
				slideVelocity = 0;
			}
		} else {
			
			// logic
			if (pointerHeld) {
				// Every button is hit-tested with the size of image 20. A first tap selects a
				// button and a second tap on the selected one acts as fire.
				for (int i = 0; i < last; i++) {
					// find button selected
					if (pointInRect(
							pointerX,
							pointerY,
							centerX - (images[20].getWidth() >> 1),
							y + i * space,
							images[20].getWidth(),
							images[20].getHeight())) {
						if (i != optionIndex) {
							optionIndex = i;
						}
						// cause action
						else {
							fireTriggered = true;
						}
						pointerHeld = false;
						break;
					}
				}
			}

			// The cursor wraps over the five buttons, 0 to last - 1.
			if (upTriggered) {
				optionIndex--;
				if (optionIndex < 0) {
					optionIndex = last - 1;
				}
			} else if (downTriggered) {
				optionIndex++;
				if (optionIndex >= last) {
					optionIndex = 0;
				}
			}

			// The left action sets optionIndex to 6 so the slide-out ends on the quit
			// confirmation.
			if (actionKey == actionCodes[0]) {
				// option 6 leads to the quit confirmation
				slideActive = true;
				optionIndex = 6;
				actionKey = 0;
			}
			if (actionKey == actionCodes[1] || fireTriggered) {
				slideActive = true;
				actionKey = 0;
			}
		}
	}

	private void drawOptions(Graphics g) {
		String[] items = new String[3];
		items[0] = strings[8] + " : " + (musicOn ? strings[11] : strings[12]);
		items[1] = strings[9] + " : " + (effectsOn ? strings[11] : strings[12]);
		items[2] = strings[10] + " : " + (vibrateOn ? strings[11] : strings[12]);
		// The list is centered vertically in 48 px rows: (360 - 3 * 48) / 2 puts the first row at
		// y 108.
		int segments = items.length, space, y = 0;
		space = screenHeight - (segments * 48);
		space >>= 1;
		y = space;
		space = 48;
		g.drawImage(images[3], centerX, 0, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xffffff);
		drawHebrewText(g, strings[4], centerX - slideOffset, 0, Graphics.TOP
				| Graphics.HCENTER);
		g.setColor(0x000000);

		for (int i = 0; i < items.length; i++) {
			int start = 0;
			// Images come in lit and unlit pairs from loadNextAsset: 34/36 music on/off, 38/40
			// effects, 42/44 vibration, and the selected row uses the lit even index.
			if (i == 0) {
				start = musicOn ? 34 : 36;
			} else if (i == 1) {
				start = effectsOn ? 38 : 40;
			} else if (i == 2) {
				start = vibrateOn ? 42 : 44;
			}

			g.drawImage(images[selection == i ? start : start + 1],
					i % 2 == 0 ? centerX - slideOffset : centerX + slideOffset, y + i
							* space, Graphics.HCENTER | Graphics.TOP);
		}
		drawSoftKeyImages(g, 9, 8);

		if (slideActive) {
			if (slideOffset <= screenWidth) {
				if (slideVelocity < slideLimit) {
					slideVelocity += slideAccel;
				}
				slideOffset += slideVelocity;
				if (slideOffset >= screenWidth) {
					slideActive = false;
					slideVelocity = 0;
					selection = 0;
					setState((byte) 2);
				}
			}
		} else if (slideOffset > 0) {
			if (slideVelocity > -slideLimit) {
				slideVelocity -= slideAccel;
			}
			slideOffset += slideVelocity;
			if (slideOffset <= 0) {
				slideOffset = 0;
				slideVelocity = 0;
			}
		} else {
			// tests for touch
			if (pointerHeld) {
				for (int i = 0; i < items.length; i++) {
					// find button selected
					if (pointInRect(
							pointerX,
							pointerY,
							centerX - (images[20].getWidth() >> 1),
							y + i * space,
							images[20].getWidth(),
							images[20].getHeight())) {
						if (i != selection) {
							selection = i;
						} else {
							// cause action
							fireTriggered = true;

						}
						pointerHeld = false;
						break;
					}
				}
			}

			if (upTriggered) {
				selection--;
				if (selection < 0) {
					selection = items.length - 1;
				}
			} else if (downTriggered) {
				selection++;
				if (selection >= items.length) {
					selection = 0;
				}
			}
			
			// The left action slides back to the main menu.
			if (actionKey == actionCodes[0]) {
				slideActive = true;
				selection = 0;
				actionKey = 0;
			}
			if (actionKey == actionCodes[1] || fireTriggered) {
				switch (selection) {
				case 0:
					musicOn = !musicOn;
					if (!musicOn) {
						stopMusic();
					} else {
						playMusic("theme");
					}
					break;
				case 1:
					// The effect is played after the toggle, so it is heard only when effects were
					// just turned on; startSoundAsync returns while they are off.
					effectsOn = !effectsOn;
					startSoundAsync(1);
					break;
				case 2:
					vibrateOn = !vibrateOn;
					vibrate(200);
					break;
				case 6:
					slideActive = true;
					break;
				default:
					break;
				}
				actionKey = 0;
			}
		}
	}

	private void drawPauseMenu(Graphics g) {
		// Without mixing the music row is left out, so item positions and the switch below differ
		// between the two cases.
		String[] items = new String[mixingSupported ? 5 : 4];
		if (mixingSupported) {
			if (language == 0) {
				items[0] = "RESUME";
				items[1] = (musicOn ? strings[11] : strings[12]) + " : "
						+ strings[8];
				items[2] = (effectsOn ? strings[11] : strings[12]) + " : "
						+ strings[9];
				items[3] = (vibrateOn ? strings[11] : strings[12]) + " : "
						+ strings[10];
				items[4] = strings[7];
			} else {
				items[0] = "RESUME";
				items[1] = strings[8] + " : "
						+ (musicOn ? strings[11] : strings[12]);
				items[2] = strings[9] + " : "
						+ (effectsOn ? strings[11] : strings[12]);
				items[3] = strings[10] + " : "
						+ (vibrateOn ? strings[11] : strings[12]);
				items[4] = strings[7];
			}
		} else {
			if (language == 0) {
				items[0] = "RESUME";
				// without mixing the music option is left out
				items[1] = (effectsOn ? strings[11] : strings[12]) + " : "
						+ strings[9];
				items[2] = (vibrateOn ? strings[11] : strings[12]) + " : "
						+ strings[10];
				items[3] = strings[7];
			} else {
				items[0] = "RESUME";
				items[1] = strings[9] + " : "
						+ (effectsOn ? strings[11] : strings[12]);
				items[2] = strings[10] + " : "
						+ (vibrateOn ? strings[11] : strings[12]);
				items[3] = strings[7];
			}
		}

		// With five rows the first starts at (360 - 5 * 48) / 2 = 60.
		int segments = items.length, space, y = 0;
		space = screenHeight - (segments * 48);
		space >>= 1;
		y = space;
		space = 48;
		g.drawImage(images[3], centerX, 0, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xffffff);
		drawHebrewText(g, strings[14], centerX - slideOffset, 0, Graphics.TOP
				| Graphics.HCENTER);
		g.setColor(0x000000);

		for (int i = 0; i < items.length; i++) {
			int start = 0;
			// Button images are picked by row position: 32 resume, then music, effects, vibration
			// and 30 quit.
			if (i == 0) {
				start = 32;
			} else if (i == 1) {
				start = musicOn ? 34 : 36;
			} else if (i == 2) {
				start = effectsOn ? 38 : 40;
			} else if (i == 3) {
				start = vibrateOn ? 42 : 44;
			} else if (i == 4) {
				start = 30;
			}

			g.drawImage(images[selection == i ? start : start + 1],
					i % 2 == 0 ? centerX - slideOffset : centerX + slideOffset, y + i
							* space, Graphics.HCENTER | Graphics.TOP);
		}
		drawSoftKeyImages(g, 9, 8);

		if (slideActive) {
			if (slideOffset <= screenWidth) {
				if (slideVelocity < slideLimit) {
					slideVelocity += slideAccel;
				}
				slideOffset += slideVelocity;
				if (slideOffset >= screenWidth) {
					slideActive = false;
					slideVelocity = 0;
					// The last row returns to the main menu, restarting the theme only without
					// mixing; any other slide-out resumes play with the play background.
					if (selection == items.length - 1) {
						// quit to the main menu
						if (!mixingSupported) {
							playMusic("theme");
						}
						setState((byte) 2);
					} else {
						// unpause
						setState((byte) 3);
						// background change
						if (images[3] != null) {
							images[3] = null;
						}
						System.gc();
						images[3] = loadImage("bg.jpg", true);
					}
					selection = 0;
					// offset time spent in menu
					startTime += System.currentTimeMillis() - pauseStamp;
				}
			}
		} else if (slideOffset > 0) {
			if (slideVelocity > -slideLimit) {
				slideVelocity -= slideAccel;
			}
			slideOffset += slideVelocity;
			if (slideOffset <= 0) {
				slideOffset = 0;
				slideVelocity = 0;
			}
		} else {
			// tests for touch
			if (pointerHeld) {
				for (int i = 0; i < items.length; i++) {
					// find button selected
					if (pointInRect(
							pointerX,
							pointerY,
							centerX - (images[20].getWidth() >> 1),
							y + i * space,
							images[20].getWidth(),
							images[20].getHeight())) {
						if (i != selection) {
							selection = i;
						} else {
							// cause action
							fireTriggered = true;

						}
						pointerHeld = false;
						break;
					}
				}
			}

			if (upTriggered) {
				selection--;
				if (selection < 0) {
					selection = items.length - 1;
				}
			} else if (downTriggered) {
				selection++;
				if (selection >= items.length) {
					selection = 0;
				}
			}
			
			// The left action sets selection to 0 before sliding out, so it resumes play.
			if (actionKey == actionCodes[0]) {
				selection = 0;
				slideActive = true;
				actionKey = 0;
			}
			if (actionKey == actionCodes[1] || fireTriggered) {
				if (mixingSupported) {
					switch (selection) {
					// resume
					case 0:
					case 4:
						slideActive = true;
						break;
					case 1:
						musicOn = !musicOn;
						if (!musicOn) {
							stopMusic();
						} else {

							playMusic("theme");
						}
						break;
					case 2:
						effectsOn = !effectsOn;
						startSoundAsync(1);

						break;
					case 3:
						vibrateOn = !vibrateOn;
						vibrate(200);
						break;
					}
				} else {
					switch (selection) {
					case 0:
						slideActive = true;
						break;

					case 1:
						effectsOn = !effectsOn;
						startSoundAsync(1);
						break;
					case 2:
						vibrateOn = !vibrateOn;
						vibrate(200);
						break;
					case 3:
						slideActive = true;
						break;
					}
				}
				actionKey = 0;
			}
		}
	}

	private void drawPlayScreen(Graphics g) {
		// tick counts frames drawn in play and drives the sprite animation in drawGame.
		tick++;
		if (slideActive) {
			if (slideOffset <= screenWidth) {
				if (slideVelocity < slideLimit) {
					slideVelocity += slideAccel;
				}
				slideOffset += slideVelocity;
				// Leaving play stops all preloaded effect players, or the single effect without
				// mixing, then restarts the menu theme.
				if (slideOffset >= screenWidth) {
					slideActive = false;
					slideVelocity = 0;
					selection = 0;
					setState((byte) 2);
					if (mixingSupported) {
						try {
							for (int i = 0; i < sounds.length; i++) {
								sounds[i].stop();
								log("stopping sound " + i);
							}
						} catch (MediaException e) {
							e.printStackTrace();
						}
					} else {
						stopEffect();
					}
					playMusic("theme");
				}
			}
		} else if (slideOffset > 0) {
			if (slideVelocity > -slideLimit) {
				slideVelocity -= slideAccel;
			}
			slideOffset += slideVelocity;
			if (slideOffset <= 0) {
				slideOffset = 0;
				slideVelocity = 0;
			}
		} else {
			// The right action opens the pause menu: pauseStamp is taken for the later startTime
			// shift and the background is swapped.
			if (actionKey == actionCodes[1]) {
				setState((byte) 9);
				actionKey = 0;
				pauseStamp = System.currentTimeMillis();
				// background change
				if (images[3] != null) {
					images[3] = null;
				}
				System.gc();
				images[3] = loadImage("bg1.jpg", true);
			}
			// The game is only updated and drawn while the screen is fully slid in.
			drawGame(g);

		}
		// The pause button image is drawn in every frame, over the game.
		drawSoftKeyImages(g, -1, 10);
	}

	/**
	 * saveScores keeps the table in descending order, so beating any slot means beating the
	 * lowest; a tie with the lowest does not qualify.
	 */
	private boolean qualifiesForHighScore() {
		for (int i = 0; i < 5; i++) {
			if (score > highScores[i]) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Record 1 holds five pairs of UTF name and int score, then the music, effects and vibration
	 * flags. An empty store gives names "NAME0" to "NAME4" with zero scores and leaves the
	 * settings as set by the constructor. The arrays must exist before this is called.
	 */
	private void loadScores() {
		try {
			RecordStore rs = RecordStore.openRecordStore("gamedata", true);
			if (rs.getNumRecords() > 0) {
				byte[] records = rs.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(records);
				DataInputStream dis = new DataInputStream(bais);
				for (int i = 0; i < 5; i++) {
					highScoreNames[i] = dis.readUTF();
					highScores[i] = dis.readInt();
				}
				musicOn = dis.readBoolean();
				effectsOn = dis.readBoolean();
				vibrateOn = dis.readBoolean();
				dis.close();
				bais.close();

			} else {
				for (int i = 0; i < 5; i++) {
					highScoreNames[i] = "NAME" + i;
					highScores[i] = 0;
				}

			}
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * With check true the score is inserted before the first entry it beats, lower entries move
	 * down and the last one is dropped: [500,400,300,200,100] with 350 becomes
	 * [500,400,350,300,200]. The table and settings are written in the same layout loadScores
	 * reads, replacing record 1 or adding it.
	 */
	private void saveScores(boolean check) {
		log("Saving...");
		// Read before the record store opens; the name is used only when an insertion happens.
		String enteredName = nameBox.getString();
		try {
			RecordStore rs = RecordStore.openRecordStore("gamedata", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			if (check) {
				for (int i = 0; i < 5; i++) {
					if (score > highScores[i]) {
						for (int j = 4; j > i; j--) {
							highScores[j] = highScores[j - 1];
							highScoreNames[j] = highScoreNames[j - 1];
						}
						highScoreNames[i] = enteredName;
						highScores[i] = score;
						break;
					}
				}
			}
			for (int i = 0; i < 5; i++) {
				dos.writeUTF(highScoreNames[i]);
				dos.writeInt(highScores[i]);
			}
			dos.writeBoolean(musicOn);
			dos.writeBoolean(effectsOn);
			dos.writeBoolean(vibrateOn);
			dos.close();
			byte[] records = baos.toByteArray();
			baos.close();
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, records, 0, records.length);
			} else {
				rs.addRecord(records, 0, records.length);
			}
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Building a UTF-8 reader throws UnsupportedEncodingException, an IOException, when the
	 * encoding is not available, which marks unicode as unsupported.
	 */
	private boolean checkUnicodeSupport() {
		boolean supported = true;
		InputStream is = null;
		InputStreamReader reader = null;
		try {
			is = getClass().getResourceAsStream("/text/hebrew.txt");
			reader = new InputStreamReader(is, "UTF-8");
			log("unicode supported");
		} catch (IOException e) {
			e.printStackTrace();
			supported = false;
			log("unicode not supported");
		}
		if (reader != null) {
			try {
				reader.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return supported;
	}

	/**
	 * Fixed defaults are set first, then every code from -127 to 126 is checked by its key name.
	 * Soft key names with "1" or "LEFT" go to slot 0 and with "2" or "RIGHT" to slot 1, and
	 * direction or select names go to slots 2 to 6. The loop runs upward, so a later matching code
	 * replaces an earlier one.
	 */
	private void initKeyCodes() {
		actionKey = 0;
		actionCodes = new int[7];
		for (int i = 0; i < actionCodes.length; i++) {
			actionCodes[i] = 0;
		}
		actionCodes[0] = -6;
		actionCodes[1] = -7;
		actionCodes[2] = Canvas.UP;
		actionCodes[3] = Canvas.DOWN;
		actionCodes[4] = Canvas.LEFT;
		actionCodes[5] = Canvas.RIGHT;
		actionCodes[6] = Canvas.FIRE;

		for (int i = -127; i < 127; i++) {
			String textKey = "";
			try {
				textKey = getKeyName(i).toUpperCase();
				if (textKey.indexOf("SOFT") > -1
						|| textKey.indexOf("SELECTION") > -1
						|| textKey.indexOf("ACTION") > -1) {
					if (textKey.indexOf("1") > -1
							|| textKey.indexOf("LEFT") > -1) {
						actionCodes[0] = i;
					}
					if (textKey.indexOf("2") > -1
							|| textKey.indexOf("RIGHT") > -1) {
						actionCodes[1] = i;
					}
				}
				if (textKey.indexOf("UP") > -1) {
					actionCodes[2] = i;
				}
				if (textKey.indexOf("DOWN") > -1) {
					actionCodes[3] = i;
				}
				if (textKey.indexOf("LEFT") > -1) {
					actionCodes[4] = i;
				}
				if (textKey.indexOf("RIGHT") > -1) {
					actionCodes[5] = i;

				}
				if (textKey.indexOf("SELECT") > -1
						|| textKey.indexOf("FIRE") > -1
						|| textKey.indexOf("OK") > -1) {
					actionCodes[6] = i;

				}

			} catch (NullPointerException e) {

			} catch (IllegalArgumentException e) {

			}
		}
	}

	// //////////////////
	// / CONSTRUCTOR ///
	// //////////////////
	public GameCanvas(Main midlet) {
		this.midlet = midlet;
		// the screen size is fixed to 640x360
		setFullScreenMode(true);
		// The real size is only logged; layout always uses the fixed 640 by 360 values below.
		screenWidth = getWidth();
		screenHeight = getHeight();
		log("Orig Screen: " + screenWidth + "x" + screenHeight);
		screenWidth = 640;
		screenHeight = 360;
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;
		log("Forced Screen: " + screenWidth + "x" + screenHeight);
		log("Initializing variables...");
		setState((byte) 0);
		logoPos[0] = screenWidth >> 1;
		logoPos[1] = -100;
		logoVel[0] = 0;
		logoVel[1] = 0;
		splashPhase = 0;
		pointerDownX = pointerDownY = pointerY = pointerX = dragDeltaX = dragDeltaY = 0;
		pointerHeld = false;
		musicOn = true;
		effectsOn = false;
		vibrateOn = true;
		// The score arrays must be allocated before loadScores fills them.
		highScores = new int[5];
		highScoreNames = new String[5];
		self = this;
		nameBox.addCommand(new Command("Ok", Command.OK, 1));
		// OK only raises saveRequested and returns to the canvas; the save itself runs on the game
		// thread in run.
		nameBox.setCommandListener(new CommandListener() {
			public final void commandAction(Command c, Displayable d) {
				switch (c.getCommandType()) {
				case Command.OK:
					saveRequested = true;
					Display.getDisplay(midlet).setCurrent(self);
					break;
				default:
					break;
				}
			}
		});
		// Stored sound settings replace the defaults set above.
		loadScores();
		unicodeSupported = checkUnicodeSupport();
		language = unicodeSupported ? 0 : 1;
		initKeyCodes();
		fireTriggered = downTriggered = upTriggered = false;
		
		fpsTime = System.currentTimeMillis();
		
		baseFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM);
		currentFont = baseFont;
		// Supported content types decide between WAV and AMR for effects.
		String[] formats = Manager.getSupportedContentTypes(null);
		for (int i = 0; i < formats.length; i++) {
			log(formats[i]);
			if (formats[i].toLowerCase().indexOf("audio/x-wav") > -1) {
				wavSupported = true;
			}
			if (formats[i].toLowerCase().indexOf("audio/amr") > -1) {
				amrSupported = true;
			}
		}
		String sm = System.getProperty("supports.mixing");
		if (sm != null && sm.toLowerCase().indexOf("true") > -1) {
			mixingSupported = true;
		}
		
		mixingSupported = true;
		// The first menu starts fully slid out, so it slides in once the splash finishes.
		slideOffset = screenWidth;
		slideVelocity = 0;
		slideAccel = 4;
		slideLimit = 64;
		// The thread starts last, after every field run and paint read is set.
		touchScreen = hasPointerEvents();
		
		// start the game thread
		gameThread.start();
	}

	/**
	 * Called when the screen dimension changes.
	 */
	public final void sizeChanged(int w, int h) {
		// Adopts the size the device reports; showNotify goes back to 640 by 360.
		screenWidth = w;
		screenHeight = h;
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;
		log("size changed " + w + "x" + h);
	}

	/**
	 * Called when the midlet is paused due to an interruption.
	 */
	public final void hideNotify() {
		enterStandby();
	}

	/**
	 * Called when the midlet is unpaused due to an interruption.
	 */
	public final void showNotify() {
		// Pending keys and touches from before the interruption are cleared so they do not act on
		// return.
		setFullScreenMode(true);
		screenWidth = 640;
		screenHeight = 360;

		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;
		actionKey = 0;
		pointerHeld = false;
		downTriggered = upTriggered = fireTriggered = false;
		log("shown");
	}

	/**
	 * Draws the current screen and, when enabled, the FPS counter.
	 */
	public final void paint(Graphics g) {
		g.setFont(baseFont);
		drawCurrentScreen(g);
		// Frames are counted per paint and fps is updated once a second; the counter is green
		// above 20, yellow above 15 and red otherwise.
		if (showFps) {
			frameCount++;
			long now = System.currentTimeMillis();
			if (now - fpsTime >= 1000) {
				fpsTime = System.currentTimeMillis();
				fps = frameCount;
				frameCount = 0;
			}
			int h = g.getFont().getHeight();
			g.setColor(fps > 20 ? 0x00ff00 : fps > 15 ? 0xffff00 : 0xff0000);
			g.drawString("FPS: " + fps, screenWidth, screenHeight - h,
					Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	/**
	 * The keyboard event handling.
	 */
	protected final void keyPressed(int keyCode) {
		// Keypad digits and game actions set the same bits: 2 or up sets 2, 8 or down 4, 4 or left
		// 8, 6 or right 0x10, 5 or fire 0x20.
		actionKey = keyCode;
		int gameAction = 0;
		// getGameAction throws IllegalArgumentException for invalid codes; gameAction then stays 0
		// and matches no action.
		try {
			gameAction = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {

		}
		
		if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
			keyMask |= 2;
		}
		if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
			keyMask |= 4;
		}
		if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
			keyMask |= 8;
		}
		if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
			keyMask |= 0x10;
		}
		if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
			keyMask |= 0x20;
		}

	}

	protected final void keyReleased(int keyCode) {
		// actionKey is cleared on any release, so a screen only sees an action key during frames
		// while it is held down.
		actionKey = 0;
		int gameAction = 0;
		try {
			gameAction = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {

		}

		if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
			keyMask &= ~2;
		}

		if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
			keyMask &= ~4;
		}
		if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
			keyMask &= ~8;
		}
		if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
			keyMask &= ~0x10;
		}
		if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
			keyMask &= ~0x20;
		}

	}

	/**
	 * Clears all five direction and fire bits plus pending action and touch; pointerReleased calls
	 * it so the left or right bits drawGame sets from a drag stop with the touch.
	 */
	private void releaseKeys() {
		keyMask &= ~2;
		keyMask &= ~4;
		keyMask &= ~8;
		keyMask &= ~0x10;
		keyMask &= ~0x20;
		actionKey = 0;
		pointerHeld = false;
	}

	private boolean isKeyPressed(int code) {
		return (keysPressed & code) != 0;
	}

	private boolean isKeyHeld(int code) {
		return (keysHeld & code) != 0;
	}

	public final void run() {
		try {
			// Probing the class tells whether the sensor API exists without touching it where it
			// is missing.
			Class.forName( "javax.microedition.sensor.DataListener" );
			sensorAvailable = true;
			log("JSR-256 exists");
		}
		catch(ClassNotFoundException cnfe) {
			sensorAvailable = false;
			log("JSR-256 doesn't exist");
		}
		if(sensorAvailable) {
			try {
				// SensorReader throws IllegalArgumentException when no suitable sensor can be
				// opened, and play falls back to keys and touch.
				sensorReader = new SensorReader();
				sensorReader.openConnection();
			} catch (IllegalArgumentException e) {
				// no accelerometer to read: play by keys and touch
				log(e.getMessage());
				sensorAvailable = false;
			}
		}
		long enterTime, timeDiff;
		for (;;) {
			// Frame deadline 30 ms after the loop starts.
			enterTime = System.currentTimeMillis() + 30;
			// newly pressed and held keys
			int mask = keyMask;
			keysPressed = mask & (mask ^ keysHeld);
			keysHeld = mask;
			fireTriggered = false;
			downTriggered = false;
			upTriggered = false;

			// up, up, down, down, left, right, left, right toggles the FPS display
			if (isKeyPressed(8)) {
				if (fpsCodeStep == 4 || fpsCodeStep == 6) {
					fpsCodeStep++;
				} else {
					fpsCodeStep = 0;
				}
			} else if (isKeyPressed(0x10)) {
				if (fpsCodeStep == 5 || fpsCodeStep == 7) {
					fpsCodeStep++;
				} else {
					fpsCodeStep = 0;
				}
			}
			if (isKeyPressed(2)) {
				upTriggered = true;
				if (fpsCodeStep == 0 || fpsCodeStep == 1) {
					fpsCodeStep++;
				} else {
					fpsCodeStep = 0;
				}
			} else if (isKeyPressed(4)) {
				downTriggered = true;
				if (fpsCodeStep == 2 || fpsCodeStep == 3) {
					fpsCodeStep++;
				} else {
					fpsCodeStep = 0;
				}

			}
			if (fpsCodeStep == 8) {
				showFps = !showFps;
				fpsCodeStep = 0;
			}

			if (isKeyPressed(0x20)) {
				fireTriggered = true;
			}

			// While touching, the bottom corners act as soft keys: 128 by 47 px areas, or 48 by 48
			// during play, the right one giving actionCodes[1] and the left actionCodes[0], for
			// every frame the touch is held.
			if (pointerHeld) {
				int x = 0, w = 128, h = 47;
				if (screenState == 3) {
					w = 48;
					h = 48;
				}
				if (pointInRect(pointerX, pointerY, screenWidth - w,
						screenHeight - h, w, h)) {
					actionKey = actionCodes[1];
				}
				if (pointInRect(pointerX, pointerY, x, screenHeight - h, w, h)) {
					actionKey = actionCodes[0];
				}
			}

			// Handled on this thread after the name box OK: the score is inserted and saved, the
			// table rows rebuilt and the high score screen shown with the menu background.
			if (saveRequested) {
				saveScores(true);
				saveRequested = false;
				lines = null;
				lines = new String[5];
				for (int i = 0; i < lines.length; i++) {
					String str = zeroPad(highScores[i], 5);
					lines[i] = (i + 1) + ". " + str + " - "
							+ reverseRtl(highScoreNames[i]);
				}
				setState((byte) 10);
				if (images[3] != null) {
					images[3] = null;
				}
				System.gc();
				images[3] = loadImage("bg1.jpg", true);
			}
			repaint();
			try {
				timeDiff = enterTime - System.currentTimeMillis();
				// The thread sleeps until the 30 ms deadline, or a full 30 ms when the frame
				// already ran late.
				Thread.sleep(timeDiff > 0 ? timeDiff : 30);
			} catch (InterruptedException e) {
				// something's wrong...
				e.printStackTrace();
			}
		}
	}

	/**
	 * State 1 draws nothing; it resets the game and moves to play within the same paint. Unlisted
	 * states draw nothing.
	 */
	private void drawCurrentScreen(Graphics g) {
		switch (screenState) {
		case 0:
			drawSplash(g);
			break;
		case 1:
			resetGame();
			setState((byte) 3);
			break;
		case 2:
			drawMainMenu(g);
			break;
		case 3:
			drawPlayScreen(g);
			break;
		case 4:
			drawLevelIntro(g);
			break;

		case 5:
			drawOptions(g);
			break;
		
		case 7:
			drawCredits(g);
			break;
		case 8:
			drawScrollableText(g);
			break;
		case 9:
			drawPauseMenu(g);
			break;
		case 10:
			drawHighScores(g);
			break;
		case 19:
			drawSoundPrompt(g);
			break;
		case 20:
			drawInterrupted(g);
			break;
		case 21:
			drawUnsupported(g);
			break;
		case 22:
			drawMoreGames(g);
			break;
		case 23:
			drawNameEntryPage(g);
			break;

		case 24:
			drawQuitConfirm(g);
			break;
		default:
			break;
		}
	}
	// true for devices that support touch
	public boolean touchScreen;
	// set to determine where to return to when resuming
	public byte previousState = 0;
	// key bits: 2 up, 4 down, 8 left, 0x10 right, 0x20 fire
	public int keyMask = 0;

	/**
	 * The press point is stored as the drag origin that drawGame compares with the current point.
	 */
	protected final void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;
		pointerDownX = pointerX;
		pointerDownY = pointerY;
		pointerHeld = true;
	}

	/**
	 * The delta is relative to the last reported point, not to the press point.
	 */
	protected final void pointerDragged(int x, int y) {
		dragDeltaX = x - pointerX;
		dragDeltaY = y - pointerY;
		pointerX = x;
		pointerY = y;
		log("delta " + dragDeltaX + ":" + dragDeltaY);
	}

	/**
	 * Resets the origin to the release point and drops all held keys.
	 */
	protected final void pointerReleased(int x, int y) {
		pointerX = x;
		pointerY = y;
		pointerDownX = pointerX;
		pointerDownY = pointerY;
		pointerHeld = false;
		releaseKeys();
	}


	private Image loadImageRoot(String resource) {
		return loadImage(resource, false);
	}

	/**
	 * Scaled art is read from /360x640/ and other images from the root. A missing image is logged
	 * and null is returned, which later drawImage calls on that slot would fail on.
	 */
	private Image loadImage(String resource, boolean scaledRes) {
		Image image = null;
		String root = "/360x640/";
	    
		try {
			log("Loading " + resource);
			image = Image.createImage((scaledRes ? root : "/")	+ resource);
		} catch (IOException e) {
			log(resource + " not found!");
		}
		return image;
	}

	/**
	 * Loads one stage per call so the splash can draw its progress bar between stages. loadStep
	 * grows on every call, so a call past stage 5 only counts up.
	 */
	private void loadNextAsset(Graphics g) {
		switch (loadStep) {
		//fonts and main menu stuff
		case 0:
			images = new Image[64];
			images[0] = loadImageRoot("logo.png");
			images[1] = loadImageRoot("font7x13smoothedgesb.png");
			images[2] = loadImageRoot("font7x13smoothedges.png");
			break;
		case 1:
			images[3] = loadImage("bg1.jpg", true);
			images[8] = loadImage("check.png", true);
			images[9] = loadImage("back.png", true);
			images[10] = loadImage("pause.png", true);
			// The pause button is replaced by a half-transparent copy so the game shows through
			// it.
			images[10] = makeTranslucent(images[10]);
			images[6] = loadImage("title.png", true);
			break;
		case 2:
			String[] menuItems = { "start", "hiscores", "options", "help",
					"about", "quit", "resume", "bgm_on", "bgm_off", "sfx_on",
					"sfx_off", "vibe_on", "vibe_off" };
			// Thirteen names give 26 images: lit versions at even indexes 20 to 44 and plain ones
			// at 21 to 45.
			for (int i = 0; i < menuItems.length; i++) {
				images[20 + (i * 2)] = loadImage("menu/" + menuItems[i]
						+ "_lit.png", true);
				images[20 + (i * 2 + 1)] = loadImage("menu/" + menuItems[i]
						+ ".png", true);
			}
			break;
		case 3:
			// breakout game stuff
			images[46] = loadImage("bullet.png", true);
			images[47] = loadImage("ball.png", true);
			images[48] = loadImage("pad.png", true);
			images[49] = loadImage("padl.png", true);
			images[50] = loadImage("padf.png", true);
			images[51] = loadImage("brick_gray.png", true);
			images[52] = loadImage("brick_green.png", true);
			images[53] = loadImage("brick_pink.png", true);
			images[54] = loadImage("brick_orange.png", true);
			images[55] = loadImage("p_red.png", true);
			images[56] = loadImage("p_green.png", true);
			images[57] = loadImage("p_blue.png", true);
			images[58] = loadImage("p_peach.png", true);
			images[59] = loadImage("invaderpieces0qd.png", true);
			images[60] = loadImage("fighters1qn.png", true);
			images[62] = loadImage("missilel.png", true);
			images[63] = loadImage("missiler.png", true);
			
			break;
		case 4:
			// setup fonts
			if (unicodeSupported) {
				fontBlack = buildBitmapFont(currentFont, 0x000000, "Black");
				fontWhite = buildBitmapFont(currentFont, 0xffffff, "White");
				fontBlue = buildBitmapFont(currentFont, 0x0000ff, "Blue");
				System.gc();
			}
			break;
		case 5:
			loadSounds();
			// Effects are loaded before the theme starts, so music comes in with the last stage.
			playMusic("theme");
			break;
		default:
			break;

		}
		loadStep++;
	}

	private void drawSplash(Graphics g) {
		// Stage 0 runs on the first frame because the logo in images[0] is drawn right after; the
		// other stages run one per frame once the logo has settled.
		if (loadStep == 0 || (splashPhase == 2 && loadStep < 6)) {
			loadNextAsset(g);
		}
		fillBackground(g, 0xffffff);
		g.drawImage(images[0], logoPos[0] - (images[0].getWidth() >> 1),
				logoPos[1], Graphics.TOP | Graphics.LEFT);
		if (splashPhase == 0) {
			// The logo falls with velocity growing by 1 per frame up to 10 until it passes
			// mid-screen, then rises with the opposite velocity until its top reaches the centered
			// position.
			if (logoVel[1] < 10) {
				logoVel[1]++;
			}
			logoPos[1] += logoVel[1];
			if (logoPos[1] >= screenHeight >> 1) {
				splashPhase = 1;
			}
		} else if (splashPhase == 1) {
			if (logoVel[1] > -10) {
				logoVel[1]--;
			}
			logoPos[1] += logoVel[1];
			if (logoPos[1] <= (screenHeight - images[0].getHeight()) >> 1) {
				logoPos[1] = (screenHeight - images[0].getHeight()) >> 1;
				splashPhase = 2;
			}
		} else if (splashPhase == 2) {
			// After all six stages the menu is shown and language is set to 1 before loadText, so
			// the english lines are read.
			if (loadStep >= 6) {
				loadStep = 0;
				images[7] = null;
				setState((byte) 2);
				setState((byte) 2);
				language = 1;
				loadText();
			} else {
				g.setColor(0x9fd30b);
				// The bar is 100 px wide and filled in proportion to loadStep out of 6; after 3
				// stages it fills 50 px.
				g.fillRect((screenWidth >> 1) - 50, screenHeight - 26, (100
						* loadStep / 6), 8);
				g.setColor(0);
				g.drawRect((screenWidth >> 1) - 50, screenHeight - 26, 100, 8);
				drawText(g, images[1], "LOADING", screenWidth >> 1,
						screenHeight - 39, Graphics.HCENTER | Graphics.TOP);
				drawText(g, images[1], "\u00a9 All rights reserved",
						screenWidth >> 1, screenHeight - 13, Graphics.HCENTER
								| Graphics.TOP);
			}
		}
	}

	/**
	 * Linear search in the glyph table; a character not found gives 0, the first glyph.
	 */
	private static byte charIndex(char c) {
		for (byte b = 0; b < Strings.HEBREW_CHARS.length; b++) {
			if (c == Strings.HEBREW_CHARS[b]) {
				return b;
			}
		}
		return 0;
	}

	// draws text with the generated bitmap fonts; the set is picked by the
	// current color
	private void drawHebrewText(Graphics g, String s, int x, int y, int align) {
		int length = 0;
		int index = 0;
		// align measurement here
		for (int i = 0; i < s.length(); i++) {
			char c;
			c = s.charAt(i);
			if (c == 0x0a || c == 0x0d) {
				continue;
			}
			if (c >= 0x05B0 && c <= 0x05f4) {
				index = charIndex(c);
			} else if (c >= 0x20 && c <= 0x7a) {
				index = Strings.HEBREW_CHARS.length + (c - 0x20);
			} else {
				continue;
			}
			length += fontBlack[index].getWidth();
		}
		int h = fontBlack[0].getHeight();
		if ((align & Graphics.HCENTER) != 0) {
			x -= length >> 1;
		} else if ((align & Graphics.RIGHT) != 0) {
			x -= length;
		}

		if ((align & Graphics.VCENTER) != 0) {
			y -= h >> 1;
		} else if ((align & Graphics.BOTTOM) != 0) {
			y -= h;
		}
		Image[] currentImageSet = null;
		// choose color to draw with
		currentImageSet = g.getColor() == 0x000000 ? fontBlack : g.getColor() == 0xffffff ? fontWhite
				: fontBlue;
		int adjust = 0;
		for (int i = 0; i < s.length(); i++) {
			char c;
			c = s.charAt(i);

			if (c == 0x0a || c == 0x0d) {
				continue;
			}
			if (c >= 0x05B0 && c <= 0x05f4) {
				index = charIndex(c);
			} else if (c >= 0x20 && c <= 0x7a) {
				index = Strings.HEBREW_CHARS.length + (c - 0x20);
			} else {
				continue;
			}
			g.drawImage(currentImageSet[index], x + adjust, y,
					Graphics.TOP|Graphics.LEFT);
			adjust += fontBlack[index].getWidth();
		}
	}

	// generates a bitmap font from the given font;
	// magenta marks transparent pixels

	private Image[] buildBitmapFont(Font f, int color, String colorName) {
		Image charImage;
		Vector charImages = new Vector();
		int width, height;
		// hebrew glyphs first, then the ASCII range
		log("Generating " + colorName + " bitmap font, please wait...");
		for (char i = 0; i < Strings.HEBREW_CHARS.length; i++) {
			width = f.charWidth(Strings.HEBREW_CHARS[i]);
			height = f.getHeight();
			// A character of zero width still gets a 1 px image, since createImage needs a
			// positive size.
			if (width <= 0) {
				width = 1;
			}
			charImage = Image.createImage(width, height);
			Graphics g = charImage.getGraphics();
			g.setColor(0xff00ff);
			g.fillRect(0, 0, width, height);
			g.setColor(color);
			g.setFont(f);
			g.drawChar(Strings.HEBREW_CHARS[i], width >> 1, 0, Graphics.HCENTER
					| Graphics.TOP);
			int[] imageData = new int[width * height];
			charImage.getRGB(imageData, 0, width, 0, 0, width, height);
			for (int px = 0; px < width * height; px++) {
				int r = (imageData[px] >> 16) & 0xff;
				int gr = (imageData[px] >> 8) & 0xff;
				int b = imageData[px] & 0xff;
				if (r > 128 && gr < 128 && b > 128) {
					imageData[px] = 0x000000;
				}
			}
			charImage = Image.createRGBImage(imageData, width, height, true);
			charImages.addElement(charImage);
		}
		char index = '[';
		log("last char " + (int) index);
		for (char i = 0; i < index; i++) {
			char currentChar = (char) (i + 32);
			width = f.charWidth(currentChar);
			height = f.getHeight();

			if (width <= 0) {
				width = 1;
			}
			// add descender
			if (currentChar == 'f' || currentChar == 'g' || currentChar == 'j'
					|| currentChar == 'p' || currentChar == 'q'
					|| currentChar == 'y') {
				// Descender letters get half as much height again so their tails are not cut; a 20
				// px font gives a 30 px cell.
				height += height >> 1;
			}
			charImage = Image.createImage(width, height);
			Graphics g = charImage.getGraphics();
			// fill with magenta
			g.setColor(0xff00ff);
			g.fillRect(0, 0, width, height);
			g.setColor(color);
			g.setFont(f);
			g.drawChar(currentChar, width >> 1, 0, Graphics.HCENTER
					| Graphics.TOP);
			int[] imageData = new int[width * height];
			charImage.getRGB(imageData, 0, width, 0, 0, width, height);
			for (int px = 0; px < width * height; px++) {
				int r = (imageData[px] >> 16) & 0xff;
				int gr = (imageData[px] >> 8) & 0xff;
				int b = imageData[px] & 0xff;
				// magenta pixels become transparent
				if (r > 128 && gr < 128 && b > 128) {
					imageData[px] = 0x000000;
				}
			}

			charImage = Image.createRGBImage(imageData, width, height, true);
			charImages.addElement(charImage);
		}

		log("Total chars: " + charImages.size());
		Image[] goodChars = new Image[charImages.size()];
		int charAt = 0;
		Enumeration e = charImages.elements();
		while (e.hasMoreElements()) {
			goodChars[charAt++] = (Image) e.nextElement();
		}
		return goodChars;
	}

	// reverses hebrew text, keeping runs of other characters in order
	private static String reverseRtl(String str) {
		int begin, end = 0;
		StringBuffer sb = new StringBuffer();
		for (int i = str.length() - 1; i >= 0; i--) {
			char c = str.charAt(i);
			if (c < 0x5b0) {
				end = i;
				begin = end;
				while (begin >= 0 && str.charAt(begin) < 0x5b0) {
					begin--;
				}
				begin++;
				for (int j = begin; j <= end; j++) {
					sb.append(str.charAt(j));
				}
				i = begin;
			} else {
				sb.append(c);
			}

		}
		return sb.toString();
	}

	/**
	 * Reads the whole UTF-8 file and trims it; a missing file is printed and gives an empty
	 * string.
	 */
	private String readTextFile(String filename) {
		StringBuffer sb = new StringBuffer();
		InputStream inputStream = null;
		InputStreamReader isr = null;
		try {
			if ((inputStream = this.getClass()
					.getResourceAsStream(filename)) == null)
				throw new Exception("File Does Not Exist");
			isr = new InputStreamReader(inputStream, "UTF-8");
			int c = 0;
			while ((c = isr.read()) > -1) {
				sb.append((char) c);
			}
			isr.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString().trim();
	}


	/**
	 * Splits UTF-8 text into entries at LF, drops CR and turns '|' into a newline inside an entry,
	 * then trims each one and reverses it with reverseRtl when inverted is set. The text after the
	 * last LF is always added, so a trailing LF gives one empty last entry; a missing file gives
	 * an empty array.
	 */
	private String[] readLines(String filename, boolean inverted) {
		Vector segments = new Vector();
		InputStream inputStream = null;
		InputStreamReader isr = null;
		try {
			if ((inputStream = this.getClass().getResourceAsStream(filename)) == null)
				throw new Exception("File Does Not Exist");
			isr = new InputStreamReader(inputStream, "UTF-8");
			StringBuffer sb = new StringBuffer();
			int c = 0;
			while ((c = isr.read()) > -1) {
				if (c == 0x0d) {
				} else if (c == 0x0a) {
					segments.addElement(sb.toString());
					sb.delete(0, sb.length());
				} else if (c == '|') {
					sb.append((char) 0x0a);
				} else {
					sb.append((char) c);
				}
			}
			segments.addElement(sb.toString());
			sb.delete(0, sb.length());
			isr.close();
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		String[] strings = new String[segments.size()];
		int index = 0;
		Enumeration e = segments.elements();
		while (e.hasMoreElements()) {
			if (inverted) {
				strings[index++] = reverseRtl((String) e.nextElement()).trim();
			} else {
				strings[index++] = ((String) e.nextElement()).trim();
			}
		}
		return strings;
	}

	/**
	 * Draws a solid ARGB rectangle with alpha processing, so an alpha of 0xc0 gives a translucent
	 * overlay. A w by h buffer is made on every call; a 512 by 144 overlay needs 73,728 ints per
	 * frame.
	 */
	private static void fillRectColor(Graphics g, int x, int y, int w, int h,
			int color) {
		int[] rgbData = new int[w * h];
		for (int j = 0; j < rgbData.length; j++) {
			rgbData[j] = color;
		}
		g.drawRGB(rgbData, 0, w, x, y, w, h, true);
	}

	// visible pixels are made half transparent
	private static Image makeTranslucent(Image image) {
		int[] imageData = new int[image.getWidth() * image.getHeight()];
		image.getRGB(imageData, 0, image.getWidth(), 0, 0, image.getWidth(),
				image.getHeight());
		for (int px = 0; px < imageData.length; px++) {
			if ((imageData[px] & 0xff000000) != 0) {
				imageData[px] &= 0x00ffffff;
				imageData[px] |= 0x80000000;
			}
		}
		return Image.createRGBImage(imageData, image.getWidth(), image
				.getHeight(), true);
	}

	/**
	 * Both files go through readLines with inverted set, so every entry is passed through
	 * reverseRtl.
	 */
	private void loadText() {
		/* Text load */
		strings = language == 0 ? readLines("/text/hebrew.txt", true)
				: readLines("/text/english.txt", true);
	}

	/**
	 * Each entry takes 160 px: its image, then its caption 128 px below, both moved by menuScroll.
	 * Up and down move the list 16 px per press inside the limits below, and the left action or
	 * fire returns to the main menu.
	 */
	private void drawMoreGames(Graphics g) {
		String[] list = { "My Tic Tac Toe", "My Checkers" };
		int space, h;
		g.drawImage(images[3], 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xffffff);

		g.drawString("More Games", screenWidth >> 1, 0, Graphics.TOP| Graphics.HCENTER);
		space = 160;
		h = 128;
		for (int i = 0; i < list.length; i++) {
			g.drawImage(images[17 + i], screenWidth >> 1, i * space + menuScroll,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString(list[i], screenWidth >> 1, i * space + menuScroll + h,
					Graphics.TOP | Graphics.HCENTER);
		}
		drawSoftKeyImages(g, 9, -1);
		if (upTriggered) {
			if (menuScroll < 30) {
				menuScroll += 16;
			}
		} else if (downTriggered) {
			if (menuScroll > 350) {
				menuScroll -= 16;
			}
		}
		if (actionKey == actionCodes[0] || fireTriggered) {
			setState((byte) 2);
			actionKey = 0;
		}
	}

	public int menuScroll = 30;

	// Breakout-Style games
	int paddleX, paddleY, paddleWidth;
	/**
	 * 0 normal, 1 wide, 2 the frame that lets balls damage moving bricks; it also selects paddle
	 * image 48 + paddleFrame.
	 */
	byte paddleFrame;
	/**
	 * Three ball slots; active balls are kept packed at the front, since a lost ball is removed by
	 * shifting later slots down.
	 */
	int[] ballX = new int[3], ballY = new int[3];
	boolean[] ballActive = new boolean[3];
	boolean[] ballUp = new boolean[3];
	boolean[] ballLeft = new boolean[3];
	int[] ballSpeed = new int[3];
	int[] bulletX = new int[2], bulletY = new int[2];
	boolean[] bulletActive = new boolean[2];
	boolean[] bulletFlags = new boolean[6];
	/**
	 * powerType 0 means no power-up is falling; 1 to 4 select its effect and image 55 + type - 1.
	 */
	int powerX, powerY;
	byte powerType;
	/**
	 * Each of the 42 cells has a static grid brick whose remaining hits are in brickAlive, and a
	 * drifting copy whose hits are in brickHits and position in brickX and brickY; brickKind picks
	 * the sprite row.
	 */
	int[] brickAlive = new int[42];
	int[] brickHits = new int[42];
	int[] brickX = new int[42];
	int[] brickY = new int[42];
	int[] brickKind = new int[42];
	int ballsInPlay;
	/**
	 * bricksLeft counts static bricks and movingBricksLeft drifting ones still to destroy; a level
	 * is complete when both reach 0.
	 */
	int movingBricksLeft, bricksLeft, lives, level, speedBase, nextLifeScore;
	int boardX, boardY;
	/**
	 * Ten layouts of 42 cells each, read row by row with 7 cells per row by loadLevel and cellAt.
	 */
	final byte[][] levelLayouts = {
			{ 0, 0, 1, 1, 1, 0, 0, 0, 2, 0, 2, 0, 2, 0, 0, 3, 0, 3, 0, 3, 0, 0,
					2, 0, 2, 0, 2, 0, 0, 3, 0, 3, 0, 3, 0, 0, 0, 4, 4, 4, 0, 0 },
			{ 0, 1, 1, 0, 1, 1, 0, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 2,
					2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 0, 4, 4, 0, 4, 4, 0 },
			{ 0, 1, 1, 1, 1, 1, 0, 0, 2, 2, 2, 2, 2, 0, 0, 3, 3, 3, 3, 3, 0, 0,
					2, 2, 2, 2, 2, 0, 0, 3, 3, 3, 3, 3, 0, 0, 4, 4, 4, 4, 4, 0 },
			{ 1, 1, 0, 0, 0, 1, 1, 0, 2, 2, 2, 2, 2, 0, 0, 3, 3, 3, 3, 3, 0, 0,
					2, 2, 2, 2, 2, 0, 0, 3, 3, 3, 3, 3, 0, 4, 4, 0, 0, 0, 4, 4 },
			{ 1, 1, 1, 1, 1, 1, 1, 2, 0, 0, 2, 0, 0, 2, 3, 0, 0, 3, 0, 0, 3, 2,
					0, 0, 2, 0, 0, 2, 3, 0, 0, 3, 0, 0, 3, 4, 4, 4, 4, 4, 4, 4 },
			{ 1, 0, 1, 0, 1, 0, 1, 2, 0, 2, 0, 2, 0, 2, 3, 0, 3, 0, 3, 0, 3, 2,
					0, 2, 0, 2, 0, 2, 3, 0, 3, 0, 3, 0, 3, 4, 0, 4, 0, 4, 0, 4 },
			{ 1, 0, 1, 0, 1, 0, 1, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 2,
					2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 4, 0, 4, 0, 4, 0, 4 },
			{ 0, 1, 0, 0, 0, 1, 0, 2, 2, 2, 0, 2, 2, 2, 0, 3, 3, 3, 3, 3, 0, 2,
					2, 2, 0, 2, 2, 2, 0, 3, 3, 3, 3, 3, 0, 0, 0, 4, 4, 4, 0, 0 },
			{ 1, 1, 1, 1, 1, 1, 1, 2, 0, 0, 2, 0, 0, 2, 3, 3, 3, 0, 3, 3, 3, 2,
					0, 0, 2, 0, 0, 2, 3, 3, 3, 0, 3, 3, 3, 0, 4, 4, 0, 4, 4, 0 },
			{ 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 2,
					2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4 }, };
	public boolean paused = false;
	// cells of the current level, 7 columns by 6 rows
	byte[] levelCells = new byte[42];

	/**
	 * Puts every ball on the paddle without removing bricks. On 640 by 360 the paddle sits at x
	 * (640 - 49) / 2 = 295, y 296, and the 16 px balls at x 311, y 280, each with a speed from
	 * speedBase to speedBase + 3.
	 */
	private void resetLevel() {
		ballsInPlay = 0;
		powerType = 0;
		paddleWidth = 49;
		paddleX = (screenWidth - paddleWidth) >> 1;
		paddleY = screenHeight - boardY;
		paddleFrame = 0;
		for (int i = 0; i < 2; i++) {
			bulletActive[i] = false;
		}
		for (int i = 0; i < 6; i++) {
			bulletFlags[i] = false;
		}
		for (int i = 0; i < 3; i++) {
			ballX[i] = ((paddleWidth - 16) >> 1) + paddleX;
			ballY[i] = paddleY - 16;
			ballActive[i] = false;
			ballUp[i] = true;
			ballLeft[i] = true;
			ballSpeed[i] = randomBelow(4) + speedBase;
		}
	}

	/**
	 * Row-major lookup, 7 cells per row.
	 */
	private byte cellAt(int x, int y) {
		return levelCells[y * 7 + x];
	}

	/**
	 * Cell 1 makes a two-hit brick in both layers, cells 2 and 3 one-hit bricks in both, cell 4 a
	 * static brick only (brickHits 0) and cell 0 nothing. Each cell is first counted in both
	 * totals and the count is taken back for each layer it leaves empty. Drifting bricks start at
	 * column * 32 + boardX and row * 24 + 24.
	 */
	private void loadLevel(byte[] layout) {
		System.arraycopy(layout, 0, levelCells, 0, levelCells.length);
		bricksLeft = 0;
		movingBricksLeft = 0;
		for (int i = 0; i < 42; i++) {
			bricksLeft++;
			movingBricksLeft++;
			brickAlive[i] = brickHits[i] = 1;
			brickKind[i] = layout[i];
			brickX[i] = (i % 7) * 32 + boardX;
			brickY[i] = (i / 7) * 24 + 24;
			switch (layout[i]) {
			case 1:
				brickAlive[i] = brickHits[i] = 2;
				continue;
			case 2:
			case 3:
				continue;
			case 4:
				brickHits[i] = 0;
				break;
			default:
				brickAlive[i] = brickHits[i] = 0;
				bricksLeft--;
				break;
			}
			movingBricksLeft--;
		}
	}

	private void drawGame(Graphics g) {
	
		// Tilt on the second axis beyond 1.0 either way sets the left or right bit, and the up and
		// down bits are cleared; the reading is skipped while a touch is held, so touch steering
		// wins.
		if(sensorAvailable) {
			if(!pointerHeld) {
				sensorReader.readValues();
				double[] values = sensorReader.getValues();
				keyMask = values[1] < -1.0 ?
				keyMask | 8 :
				keyMask & ~8;
				keyMask = values[1] > 1.0 ?
				keyMask | 0x10 :
				keyMask & ~0x10;
				keyMask &= ~2;
				keyMask &= ~4;
			}
		}
		
		// Steering by touch compares the current point with the press point: more than 1 px left
		// or right of it holds that direction.
		if(pointerHeld) {
			// pad
			int deltaX = pointerX - pointerDownX;
			keyMask = deltaX < -1 ?
			keyMask | 8 :
			keyMask & ~8;
			keyMask = deltaX > 1 ?
			keyMask | 0x10 :
			keyMask & ~0x10;
			keyMask &= ~2;
			keyMask &= ~4;
		}
		
		g.drawImage(images[3], centerX, 0, Graphics.HCENTER | Graphics.TOP);
		if (lives > 0) {
			// Both layers must be cleared; fire or a touch then starts the next layout, and every
			// tenth level raises speedBase by 2 while it is under 12, so it tops out at 12.
			if (movingBricksLeft <= 0 && bricksLeft <= 0) {
				fillRectColor(g, (screenWidth / 10), (screenHeight * 3 / 10), (screenWidth * 8 / 10),
						(screenHeight * 4 / 10), 0xc0000000);
				g.setColor(0xffffff);
				g.drawString("Level Complete!", centerX, centerY,
						Graphics.BOTTOM | Graphics.HCENTER);
				g.drawString(touchScreen ? "Touch Screen to continue" : "Press Fire to continue", centerX, centerY,
						Graphics.TOP | Graphics.HCENTER);
				if (fireTriggered || pointerHeld) {
					// next level
					level++;
					if (level % 10 == 0) {
						if (speedBase < 12) {
							speedBase += 2;
						}
					}
					resetLevel();
					loadLevel(levelLayouts[level % 10]);
				}		
			} 
			else {
				// process input
				// fire twin bullets
				if (isKeyHeld(0x20) || pointerHeld) {
					for (int i = 0; i < 2; i++) {
						if (!bulletActive[i]) {
							bulletActive[i] = true;
							bulletX[i] = (((paddleWidth - 24) >> 1) + paddleX)
									+ (i * 12);
							bulletY[i] = paddleY - 28;
						}
					}
				}
	
				// The paddle moves 8 px per frame between x 20 and 448 minus its width, and a ball
				// it runs into is pushed up and sent upward.
				if (isKeyHeld(8)) {
					if (paddleX > 20) {
						paddleX -= 8;
					}
					for (int i = 0; i < 3; i++) {
						if (!ballActive[i]) {
							continue;
						}
						if (ballHitsPaddle(i)) {
							ballY[i] -= ballSpeed[i];
							ballUp[i] = true;
							break;
						}
					}
				} else if (isKeyHeld(0x10)) {
					if (paddleX < 448 - paddleWidth) {
						paddleX += 8;
					}
					
					for (int i = 0; i < 3; i++) {
						if (!ballActive[i]) {
							continue;
						}
						if (ballHitsPaddle(i)) {
							ballY[i] -= ballSpeed[i];
							ballUp[i] = true;
							break;
						}
					}
				}
	
				// The first fire or touch with no ball in play launches ball slot 0.
				if ((fireTriggered | pointerHeld) && ballsInPlay == 0) {
					ballActive[0] = true;
					ballsInPlay = 1;
				}
				// clip region to limit off screen drawing
				g.setClip(24, 20, 424, screenHeight);
				// draw moving bricks
				for (int i = 0; i < brickX.length; i++) {
					if (brickHits[i] > 0) {
						brickX[i]--;
						if (brickX[i] < -12) {
							brickX[i] = 448;
						}
						if (brickKind[i] < 4) {
							g.drawRegion(images[59], 24 * (tick % 16 > 8 ? 1 : 0),
									24 * (brickKind[i] - 1), 24, 24, Sprite.TRANS_NONE, brickX[i],
									brickY[i], Graphics.LEFT | Graphics.TOP);
						} else {
							// kind 4 uses the wider sprite
							g.drawRegion(images[59], 0, (6 * 12), 48, 24, Sprite.TRANS_NONE,
									boardX + brickX[i], brickY[i], Graphics.LEFT
											| Graphics.TOP);
						}
					}
				}
	
				for (int i = 0; i < brickAlive.length; i++) {
					if (brickAlive[i] <= 0) {
						continue;
					}
					// Static bricks use image 51 + cell value - 1, one image per cell value 1 to
					// 4.
					g.drawImage(images[51 + (cellAt(i % 7, i / 7) - 1)]
							, boardX + (i % 7) * 32, boardY + (i / 7)
									* 16, Graphics.LEFT | Graphics.TOP);
				}
				g.drawImage(images[48 + paddleFrame], paddleX, paddleY,
						Graphics.LEFT | Graphics.TOP);
				g.drawRegion(images[60], 0, 32 * (tick % 8 > 4 ? 1 : 0), 32, 32, Sprite.TRANS_NONE,
						paddleX + ((paddleWidth - 32) >> 1), paddleY + 24,
						Graphics.LEFT | Graphics.TOP);
				// fire bullets
				for (int i = 0; i < 2; i++) {
					if (bulletActive[i]) {
						bulletHitsBrick(i);
						bulletY[i] -= 8;
						if (bulletY[i] <= 0) {
							bulletActive[i] = false;
						}
						g.drawImage(images[62 + i], bulletX[i], bulletY[i],
								Graphics.TOP | Graphics.LEFT);
					}
				}
				// Each axis is stepped on its own: after a step, a wall, brick or paddle contact
				// flips that direction and undoes the step. Walls are x 20 and 432 and the top is
				// y 24. The hit tests also damage bricks, so a ball can hit on both axes in one
				// frame.
				for (int i = 0; i < 3; i++) {
					if (ballActive[i]) {
						// logic and drawing
						if (ballLeft[i]) {
							ballX[i] -= ballSpeed[i];
							if (ballX[i] <= 20 || ballHitsBrick(i)
									|| ballHitsPaddle(i)) {
								ballLeft[i] = false;
								ballX[i] += ballSpeed[i];
							}
						} else {
							ballX[i] += ballSpeed[i];
							if (ballX[i] >= 432 || ballHitsBrick(i)
									|| ballHitsPaddle(i)) {
								ballLeft[i] = true;
								ballX[i] -= ballSpeed[i];
							}
						}
						if (ballUp[i]) {
							ballY[i] -= ballSpeed[i];
							if (ballY[i] <= 24 || ballHitsBrick(i)
									|| ballHitsPaddle(i)) {
								ballUp[i] = false;
								ballY[i] += ballSpeed[i];
							}
						} else {
							ballY[i] += ballSpeed[i];
							// ball fell off the bottom
							if (ballY[i] >= screenHeight) {
								for (int j = i; j < 2; j++) {
									ballX[j] = ballX[j + 1];
									ballY[j] = ballY[j + 1];
									ballUp[j] = ballUp[j + 1];
									ballLeft[j] = ballLeft[j + 1];
									ballSpeed[j] = ballSpeed[j + 1];
									ballActive[j] = ballActive[j + 1];
								}
								ballActive[2] = false;
								ballsInPlay--;
								// lost ball, reset board
								if (ballsInPlay <= 0) {
									resetLevel();
									lives--;
									vibrate(300);
									startSoundAsync(3);
								}
							} else if (ballHitsBrick(i) || ballHitsPaddle(i)) {
								ballUp[i] = true;
								ballY[i] -= ballSpeed[i];
							}
						}
						g.drawImage(images[47], ballX[i], ballY[i],
								Graphics.LEFT | Graphics.TOP);
					} else {
						ballX[i] = (((paddleWidth - 16) >> 1) + paddleX);
						ballY[i] = paddleY - 16;
					}
					if (ballsInPlay == 0) {
						g.drawImage(images[47], ballX[i], ballY[i],
								Graphics.LEFT | Graphics.TOP);
					}
				}
				// falling power-up
				if (powerType != 0) {
					powerY++;
					g.drawImage(images[55 + (powerType - 1)], powerX, powerY,
							Graphics.TOP | Graphics.LEFT);
					if (rectsOverlap(powerX, powerY, 23, 10, paddleX, paddleY,
							paddleWidth, 12)) {
						switch (powerType) {
						// wide paddle
						case 1:
							paddleFrame = 1;
							paddleWidth = 58;
							break;
						// multiball
						case 2:
							// Multiball only starts from exactly one ball; the two copies take its
							// position and direction with new random speeds.
							if (ballsInPlay == 1) {
								ballsInPlay = 3;
								for (int i = 1; i < 3; i++) {
									ballX[i] = ballX[0];
									ballY[i] = ballY[0];
									ballLeft[i] = ballLeft[0];
									ballUp[i] = ballUp[0];
									ballSpeed[i] = randomBelow(4) + speedBase;
									ballActive[i] = true;
								}
							}
							break;
						// alternate paddle, lets balls destroy moving bricks
						case 3:
							paddleFrame = 2;
							paddleWidth = 49;
							break;
						// reset ball speed
						case 4: {
							for (int i = 0; i < 3; i++) {
								ballSpeed[i] = 4;
							}
							break;
						}
						default:
							break;
						}
						startSoundAsync(0);
						powerType = 0;
					}
					if (powerY > screenHeight) {
						powerType = 0;
					}
				}
				g.setClip(0, 0, screenWidth, screenHeight);
			}
		} else {
			// With no lives left, fire or a touch asks for initials when the score qualifies,
			// otherwise goes to the main menu.
			fillRectColor(g, (screenWidth / 10), (screenHeight * 3 / 10), (screenWidth * 8 / 10),
					(screenHeight * 4 / 10), 0xc0000000);
			g.setColor(0xffffff);
			g.drawString("Game Over", centerX, centerY,
					Graphics.BOTTOM | Graphics.HCENTER);
			g.drawString(touchScreen ? "Touch Screen to continue" : "Press Fire to continue", centerX, centerY,
					Graphics.TOP | Graphics.HCENTER);
			if (fireTriggered || pointerHeld) {
				if (qualifiesForHighScore()) {
					Display.getDisplay(midlet).setCurrent(nameBox);
				} else {
					setState((byte) 2);
					if (images[3] != null) {
						images[3] = null;
					}
					System.gc();
					images[3] = loadImage("bg1.jpg", true);
				}
			}
		}
			
		// score overlay
		g.setColor(0xffffff);
		// The score panel sits right of the play area at x 490, starting at y 160 with label and
		// value rows one font line apart; the level is shown 1-based.
		int leftX = 490;
		int cellHeight = 0;

		g.drawString("Level:", leftX, 160, Graphics.TOP | Graphics.LEFT);
		cellHeight += 160 + g.getFont().getHeight();
		g.drawString("  " + zeroPad(level + 1, 2), leftX, cellHeight,
				Graphics.TOP | Graphics.LEFT);

		cellHeight += g.getFont().getHeight();
		g.drawString("Score:", leftX, cellHeight, Graphics.TOP | Graphics.LEFT);
		cellHeight += g.getFont().getHeight();
		g.drawString("  " + zeroPad(score, 6), leftX, cellHeight,
				Graphics.TOP | Graphics.LEFT);

		cellHeight += g.getFont().getHeight();
		g.drawString("Ships:", leftX, cellHeight, Graphics.TOP | Graphics.LEFT);
		cellHeight += g.getFont().getHeight();
		g.drawString("  " + zeroPad(lives, 2), leftX, cellHeight,
				Graphics.TOP | Graphics.LEFT);
	}

	// collision detection
	private boolean ballHitsBrick(int index) {
		boolean hits = false;
		for (int i = 0; i < brickAlive.length; i++) {
			// check static bricks
			if (rectsOverlap(boardX + (i % 7) * 32, boardY + (i / 7) * 16, 32,
					16, ballX[index], ballY[index], 16, 16) && ballActive[index]
					&& brickAlive[i] > 0) {
				hits = true;
				brickAlive[i]--;
				if (brickAlive[i] <= 0) {
					score += 9;
					if (score >= nextLifeScore) {
						lives++;
						nextLifeScore += 5000;
					}
					if (randomBelow(100) > 50 && powerType == 0 && level > 0) {
						powerX = boardX + (i % 7) * 32;
						powerY = (i / 7) * 16 + boardY;
						powerType = (byte) (randomBelow(4) + 1);
					}
					bricksLeft--;
				}
				startSoundAsync(1);
				break;
			}
			// check moving bricks
			if (rectsOverlap(brickX[i], brickY[i], 32, 16, ballX[index],
					ballY[index], 16, 16) && ballActive[index]
					&& brickHits[i] > 0) {
				hits = true;
				// Drifting bricks always bounce the ball but only lose hits with the paddle in
				// frame 2.
				if (paddleFrame == 2) {
					brickHits[i]--;
					if (brickHits[i] <= 0) {
						score += 9;
						if (score >= nextLifeScore) {
							lives++;
							nextLifeScore += 5000;
						}
						if (randomBelow(100) > 50 && powerType == 0
								&& level > 0) {
							powerX = brickX[i];
							powerY = brickY[i];
							powerType = (byte) (randomBelow(4) + 1);
						}
						movingBricksLeft--;
					}
				}
				startSoundAsync(1);
				break;
			}
		}
		return hits;
	}

	/**
	 * The bullet box is 8 by 28. Static bricks stop a bullet without damage; drifting bricks lose
	 * a hit, with the same score, life and drop rules as for balls except that drops are allowed
	 * on the first level. The loop ends at the first hit.
	 */
	private void bulletHitsBrick(int index) {
		boolean stopGoing = false;
		for (int i = 0; i < brickAlive.length; i++) {
			// check static bricks
			if (rectsOverlap(boardX + (i % 7) * 32, boardY + (i / 7) * 16, 32,
					16, bulletX[index], bulletY[index], 8, 28)
					&& bulletActive[index] && brickAlive[i] > 0) {
				bulletActive[index] = false;
				stopGoing = true;
				startSoundAsync(1);
			}
			// check moving bricks
			if (rectsOverlap(brickX[i], brickY[i], 32, 16, bulletX[index],
					bulletY[index], 8, 28)
					&& bulletActive[index] && brickHits[i] > 0) {
				brickHits[i]--;
				if (brickHits[i] <= 0) {
					score += 9;
					if (score >= nextLifeScore) {
						lives++;
						nextLifeScore += 5000;
					}
					if (randomBelow(100) > 50 && powerType == 0) {
						powerX = brickX[i];
						powerY = brickY[i];
						powerType = (byte) (randomBelow(4) + 1);
					}
					movingBricksLeft--;
				}
				bulletActive[index] = false;
				startSoundAsync(1);
				stopGoing = true;
			}
			if (stopGoing) {
				break;
			}
		}
	}

	/**
	 * Only the paddle's top 12 px count, against the ball's 16 by 16 box; a hit plays sound 2.
	 */
	private boolean ballHitsPaddle(int index) {
		boolean hits = false;
		if (rectsOverlap(paddleX, paddleY, paddleWidth, 12, ballX[index],
				ballY[index], 16, 16) && ballActive[index]) {
			hits = true;
			startSoundAsync(2);
		}
		return hits;
	}
}
