/*
 * Receives USB broadcasts for one DeviceComm. When permission is granted, it opens and claims the
 * device and interface that open selected, then stores the connection back into that DeviceComm.
 * Attach and detach broadcasts are forwarded to the DeviceComm's status callback when one is set.
 * All the shared state lives in DeviceComm's package-visible fields.
 */
package com.zalratec.usbdevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

final class UsbEventReceiver extends BroadcastReceiver {
	/**
	 * Back-reference set by the constructor. Every branch of onReceive reads and writes through
	 * it.
	 */
	private DeviceComm mdeviceComm =  null;
	 
	public final void onReceive(Context context, Intent intent) {
		String action =   intent.getAction();  
        if ("com.zalratec.usbdevice.DeviceLib.USB_PERMISSION".equals(action)) { 
                // Only serializes onReceive calls on this receiver. DeviceComm's own methods do
                // not take this lock.
                synchronized (this) {  
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);  
                        // A missing extra counts as denied, and in that case nothing is opened and
                        // usbConnection keeps its value.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) { 
                                if (device != null) { 
                                        try {
                                        		// Opens the device stored by open, not the
                                        		// one in the intent, which is only checked for null.
                                        		// Any failure here, including null fields, is caught
                                        		// and logged.
                                        		UsbDeviceConnection connection = mdeviceComm.usbManager.openDevice(mdeviceComm.usbDevice);
                                        		// If usbInterface is null or the claim fails, no
                                        		// connection is stored. A refused claim closes the
                                        		// opened connection.
                                        		if (connection.claimInterface(mdeviceComm.usbInterface, true)) {
                                        			mdeviceComm.usbConnection = connection; 
                                        		}
    									   else {
    										  connection.close();
    									   }     
                                        } catch (final Exception e) { 
                                            Log.e("com.zalratec.usbdevice.DeviceComm", "open device fail, msg：", e);  
                                        }  
                                }  
                        }   
                }  
        }  
        
        // Fires for any USB device, not only the one open matched.
        if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        {
           // The callback is read when each broadcast arrives, so setStatusCallback and
           // clearStatusCallback take effect for the next event.
           if (mdeviceComm.statusCallback != null)
           {
        	   mdeviceComm.statusCallback.UsbAttach();
           }              
        }           
        else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED))
        {         
            if (mdeviceComm.statusCallback != null)
            {
            	mdeviceComm.statusCallback.UsbDeAttach(); 
            } 
         }
	} 
	
	/**
	 * DeviceComm creates this in a field initializer, passing itself, before any of its own fields
	 * are set.
	 */
	UsbEventReceiver(DeviceComm deviceComm){
		mdeviceComm = deviceComm;
	}
}
