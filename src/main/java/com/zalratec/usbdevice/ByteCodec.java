/*
 * Turns raw card reader data into usable values. decodeWlt passes encoded photo bytes to the
 * native WLTService.wlt2Bmp and copies the first 102×126×3 bytes of its output. decodeBitmap and
 * decodePixels then pack each three-byte group into an opaque ARGB pixel, flip the rows and build
 * a 102×126 Bitmap. parseCardInfo reads five little-endian numbers from fixed offsets 10 to 25
 * with bytesToUnsignedInt and joins them, zero-padded, into one ASCII string. Every method is
 * static and the class keeps no state.
 */
package com.zalratec.usbdevice;

import android.graphics.Bitmap;

import com.quanetia.android.IDReader.WLTService;

public final class ByteCodec {
	public static Bitmap decodeWlt(byte[] wlt) {
		// The scratch buffer has to hold at least the 38556 bytes copied below. It is allocated
		// even when wlt is null.
		byte[] image = new byte[40960];
		if (wlt == null) {
			return null;
		}
		try {
			int r = WLTService.wlt2Bmp(wlt, image);
			// Only a result of 1 counts as success. Any other result, or an exception from the
			// native call, yields null.
			if (r == 1) {
				// Three bytes per pixel for a 102×126 image: 102 × 126 × 3 = 38556 bytes, so 4404
				// bytes of the 40960-byte buffer are dropped.
				int length = 102 * 126 * 3;
				byte[] imagebuf = new byte[length];
				for(int i = 0; i < length; i ++){
					imagebuf[i] = image[i];
				}
				int width = 102;
				int height = 126;
				return decodeBitmap(imagebuf, width, height);	
			} else {
                return null;
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}	
	
    // 高低半字节重新组合，得到0-255的无符号值
    private static int toUnsignedValue(byte value){
    	   // Rebuilds the byte from its two nibbles, so the result is 0 to 255 with no sign
    	   // extension. For example, byte -1 (0xFF) gives (15 << 4) + 15 = 255.
    	   return ((value>>4&0xF)<<4)+(value&15);
    	 }
  private static int[] decodePixels(byte[] rawBuf, int width, int height)
  {
    // An empty buffer yields null, which decodeBitmap turns into a null Bitmap.
    if (rawBuf.length == 0) {
      return null;
    }
    int buflen = rawBuf.length;
    // One int per three bytes. For the 38556 bytes from decodeWlt this gives 12852 pixels, which
    // is exactly 102 × 126.
    int[] pixels = new int[buflen / 3];
    
    int offset = 0;
    for (int i = 0; i < height; i++) {
      offset = i * width;
      for (int j = 0; j < width; j++) {
        int k = (offset + j) * 3;
        // Source row i lands in row height-i-1, so the first stored row becomes the bottom of the
        // image. Within a pixel, byte k becomes red, k+1 green and k+2 blue, under a fixed alpha
        // of 0xFF.
        pixels[((height - i - 1) * width + j)] = 
          (0xFF << 24 | toUnsignedValue(rawBuf[k]) << 16 | toUnsignedValue(rawBuf[(k + 1)]) << 8 | 
          toUnsignedValue(rawBuf[(k + 2)]));
      }
    }
    return pixels;
  }
  
	private static  Bitmap decodeBitmap(byte[] rawBuf,int width, int height) {
		int[] pixels = decodePixels(rawBuf, width, height);
		if (pixels == null)
			return null;
		// The stride equals width because decodePixels writes the rows back to back with no
		// padding.
		return Bitmap.createBitmap(pixels, 0, width, width, height,
				Bitmap.Config.ARGB_8888);
	}
		
	// 总是读取前4个字节，index不参与计算
	public static long bytesToUnsignedInt(byte[] number, int index) { 
	  // Builds a big-endian value from number[0..3]. Each mask stops sign extension, and the final
	  // long mask keeps the result in 0..4294967295. For example, {0, 0, 0x01, 0x02} gives 258.
	  return (number[0] << 24 & 0xff000000 | number[1] << 16 &
	  0xff0000 | number[2] << 8 & 0xff00 | number[3] &
	  0xff)&0xFFFFFFFFL;
	} 
	public static byte[] parseCardInfo(byte[] cardInfo)
	{
		
		// cardInfo must hold at least 26 bytes. Each field is stored little-endian, so its bytes
		// are reversed into the big-endian order that bytesToUnsignedInt reads. The result looks
		// like "AA.BB-C-DDDDDDDDDD-EEEEEEEEEE". For example, cardInfo[10]=5 and cardInfo[11]=0
		// give "05" before the dot.
		String sRet ="";
		byte[] temp2 = new byte[4];
		temp2[0] = 0;
		temp2[1] = 0;
		// The two high bytes stay zero, so this field is a 16-bit value from 0 to 65535.
		temp2[2] = cardInfo[11];
		temp2[3] = cardInfo[10];
		long code1 = bytesToUnsignedInt(temp2, 0);
		
		//读取版本第一位
		String Code1Str = Long.toString(code1);
		 // Pads to at least two digits: 5 becomes "05". Values of 100 or more get no zeros and
		 // keep all their digits.
		 for(int i=0; i<2-Code1Str.length(); i++)
		 {
			 sRet += "0";
		 }
		 sRet += Code1Str;
		 sRet += ".";
		 
		 //读取版本第二位
		 byte [] temp3 = new byte[4];
		 temp3[0] = 0;
		 temp3[1] = 0;
		 temp3[2] = cardInfo[13];
		 temp3[3] = cardInfo[12];
		long  code2 = bytesToUnsignedInt(temp3, 0);
		String Code2Str = Long.toString(code2); 
		 for(int i=0; i<2-Code2Str.length(); i++)
		 {
			 sRet += "0";
		 }
		 sRet += Code2Str;
		 sRet += "-";
		 
		 //第三段，不补零
		 byte [] temp4 = new byte[4];
		 temp4[0] = cardInfo[17];
		 temp4[1] = cardInfo[16];
		 temp4[2] = cardInfo[15];
		 temp4[3] = cardInfo[14];
		long  code3 = bytesToUnsignedInt(temp4, 0);
		String Code3Str = Long.toString(code3);
		sRet += Code3Str;
		sRet += "-";
		
		
		 //第四段，补零至10位
		 byte [] temp5 = new byte[4];
		 temp5[0] = cardInfo[21];
		 temp5[1] = cardInfo[20];
		 temp5[2] = cardInfo[19];
		 temp5[3] = cardInfo[18];
		long  code4 = bytesToUnsignedInt(temp5, 0);
		
		String Code4Str = Long.toString(code4);
		 // Any unsigned 32-bit value has at most 10 digits (4294967295), so this segment always
		 // comes out exactly 10 characters long.
		 for(int i=0; i<10-Code4Str.length(); i++)
		 {
			 sRet += "0";
		 }
		 sRet += Code4Str;
		 sRet += "-";
		 
		 //第五段，补零至10位
		 byte [] temp6 = new byte[4];
		 temp6[0] = cardInfo[25];
		 temp6[1] = cardInfo[24];
		 temp6[2] = cardInfo[23];
		 temp6[3] = cardInfo[22];
		 
		long  code5 = bytesToUnsignedInt(temp6, 0);
		String Code5Str = Long.toString(code5);
		 for(int i=0; i<10-Code5Str.length(); i++)
		 {
			 sRet += "0";
		 }
		 sRet += Code5Str;	
		 // The string holds only digits, '.' and '-'. Because of that, the platform default
		 // charset yields one byte per character.
		 return sRet.getBytes();
	}	
}
