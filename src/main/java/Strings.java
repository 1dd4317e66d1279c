// the names of the sound effects and the Hebrew letters of the bitmap fonts
public final class Strings {
	// each is played from /sounds/NAME.wav: 0 power-up caught, 1 brick hit, 2 paddle hit, 3 ball lost
	public static final String[] SOUND_NAMES = { "powerup", "brick", "paddle", "lost" };

	// the Hebrew letters, alef (U+05D0) to tav (U+05EA)
	public static final char[] HEBREW_CHARS = new char[0x05EA - 0x05D0 + 1];

	static {
		for (int i = 0; i < HEBREW_CHARS.length; i++) {
			HEBREW_CHARS[i] = (char) (0x05D0 + i);
		}
	}
}
