/*
 * Holds the five integer fields of a buzzer settings block as a value object. The package-private
 * constructor sets every field once, and the public getters only read them back.
 */
package app.ble.smart;

/**
 * The buzzer block of a POS reader (packet 0x4623), as KdcReader.getBuzzerSettings reads it.
 */
public class BuzzerSettings {
    private final int mode;
    private final int frequency;
    private final int duration;
    private final int repeat;
    private final int interval;

    /**
     * Values are stored exactly as the caller decodes them, with no range check, so negative or
     * out-of-range numbers come back unchanged from the getters.
     */
    BuzzerSettings(int mode, int frequency, int duration, int repeat, int interval) {
        this.mode = mode;
        this.frequency = frequency;
        this.duration = duration;
        this.repeat = repeat;
        this.interval = interval;
    }

    public int getMode() {
        return mode;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getDuration() {
        return duration;
    }

    public int getRepeat() {
        return repeat;
    }

    public int getInterval() {
        return interval;
    }
}
