/*
 * Stand-in for the vendor's licensed WLT photo decoder (libwltdecode), which can't be had here.
 * It does not decode: it fills the 102 x 126 x 3 photo bytes with the WLT bytes over and over,
 * byte i taking WLT byte i % 1024, so that callers get a photo that follows from the card's data.
 */
#include "wltdecode.h"

/* Returns 1, or 0 for an all-zero WLT (nothing was read from the card). */
int wlt_decode(const unsigned char *wlt, unsigned char *rgb)
{
    int any = 0;
    for (int i = 0; i < WLT_SIZE; i++) {
        any |= wlt[i];
    }
    if (!any) {
        return 0;
    }
    for (int i = 0; i < WLT_RGB_SIZE; i++) {
        rgb[i] = wlt[i % WLT_SIZE];
    }
    return 1;
}
