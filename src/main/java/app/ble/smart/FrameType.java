/*
 * Frame types, looked up by ordinal. An unmatched ordinal gives null.
 */
package app.ble.smart;

public enum FrameType {
	PAYLOAD, PACKET;

	static FrameType forOrdinal(int ordinal) {
		for (FrameType value : values()) {
			if (value.ordinal() == ordinal) {
				return value;
			}
		}
		return null;
	}
}
