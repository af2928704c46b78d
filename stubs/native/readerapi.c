/*
 * Stand-in for the vendor's libreaderapi, which can't be had here. It gives the reader's USB ids
 * to DeviceComm, and DeviceLib's ID photo through the libwltdecode stand-in (wltdecode.c).
 */
#include "wltjni.h"

/* The stand-in reader's vendor id; stubs/java's ReaderShadow plugs a reader in with the same. */
#define READER_VENDOR_ID 0x1234

JNIEXPORT jint JNICALL Java_com_zalratec_usbdevice_DeviceComm_getVendorID(JNIEnv *env, jobject self, jint id)
{
    return READER_VENDOR_ID;
}

JNIEXPORT jint JNICALL Java_com_zalratec_usbdevice_DeviceComm_getProductID(JNIEnv *env, jobject self, jint id)
{
    return id;
}

/* packagePath names where a device keeps the vendor's decoder; the stand-in does not open it. */
JNIEXPORT jint JNICALL Java_com_zalratec_usbdevice_DeviceLib_wltTobmp(JNIEnv *env, jobject self,
        jbyteArray wlt, jbyteArray bmp, jstring packagePath)
{
    return wlt_decode_arrays(env, wlt, bmp);
}
