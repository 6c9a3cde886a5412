/*
 * Maps whole-minute counts from 1 to 30 to constants, with fixed fallbacks for other values.
 */
package app.ble.smart;

public enum MinuteInterval {
	MINUTE_1(1),
	MINUTES_2(2),
	MINUTES_3(3),
	MINUTES_4(4),
	MINUTES_5(5),
	MINUTES_6(6),
	MINUTES_7(7),
	MINUTES_8(8),
	MINUTES_9(9),
	MINUTES_10(10),
	MINUTES_11(11),
	MINUTES_12(12),
	MINUTES_13(13),
	MINUTES_14(14),
	MINUTES_15(15),
	MINUTES_16(16),
	MINUTES_17(17),
	MINUTES_18(18),
	MINUTES_19(19),
	MINUTES_20(20),
	MINUTES_21(21),
	MINUTES_22(22),
	MINUTES_23(23),
	MINUTES_24(24),
	MINUTES_25(25),
	MINUTES_26(26),
	MINUTES_27(27),
	MINUTES_28(28),
	MINUTES_29(29),
	MINUTES_30(30);
	
	/**
	 * Equals the constant's ordinal plus one, so MINUTE_1 holds 1.
	 */
	private final int minutes;
	
	private MinuteInterval(int minutes) {
		this.minutes = minutes;
	}

	// Values below 1 fall back to MINUTES_5, unmatched values to MINUTES_30.
	static MinuteInterval fromMinutes(int minutes) {
		if (minutes < 1) {
			return MINUTES_5;
		}
		
		// Linear scan over all thirty constants: 31 finds no match and falls through to
		// MINUTES_30, while 0 returned earlier.
		for(MinuteInterval interval : MinuteInterval.values()) {
			if (interval.getMinutes() == minutes) {
				return interval;
			}
		}
		
		return MINUTES_30;
	}
	
	public int getMinutes() {
		return minutes;
	}
}
