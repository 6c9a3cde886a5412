/*
 * Enumerates input modes; fromOrdinal returns the constant at that ordinal, or null for any
 * ordinal outside 0 to 3.
 */
package app.ble.smart;

/**
 * Input mode
 *
 */
public enum InputMode {
	DISABLE,
	ALT_NUMPAD,
	CNTL_CHAR,
	REPLACE_TO_PIPE;
	static InputMode fromOrdinal(int ordinal) {
		InputMode ret = null;
		for (InputMode m : InputMode.values()) {
			if (m.ordinal() == ordinal)
				ret = m;
		}
		return ret;
	}
}
