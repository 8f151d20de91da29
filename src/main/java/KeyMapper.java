/**
 * Turns phone keypad presses into characters. Outside numeric entry the digit keys type letters
 * by multi-tap: pressing the same key again within a second steps to the key's next character,
 * which replaces the one typed before.
 */
public final class KeyMapper {

	/** The characters of keys 0 to 9, in the order repeated presses step through them */
	private static final String[] KEYS = { " 0", ".,-?!1", "abc2", "def3", "ghi4", "jkl5",
			"mno6", "pqrs7", "tuv8", "wxyz9" };

	/** The longest pause, in milliseconds, between two presses that step the same character */
	private static final long REPEAT_DELAY = 1000L;

	/**
	 * Multi-tap state is static, so it is shared by every field that calls getChar.
	 */
	private static int lastKey = -1;
	private static long lastTime;
	private static int index;

	/** Whether the last character given starts a new character */
	private static boolean pending;

	/**
	 * Returns the character for a key press.
	 * 
	 * @param keyCode
	 *            the key code of the press
	 * @param numeric
	 *            whether the field takes digits only, so the key's own character is given
	 * @return the character typed
	 */
	public static char getChar(int keyCode, boolean numeric) {
		long now = System.currentTimeMillis();
		// Numeric fields and non-digit keys reset the multi-tap, so the next digit press starts a
		// new character.
		if (numeric || keyCode < '0' || keyCode > '9') {
			lastKey = -1;
			pending = true;
			return (char) keyCode;
		}
		String chars = KEYS[keyCode - '0'];
		// Pressing '2' within a second each time gives a, b, c, 2 and then wraps back to a.
		if (keyCode == lastKey && now - lastTime < REPEAT_DELAY) {
			index = (index + 1) % chars.length();
			pending = false;
		} else {
			index = 0;
			pending = true;
		}
		lastKey = keyCode;
		lastTime = now;
		return chars.charAt(index);
	}

	/**
	 * Returns whether the character from the last getChar call is a new one, to be added after the
	 * text. It is false when the press stepped the character typed just before, which is then
	 * replaced.
	 */
	public static boolean isPending() {
		return pending;
	}
}
