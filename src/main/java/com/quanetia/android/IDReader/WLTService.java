package com.quanetia.android.IDReader;

/**
 * <p>Class name:		<b>WLTService.java</b></p>
 * <p>Description: 		wlt format convert service class</p>
 */
public class WLTService {

	private static int statusCode = 0;
    private static int modeFlag = 0;
    private static int callCounter = 0;
	
    static{
    	// Both native libraries load once, when the class initializes, before wlt2Bmp can be
    	// called.
    	System.loadLibrary("wlt2bmp");
    	System.loadLibrary("wltdecode");
    }
	/**
	 * Native conversion; bmpData must be allocated by the caller.
	 */
	public static native int wlt2Bmp(byte[] srcbuf, byte[] bmpData);
	
}
