/*
 * Maps sleep-mode auto-off delays in minutes to constants; fromMinutes returns the constant with
 * equal minutes, or null for an unlisted value such as 6.
 */
package app.ble.smart;

/**
 * Auto off time before going to sleep mode
 *
 */
public enum AutoOffTime {
	DISABLED(0),
	MINUTE_1(1),
	MINUTES_2(2),
	MINUTES_3(3),
	MINUTES_4(4),
	MINUTES_5(5),
	MINUTES_10(10),
	MINUTES_15(15);
	
	private final int minutes;
	private AutoOffTime(int minutes) {
		this.minutes = minutes;
	}
	static AutoOffTime fromMinutes(int minutes) {
		AutoOffTime ret = null;
		for (AutoOffTime t : AutoOffTime.values()) {
			if (t.getMinutes() == minutes)
				ret = t;
		}
		return ret;
	}
	public int getMinutes() {
		return minutes;
	}
}
