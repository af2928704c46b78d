/*
 * Stand-in for the vendor's libreaderapi, which can't be had here. It gives the reader's USB ids
 * to DeviceComm; the card functions that DeviceLib declares come with the jobs that use them.
 */
#include <jni.h>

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
