package app.ble.smart;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class for holding various things required to open and initialize KDC
 * With type = BLUETOOTH, and subtype = one of (SMART, CLASSIC);
 * Or for USB type = USB with subtype USBDEVICE
 * For USB devices, the Android operating system must support USB Host Mode (Api level >= 12)
 * 
 */
public class DeviceInfo<T extends Parcelable> implements Parcelable{
	
	private String type = "UNKNOWN"; // Define type if its either BLUETOOTH or USB
	private String subType = "UNKNOWN"; // For Bluetooth CLASSIC or SMART, for USB USBDEVICE
	private T device;
	private String deviceName;
	private String kdcName;
	
	public T getDevice() {
		return device;
	}
	
	/**
	 * Return device name, which for Bluetooth cases is the bluetooth module name and 
	 *  for USB cases, its the android system device name.
	 * @return device name 
	 */
	public String getDeviceName() {
		return deviceName;
	}
	
	/**
	 * @return KDC name
	 */
	public String getKdcName() {
		return kdcName;
	}
	
	public String getSubType() {
		return subType;
	}
	
	/**
	 * Connection type
	 * @return type
	 */
	public String getType() {
		return type;
	}
	
	DeviceInfo() {
		
	}

	/**
	 * Internal method for setting both devices and names
	 * @param t type device
	 */
	void setDevice(final T t) {
		this.device = t;
		if (t instanceof BluetoothDevice) {
			deviceName = ((BluetoothDevice) t).getName();
			kdcName =((BluetoothDevice) t).getName();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1
				&& t instanceof UsbDevice) {
			deviceName = ((UsbDevice) t).getDeviceName();
		}
	}
	
	void setDeviceName(final String deviceName) {
		this.deviceName = deviceName;
	}
	
	void setKdcName(final String kdcName) {
		this.kdcName = kdcName;
	}
	
	void setSubType(final String subType) {
		this.subType = subType;
	}
	
	void setType(final String type) {
		this.type = type;
	}

	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Bundle bundle = new Bundle();
		bundle.putString("type", type);
		bundle.putString("subType", subType);
		bundle.putString("deviceName", deviceName);
		bundle.putString("kdcName", kdcName);
		bundle.putParcelable("device", device);
		dest.writeBundle(bundle);
	}


	public DeviceInfo(String inType, String inSubType, T inDevice) {
		type = inType;
		subType = inSubType;
		device = inDevice;
		if (device instanceof BluetoothDevice) {
			deviceName = ((BluetoothDevice) device).getName();
			kdcName = ((BluetoothDevice) device).getName();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1
				&& device instanceof UsbDevice) {
			deviceName = ((UsbDevice) device).getDeviceName();
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public DeviceInfo(T inDevice) {
		if (inDevice instanceof BluetoothDevice) {
			BluetoothDevice btDevice = (BluetoothDevice) inDevice;
			type = "BLUETOOTH";
			device = inDevice;
			deviceName = btDevice.getName();
			kdcName = btDevice.getName();
			subType = "CLASSIC";
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				int type = ((BluetoothDevice) device).getType();
				DebugLog.logIfEnabled(LogCategory.KDC_DEVICE, "KDCDevice", "Bluetooth Type: " + type);
				switch (btDevice.getType()){
				case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
					// unknown type: decide by checking the device itself
					if(!BluetoothConnection.isSppSupported(btDevice))
						subType = "SMART";
					break;
				case BluetoothDevice.DEVICE_TYPE_DUAL:
				case BluetoothDevice.DEVICE_TYPE_LE:
					subType = "SMART";
					break;
				default:
					break;
				}
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1
				&& inDevice instanceof UsbDevice) {
			UsbDevice usbDevice = (UsbDevice) inDevice;
			type = "USB";
			subType = "USBDEVICE";
			device = inDevice;
			deviceName = usbDevice.getDeviceName();
		}
	}


	protected DeviceInfo(Parcel in) {
		Bundle bundle = in.readBundle(DeviceInfo.class.getClassLoader());
		type = bundle.getString("type");
		subType = bundle.getString("subType");
		deviceName = bundle.getString("deviceName");
		kdcName = bundle.getString("kdcName");
		device = bundle.getParcelable("device");
	}

	public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
		@Override
		public DeviceInfo createFromParcel(Parcel in) {
			return new DeviceInfo(in);
		}

		@Override
		public DeviceInfo[] newArray(int size) {
			return new DeviceInfo[size];
		}
	};
}
