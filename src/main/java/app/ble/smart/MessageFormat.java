package app.ble.smart;

/**
 * Reordering constants changes which format fromOrdinal returns for each number.
 */
public enum MessageFormat {
	PACKET_FORMAT,
	DATA_ONLY;
	
	// Returns null when no constant has the given ordinal.
	static MessageFormat fromOrdinal(int ordinal) {
		for(MessageFormat format : MessageFormat.values()) {
			if (format.ordinal() == ordinal) {
				return format;
			}
		}
		
		return null;
	}
}
