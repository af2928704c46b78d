/*
 * JNI glue shared by the libwlt2bmp and libreaderapi stand-ins: runs the libwltdecode stand-in
 * (wltdecode.c) on a Java WLT array into a Java photo array.
 */
#ifndef WLTJNI_H
#define WLTJNI_H

#include <jni.h>
#include "wltdecode.h"

static inline jint wlt_decode_arrays(JNIEnv *env, jbyteArray srcbuf, jbyteArray bmpData)
{
    if ((*env)->GetArrayLength(env, srcbuf) < WLT_SIZE
            || (*env)->GetArrayLength(env, bmpData) < WLT_RGB_SIZE) {
        return 0;
    }
    jbyte *wlt = (*env)->GetByteArrayElements(env, srcbuf, NULL);
    jbyte *rgb = (*env)->GetByteArrayElements(env, bmpData, NULL);
    int ret = wlt_decode((const unsigned char *) wlt, (unsigned char *) rgb);
    (*env)->ReleaseByteArrayElements(env, srcbuf, wlt, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, bmpData, rgb, 0);
    return ret;
}

#endif
