/*
 * Connects to one USB HID device through the Android USB host API and moves reports to and from it
 * with control transfers. Each constructor registers a UsbEventReceiver for permission and
 * attach/detach broadcasts. open matches the device to vendor and product ids from the native
 * getVendorID and getProductID, requests permission if needed, picks an interface with class 3,
 * subclass 0, protocol 0, and claims it. If permission is still pending, the receiver finishes the
 * claim later through the package-visible usbManager, usbDevice, usbInterface and usbConnection
 * fields. send and receive need a claimed usbConnection, and close releases both the receiver and
 * the connection.
 */
package com.zalratec.usbdevice;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/** 
 * 确认找到设备后，由内置DeviceLib进行打开，连接，进行相关操作
 */
public class DeviceComm{
    
    /**
     * Used to look up the USB service and to register and unregister the receiver, so it must stay
     * valid until close.
     */
    private Context             mContext            =   null;
    private static final String linkDeviceFailTag   = "com.zalratec.usbdevice.DeviceComm";
    
    /**
     * Package-visible so UsbEventReceiver can call it on attach and detach. While it is null,
     * those events are ignored.
     */
    DeviceStatusCallback            statusCallback          =   null; 
    private static final String     ACTION_USB_PERMISSION   =   "com.zalratec.usbdevice.DeviceLib.USB_PERMISSION";
    /**
     * Static, so every new instance overwrites the one shared PendingIntent used in permission
     * requests.
     */
    private static PendingIntent    mPermissionIntent       =   null;
    /**
     * The receiver reads usbManager, usbDevice and usbInterface from this instance, so
     * open must set them before a permission grant arrives.
     */
    private final BroadcastReceiver usbReceiver             =   new UsbEventReceiver(this); 
    /**
     * Set by open and read by UsbEventReceiver when a permission grant arrives.
     */
    UsbManager          usbManager          =   null;          //系统USB接口管理
    UsbDevice           usbDevice           =   null;          //USB接口硬件设备
    UsbInterface        usbInterface        =   null;          //USB接口    
    /**
     * Non-null only after an interface has been claimed, either in open or in the receiver.
     */
    UsbDeviceConnection usbConnection       =   null; 
        
    //Get the vendor id
    private native int getVendorID(int id); 
    //Get the product id
    private native int getProductID(int id);
    
    /**
     * Registers the receiver. Each instance must later call close exactly once, because
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    public DeviceComm(Context context) {
        mContext = context;     
        
        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0,new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mContext.registerReceiver(usbReceiver, filter);
    }
    
    /**
     * Stores the callback before registering, so an attach broadcast right after registration can
     * already reach it.
     */
    public DeviceComm(Context context,DeviceStatusCallback callback) {  
        mContext = context; 
        statusCallback = callback;      
        
        //通过外部获取回调将在Attach/DeAttach中回调
        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0,new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mContext.registerReceiver(usbReceiver, filter);     
    }
    
    /** 
     * 设置回调
     * @param callback    
     */
    public final void setStatusCallback(DeviceStatusCallback callback)
    {
        // Passing null has the same effect as clearStatusCallback.
        if (callback != null)
        {
            statusCallback      =   callback;
        }
        else
        {
            statusCallback      =   null;
        }
    }
    
    /** 
     * 解除回调
     */
    public final void clearStatusCallback()
    {
        if (statusCallback != null)
        {   
            statusCallback          =   null;
        }
    }   
    
    /** 
     * 与具体设备连接
     * @param     deviceId     
     * @return boolean    
     */
    public final boolean open(int deviceId) {      
        usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        int devicesSize  =   deviceList.size();                 
        // With no devices attached, open returns at once and leaves the earlier field values
        // untouched.
        if (devicesSize <= 0) {
            Log.d(linkDeviceFailTag, "link device fail:device list size is zero!");
            return false;
        }
        
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        if (!deviceList.isEmpty()) { 
            // Scans every device. If several match, the last one is kept, and each match without
            // permission gets its own request. usbDevice is not reset first, so a device found by
            // an earlier call stays set when nothing matches now.
            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                if ((device.getVendorId()  == getVendorID(deviceId)) &&
                    (device.getProductId() == getProductID(deviceId))) {
                    usbDevice = device;
                    if (!usbManager.hasPermission(usbDevice)) {
                        // The request is asynchronous. The answer arrives as the permission
                        // broadcast, so in that case open falls through and returns false, and the
                        // receiver claims the interface later.
                        usbManager.requestPermission(usbDevice, mPermissionIntent);                 
                    }
                }
            }
        }
        
        if (usbDevice != null) {
            Log.d(linkDeviceFailTag,"interfaceCounts : " + usbDevice.getInterfaceCount());
            for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
                UsbInterface intf = usbDevice.getInterface(i);
                // Class 3 is the USB HID class. The first matching interface wins, and
                // usbInterface is likewise kept from earlier calls.
                if (intf.getInterfaceClass()        ==   3 &&
                    intf.getInterfaceSubclass()     ==   0 && 
                    intf.getInterfaceProtocol()     ==   0
                    )
                {
                    usbInterface                    =   intf;
                    break;
                }
            }
        }   
        
        //open device had permission.
        if (usbInterface != null && usbManager.hasPermission(usbDevice)) {
            Log.d(linkDeviceFailTag, "has permission");
            // Any connection from an earlier open is released before a new one is made, so only
            // one handle is held.
            if (usbConnection != null) {
                usbConnection.close();
                usbConnection = null;
            }
            UsbDeviceConnection connection = usbManager.openDevice(usbDevice);        
            if (connection != null) {
                // Passing true lets Android detach a kernel driver bound to the interface so it
                // can be claimed.
                if (connection.claimInterface(usbInterface, true)) {
                    usbConnection = connection;
                    return true;
                } else 
                {
                    // A connection whose interface could not be claimed is closed so that it is
                    // not kept open.
                    connection.close();
                }                   
            }
        }
        return false;
    }    
    
    /** 
     * 退出连接
     */
    public final void close() {    
        // After close, usbConnection is null. Later transfers then hit the caught
        // NullPointerException and return -1.
        mContext.unregisterReceiver(usbReceiver);       
        if (usbConnection != null) {
            usbConnection.close();
            usbConnection = null;
        }       
    } 
        
    /** 
     * 写数据
     * @param sendBuffer 存放待发送的数据
     * @param sendLength 待发送数据的长度
     * @return int   
     */
    public final int send(byte[] sendBuffer, int sendLength) {
        // Skips sendBuffer[0] and sends bytes 1 to sendLength-1, so sendLength 65 sends 64 bytes.
        // sendLength-1 must not exceed the 256-byte staging buffer.
        int dwReturnLen                 =   -1;    
        int wLength                     =   sendLength - 1;
        byte[] Sendpara                 =   new byte[256];
        Arrays.fill(Sendpara,(byte)0x00);
        for (int i = 0; i < wLength; i++)
        {
            Sendpara[i]                 =   sendBuffer[i + 1];
        }
        
        try{
            // Returns the transferred length or a negative value on failure. If usbConnection is
            // null, the catch leaves -1.
            dwReturnLen          = usbConnection.controlTransfer(
                                                                    0x21,       //USB_TYPE_CLASS | USB_RECIP_INTERFACE | USB_DIR_OUT
                                                                    0x09,       //USBRDR_SET_REPORT                         
                                                                    0x0020,
                            
                                                                    0x0000,
                                                                    Sendpara,
                                                                    wLength,
                                                                    0);
        }catch (NullPointerException e) {
            Log.d(linkDeviceFailTag, "NullPointerException" + e.toString());
        }
        return dwReturnLen; 
    }
    
    /** 
     * 读数据
     * @param readBuffer 存放读到数据
     * @param ReadLength 待读的数据长度
     * @return int    
     */
    public final int receive(byte[] readBuffer, int ReadLength) {  
        int     dwReturnLen             =   -1;
        // Reads ReadLength-1 bytes and stores them from readBuffer[1] on, with readBuffer[0] set
        // to 0, mirroring the offset in send. readBuffer needs ReadLength bytes.
        int     wlength                 =   ReadLength - 1;
        byte[]  readpara                =   new byte[256];
        Arrays.fill(readpara,(byte)0x00);
                
        try{
            dwReturnLen          =   usbConnection.controlTransfer(
                                                                     0xA1,      //USB_TYPE_CLASS | USB_RECIP_INTERFACE | USB_DIR_IN
                                                                     0x01,      //USBRDR_GET_REPORT
                            
                                                                     0x0020,    //wValue
                                                                     0x0000,    //wIndex
                                                                     readpara,  //轮询结果
                                                                     wlength,
                                                                     0);
        }
        catch (NullPointerException e) {
            Log.d(linkDeviceFailTag, "NullPointerException" + e.toString());
        }
        
        readBuffer[0]               =   0x00;
        // The copy runs even when the transfer failed, so readBuffer then holds zeros and the
        // negative return value is the only failure sign.
        for (int i = 0; i < wlength; i++)
        {
            readBuffer[i + 1]       =   readpara[i];
        }   
        return dwReturnLen;
    }
    
    /** 
     * 读取一块数据
     * @param readBuffer 存放读到数据
     * @param ReadLength 待读的数据长度
     * @return int    
     */
    private int readBlock(byte[] readBuffer, int ReadLength) {  
        int     dwReturnLen             =   -1;
        // Always requests 64 bytes with wValue 0x0100, yet copies ReadLength bytes from index 0.
        // ReadLength can be up to 256, and bytes past those received stay zero.
        int     wlength                 =   ReadLength;
        byte[]  readpara                =   new byte[256];
        Arrays.fill(readpara,(byte)0x00);
                
        try{
            dwReturnLen          =   usbConnection.controlTransfer(
                                                                     0xA1,      //USB_TYPE_CLASS | USB_RECIP_INTERFACE | USB_DIR_IN
                                                                     0x01,      //USBRDR_GET_REPORT
                            
                                                                     0x0100,    //wValue
                                                                     0x0000,    //wIndex
                                                                     readpara,  //轮询结果para[i]
                                                                     0x40,      //64
                                                                     0);
        }
        catch (NullPointerException e) {
            Log.d(linkDeviceFailTag, "NullPointerException" + e.toString());
        }
        
        for (int i = 0; i < wlength; i++)
        {
            readBuffer[i]               =   readpara[i];   //读到的数据
        } 
        return dwReturnLen;
    }   
    
    /**
     * Write to control endPoint
     * @param buffer
     * @param length
     * @return 写到控制端的字符
     */
    
    private int writeBuffer(byte[] buffer, int length) {
        // Returns the controlTransfer result, or -1 when usbConnection is null.
        int ret = -1;
        try {
            // Unlike send, this sends buffer exactly as given, starting at index 0.
            ret = usbConnection.controlTransfer(
                0x21, // USB_TYPE_CLASS | USB_RECIP_INTERFACE | USB_DIR_OUT
                0x09, // SET_REPORT
                0x20,
                0,
                buffer, 
                length, 
                0);
        } catch (NullPointerException e) {
            Log.d(linkDeviceFailTag, "NullPointerException" + e.toString());
        }
        return ret;
    }   
}
