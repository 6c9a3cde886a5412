/*
 * Three beep choices: no beep, a tone, or a sound.
 */
package app.ble.smart;

public enum BeepType {
	NONE,
	TONE,
	SOUND;
}
