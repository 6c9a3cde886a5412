/*
 * Maps auto-off delays in seconds to constants; fromSeconds checks every constant and returns the
 * match, or null for an unlisted value such as 4.
 */
package app.ble.smart;

/**
 * Auto off time in seconds
 *
 */
public enum AutoOffSeconds {
	DISABLED(0),
	SECOND_1(1),
	SECONDS_2(2),
	SECONDS_3(3),
	SECONDS_5(5),
	SECONDS_10(10);
	
	private final int seconds;
	private AutoOffSeconds(int seconds) {
		this.seconds = seconds;
	}
	static AutoOffSeconds fromSeconds(int seconds) {
		AutoOffSeconds ret = null;
		for (AutoOffSeconds t : AutoOffSeconds.values()) {
			if (t.getSeconds() == seconds)
				ret = t;
		}
		return ret;
	}
	public int getSeconds() {
		return seconds;
	}
}
