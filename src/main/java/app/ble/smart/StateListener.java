package app.ble.smart;

import android.os.Bundle;

/**
 * Scanner state listener with Bundle info
 *
 */
public interface StateListener {
	/**
	 * Called when the connection state has changed
	 *
	 * @param device Associated device info
	 * @param state Connection state
	 * @param extras Any extra stuff to be delivered
	 */
	void onStateChanged(DeviceInfo<?> device, int state, Bundle extras);
}
