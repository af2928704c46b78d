/*
 * Stand-in for the vendor's libwlt2bmp: WLTService.wlt2Bmp through the libwltdecode stand-in
 * (wltdecode.c), which fills the photo bytes from the WLT rather than decoding it.
 */
#include "wltjni.h"

JNIEXPORT jint JNICALL Java_com_quanetia_android_IDReader_WLTService_wlt2Bmp(JNIEnv *env, jclass cls,
        jbyteArray srcbuf, jbyteArray bmpData)
{
    return wlt_decode_arrays(env, srcbuf, bmpData);
}
