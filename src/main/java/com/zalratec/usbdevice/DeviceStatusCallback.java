/*
 * Callbacks that UsbEventReceiver calls when any USB device is attached or detached.
 */
package com.zalratec.usbdevice;

public interface DeviceStatusCallback {
	void UsbAttach();
	void UsbDeAttach();	
}
