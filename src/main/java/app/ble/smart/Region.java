/*
 * Pairs each region with a numeric code from 1 to 4; fromCode returns the matching constant, or
 * null for 0 or any other unlisted code.
 */
package app.ble.smart;

/**
 * Regions
 *
 */
public enum Region {
	US(1),
	KR(2),
	JP(3),
	EU(4);
	
	private final int code;
	private Region(int code) {
		this.code = code;
	}
	static Region fromCode(int code) {
		Region ret = null;
		for (Region t : Region.values()) {
			if (code == t.getCode())
				ret = t;
		}
		return ret;
	}
	
	public int getCode() {
		return code;
	}
}
