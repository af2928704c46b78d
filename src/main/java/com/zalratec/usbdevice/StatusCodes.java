/*
 * Names integer status values: 0 for success and negative numbers for kinds of failure.
 */
package com.zalratec.usbdevice;

public final class StatusCodes {
    private static int STATUS_OK        = 0;
    private static int STATUS_FAILED    = -1; 
    private static int STATUS_NO_RESPONSE   = -2;
    private static int STATUS_BAD_STATE     = -4;  
    private static int STATUS_BAD_PARAM     = -12; 
    private static int STATUS_CHECKSUM      = -15; 
}
