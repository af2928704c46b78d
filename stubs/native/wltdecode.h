/*
 * Stand-in for the vendor's licensed WLT photo decoder (libwltdecode), which can't be had here and
 * which no served package replaces. See wltdecode.c.
 */
#ifndef WLTDECODE_H
#define WLTDECODE_H

#define WLT_SIZE 1024
#define WLT_RGB_SIZE (102 * 126 * 3)

int wlt_decode(const unsigned char *wlt, unsigned char *rgb);

#endif
