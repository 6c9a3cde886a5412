/*
 * Affix placements, each with a fixed integer code. forCode maps a code back to its constant and
 * returns null for an unknown code.
 */
package app.ble.smart;

public enum AffixPosition {
	NONE(0), PREFIX(1), SUFFIX(2);

	private final int code;

	private AffixPosition(int code) {
		this.code = code;
	}

	static AffixPosition forCode(int code) {
		for (AffixPosition position : AffixPosition.values()) {
			if (position.getCode() == code) {
				return position;
			}
		}
		return null;
	}

	public int getCode() {
		return this.code;
	}
}
