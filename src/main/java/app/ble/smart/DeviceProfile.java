package app.ble.smart;

public enum DeviceProfile {
    SPP(0),
    HID_iOS(1),
    iPHONE(2),
    SPP2_0(3),
    HID_NORMAL(4),
	;

    private final int code;

    /**
	 * Construct the enumerations
	 * 
	 * @param code the numeric code of the connection type
	 */
	private DeviceProfile(int code) {
		this.code = code;
	}
	
	/**
	 * Returns the connection type for a given code
	 * @param statusCode the numeric code
	 * @return if found returns the connection type, if not found then null
	 */
	static DeviceProfile findByCode(int statusCode) {
		
		// Matches on code, not ordinal. The codes currently equal the ordinals 0–4. An unknown
		// code returns null.
		for (DeviceProfile value : DeviceProfile.values()) {
			if (value.getCode() == statusCode)
				return value;
		}
		
		return null;
	}

    /**
     * Returns the code for this connection type
     */
    public int getCode() {
        return code;
    }

}
