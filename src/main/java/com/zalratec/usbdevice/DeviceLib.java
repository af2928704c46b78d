/*
 * Drives a USB card reader through a small frame protocol. Each command body is wrapped by pklen
 * with a header, a little-endian length and an XOR check byte, then pushed to the DeviceComm field
 * in 33-byte reports, and the reply is read back and unpacked into caller buffers. A reply too
 * long for one report comes as a first report whose byte 1 is 0x82, followed by reports that each
 * carry up to 31 payload bytes from offset 2; receiveResponse, receiveWithTimeout,
 * receiveApduResponse and the ID block readers put these back together. A status byte of 0x16 at
 * offset 3 means the reader is still busy, so those receivers poll every 200 ms until it changes
 * or their time budget runs out. ID card reads fill the shared idBuf, wltBuf and fingerPrint
 * arrays and set IDCardType, and the get methods then decode fixed UTF-16LE fields from idBuf
 * according to that type.
 */
package com.zalratec.usbdevice;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class DeviceLib {
	private static final String TAG = "com.zalratec.usbdevice."
			+ DeviceLib.class.getSimpleName();
	/**
	 * PROTO_TYPE and PROTO_CMD fill bytes 1 and 2 of every frame built by pklen and by
	 * PICC_Reader_Application. Byte 1 is also the slot that sendData overwrites with 0x82 when a
	 * frame spans several reports.
	 */
	private static final byte PROTO_TYPE = 0x02;
	private static final byte PROTO_CMD = 0x08;
	private static final byte PROTO_RESULT = 0x02;
	/**
	 * Holds the decoded photo after getBmpfileData copies 38556 bytes into it. It is returned
	 * directly, so a caller's reference sees the next decode too.
	 */
	private byte[] bmpBuf = new byte[38862];
	/**
	 * Text fields of the last ID card read. The getters take fixed byte ranges from it, and offset
	 * 248 holds the card type letter that sets IDCardType.
	 */
	private byte[] idBuf = new byte[256];
	/**
	 * 1024 bytes of photo data from the last ID card read. It is filled from offset 256 or 258 of
	 * the card block and handed to wltTobmp and ByteCodec.decodeWlt.
	 */
	private byte[] wltBuf = new byte[1024];
	/**
	 * 1024 fingerprint bytes. Only PICC_ReadIDCardMsgFP fills it, from offset 1282;
	 * PICC_ReadIDCardMsg leaves it zeroed.
	 */
	private byte[] fingerPrint = new byte[1024];
	/**
	 * Set by PICC_ReadIDCardMsgFP from the first two block bytes, and reset to 0 at the start of
	 * both ID card reads.
	 */
	private int fp_exist_flg = 0;
	private int fp_len = 0;
	/**
	 * Starts at -1 until the first ID card read, which resets it to 0 and then sets 1 or 2 when
	 * idBuf[248] is 0x49 or 0x4A. Every getter branches on this value, and any other value makes
	 * them return null.
	 */
	private int IDCardType = -1; // 0x00 - ID card
									// 0x01 - card type 'I'
									// 0x02 - card type 'J'

	private static boolean DEBUG = true;
	/**
	 * Indexed directly by the two-digit ethnic code, so entry 0 is empty and code 5 maps to
	 * nation[5]. parseIdCardInfo reads it only for codes 1 to 56.
	 */
	private static String  nation[] = {"","汉","蒙古","回","藏","维吾尔","苗","彝","壮","布依", "朝鲜","满","侗","瑶","白","土家", "哈尼","哈萨克" ,"傣","黎", "傈僳","佤","畲","高山", "拉祜","水","东乡","纳西","景颇", "柯尔克孜","土","达斡尔","仫佬","羌", "布朗","撒拉","毛南","仡佬","锡伯", "阿昌","普米","塔吉克","怒","乌孜别克", "俄罗斯","鄂温克","德昂","保安","裕固", "京","塔塔尔","独龙","鄂伦春","赫哲", "门巴","珞巴","基诺",
			"其他","其他","其他","其他","其他","其他",
			"其他","其他","其他","其他","其他","其他",
			"其他","其他","其他","其他","其他","其他",
			"其他","其他","其他","其他","其他","其他",
			"其他","其他","其他","其他","其他","其他",
			"其他","其他","其他","其他","其他","其他",
			"其他",
			"芒人","摩梭人","革家人","穿青人","入籍","其他",""};
	static {
		// Runs once when the class is first initialized. The native methods declared below resolve
		// against this library, so a missing library stops the class from loading at all.
		System.loadLibrary("readerapi");
	}

	// native library
	private native int wltTobmp(byte bGBR[], byte[] bBGR, String packagePath);

	/**
	 * Reached through ireadBankCardNo, which passes its arguments straight through and returns the
	 * native result.
	 */
	private native int iReadBankCardNo(byte bScrType, byte[] pszbAppDateTime);

	/**
	 * Reached through iReadSiCard, which forwards the card type byte and the output buffer
	 * unchanged.
	 */
	private native int iReadSSSECardTY(byte bScrType, byte[] pszbAppDateTime);

	private native int iReadCardBas(int iType, byte[] pszbAppDateTime);

	private native int iReadCardBasHSMStep1(int iType, byte[] pszbAppDateTime);

	private native int iReadCardBasHSMStep2(String i8583Pac,
			byte[] pszbAppDateTime);

	/**
	 * Static, so it is shared by all instances. receiveApduResponse sets it to 1 when a reply asks
	 * for a wait extension, and the next PICC_Reader_Application call sends wtxBuf instead of an
	 * APDU and clears it.
	 */
	private static int wtxPending = 0; // 1 - resend with pending WTX bytes
	/**
	 * Keeps reply bytes 7 and 8 for that wait-extension resend.
	 */
	private byte[] wtxBuf = new byte[3];
	/**
	 * Stays null when the no-argument constructor is used. Every method that sends or receives
	 * goes through this field.
	 */
	private DeviceComm dev;
	/**
	 * Static, so openDevice or closeDevice on any instance changes what isOpen reports for every
	 * instance.
	 */
	private static boolean isOpen = false;
	private static boolean ICC_initialized;
	/**
	 * Track buffers filled by readMagCardData and copied out by ICC_ReadMagCard.
	 */
	private byte[] magBuf1 = new byte[300]; // track 1 data
	private byte[] magBuf2 = new byte[300]; // track 2 data
	private byte[] magBuf3 = new byte[300]; // track 3 data
	private byte[] Temp = new byte[300];
	/**
	 * Track lengths from the last type 0x08 result of readMagCardData. They are not cleared when a
	 * later read fails, though the track buffers are zeroed at the start of each read.
	 */
	private int m1, m2, m3; // track data lengths

	/**
	 * Stores the callback straight on the DeviceComm field, so dev must already exist. A null
	 * callBack clears it, which is the same as unregisterUsbCallback.
	 */
	public void registerUsbCallback(DeviceStatusCallback callBack) {

		if (callBack != null)
			dev.statusCallback = callBack;
		else
			dev.statusCallback = null;
	}

	public void unregisterUsbCallback() {

		if (dev.statusCallback != null)
			dev.statusCallback = null;
	}

	/**
	 * dev is left null here, so this instance can only use methods that never touch the device,
	 * such as the getters and the hex helpers.
	 */
	public DeviceLib() {
		super();
		Arrays.fill(bmpBuf, (byte) 0);
		Arrays.fill(idBuf, (byte) 0);
		Arrays.fill(wltBuf, (byte) 0);
		Arrays.fill(fingerPrint, (byte) 0);
	}

	/**
	 * Creates the DeviceComm link without a status callback. openDevice must still be called
	 * before commands that check isOpen.
	 */
	public DeviceLib(Context context) {
		super();
		Arrays.fill(bmpBuf, (byte) 0);
		Arrays.fill(idBuf, (byte) 0);
		Arrays.fill(wltBuf, (byte) 0);
		Arrays.fill(fingerPrint, (byte) 0);
		dev = new DeviceComm(context);
	}

	/**
	 * Same as the Context constructor, but the DeviceComm is given the status callback at
	 * creation.
	 */
	public DeviceLib(Context context, DeviceStatusCallback callBack) {
		super();
		Arrays.fill(bmpBuf, (byte) 0);
		Arrays.fill(idBuf, (byte) 0);
		Arrays.fill(wltBuf, (byte) 0);
		Arrays.fill(fingerPrint, (byte) 0);
		dev = new DeviceComm(context, callBack);
	}

	/**
	 * Builds a frame in lDest: byte 0 is 0, bytes 1 and 2 are PROTO_TYPE and PROTO_CMD, byte 3 is
	 * 0, bytes 4 and 5 hold sLen low byte first, then the body, then the XOR of bytes 2 through
	 * sLen+5, skipping bytes 0 and 1. It returns sLen+7, so lDest needs that many bytes. Example:
	 * the body {0x10} gives 00 02 08 00 01 00 10 19, where 0x19 = 08^00^01^00^10, and the result
	 * is 8.
	 */
	private int pklen(byte[] lSrc, int sLen, byte[] lDest) {
		int lLen;
		lDest[0] = 0x00;
		lDest[1] = PROTO_TYPE;
		lDest[2] = PROTO_CMD;
		lDest[3] = 0x00;
		lDest[4] = ((byte) (sLen % 256));
		lDest[5] = ((byte) (sLen / 256));

		for (int i = 0; i < sLen; i++)
			lDest[i + 6] = lSrc[i];

		lLen = sLen + 6;

		int i = 2;
		byte lChr = 0;

		while (i < (sLen + 6)) {
			lChr ^= lDest[i];
			i++;
		}

		lDest[lLen] = lChr;
		lLen += 1;
		return lLen;
	}

	/**
	 * True when len bytes starting at off would run past buf. A length of zero or below never
	 * counts as too long. Example: buf of 10 bytes, off 6, len 5 gives 11 > 10, so true.
	 */
	private static boolean exceeds(byte[] buf, int off, int len) {
		return len > 0 && off + len > buf.length;
	}

	/**
	 * The DeviceComm result becomes the shared static open flag, so a failed open also marks the
	 * other instances closed.
	 */
	public boolean openDevice(int pid) {
		isOpen = dev.open(pid);
		return isOpen;
	}

	public void closeDevice() {
		dev.close();
		isOpen = false;
	}

	public boolean isOpen() {
		return isOpen;
	}

	/**
	 * Sends 0xb2 and slENB with a declared body of 4 bytes, so two zero bytes follow. The reply is
	 * read but not inspected, and once the device is open the method returns 0.
	 */
	public int ICC_PosBeep(byte slENB) {
		if (!isOpen())
			return -12;

		int nRet = 0;
		int nLen = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];

		bySendBuf[0] = (byte) 0xb2;
		bySendBuf[1] = slENB;

		nLen = pklen(bySendBuf, 4, tmp);
		// Each single-report command pushes a fixed 33-byte report, so the framed command must fit
		// in 33 bytes, which means a body of at most 26 bytes. Longer frames go through sendData.
		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		return nRet;
	}

	/**
	 * Powers the contact card in SlotNo and copies the answer-to-reset bytes into pATR. Slot 1
	 * maps to reader code 0x0c, slot 2 to 0x11, and any other value to SlotNo-0x10+0x0c, so 0x11
	 * becomes 0x0d. It returns -4 on a device error or when pATR is too small, and otherwise
	 * returns the ATR length after the optional protocol negotiation below.
	 */
	public int ICC_Reader_pre_PowerOn(byte SlotNo, byte[] pATR) {
		if (!isOpen())
			return -12;

		int nLen = 0;
		int nRcvLen = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0x74;

		switch (SlotNo) {
		case 0x01:
			bySendBuf[1] = (byte) 0x0c;
			break;

		case 0x02:
			bySendBuf[1] = (byte) 0x11;
			break;

		default:
			bySendBuf[1] = (byte) (SlotNo - 0x10 + 0x0c);
			break;
		}

		bySendBuf[2] = (byte) 0x13;

		// The frame is 10 bytes, so it fits one 33-byte report.
		int nTmpLen = pklen(bySendBuf, 3, tmp);
		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		// Unlike most commands here, only the status byte is checked and the header bytes are not.
		if (byRcvBuf[3] > 0)
			return (-4);

		// byRcvBuf[4] is the ATR length and the ATR starts at byRcvBuf[5], so byRcvBuf[6] below is
		// the second ATR byte and byRcvBuf[7] the one after it.
		nRcvLen = byRcvBuf[4];
		if (exceeds(pATR, 0, nRcvLen))
			return (-4);
		for (int i = 0; i < nRcvLen; i++) {
			pATR[i] = byRcvBuf[i + 5];
			nLen++;
		}

		// DEBUG is a static flag set to true. With it false, the method returns right after the
		// copy and skips the negotiation that follows.
		if (false == DEBUG) {
			return nRcvLen;
		}
		// Per ISO 7816-3, the low nibble of the second ATR byte counts historical bytes and its
		// high nibble flags which interface bytes follow: 0x10 TA1, 0x20 TB1, 0x40 TC1, 0x80 TD1.
		int nT1 = byRcvBuf[6] & 0x0f;
		if (nT1 > 0) {
			int T1 = byRcvBuf[6] & 0x10;
			if (T1 == 0x10) {
				// Four-byte request of 0xFF, 0x10, the TA1 value and an XOR check byte. Example:
				// TA1 = 0x13 gives the check byte FF^10^13 = 0xFC.
				byte[] ApduCmd = { (byte) 0xFF, 0x10, 0x12, (byte) 0xFD };
				byte[] ApduRsp = new byte[20];
				ApduCmd[2] = byRcvBuf[7];
				ApduCmd[3] = (byte) (ApduCmd[0] ^ ApduCmd[1] ^ ApduCmd[2]);

				// TD1 present: nT counts TB1 and TC1 so that byRcvBuf[nT+8] lands on TD1, since
				// TA1 sits at index 7.
				byte T2 = (byte) (byRcvBuf[6] & 0x80);
				if (T2 == 0x80) {
					int nT = 0;

					int t_Td = byRcvBuf[6] & 0x40;
					if (t_Td == 0x40) {
						nT++;
					}
					t_Td = byRcvBuf[6] & 0x20;
					if (t_Td == 0x20) {
						nT++;
					}
					// The 0x10 bit of TD1 says TA2 follows. After nT++, byRcvBuf[nT+8] is that TA2
					// byte.
					int T3 = byRcvBuf[nT + 8] & 0x10;
					nT++;
					if (T3 == 0x10) {
						T3 = byRcvBuf[nT + 8] & 0x10;
						if (T3 != 0x10) {
							// With TA2 present and its 0x10 bit clear, only TA1 values whose high
							// nibble is 0x1 or 0x9 get a sendIccControl, and no request is sent.
							if ((byRcvBuf[7] & 0xF0) == 0x10
									|| (byRcvBuf[7] & 0xF0) == 0x90) {
								sendIccControl(SlotNo, (byte) 0, byRcvBuf[7]);
							}
						}
					} else {
						// The request is exchanged as an APDU on the same slot. For TA1 low
						// nibbles 2, 3, 4 and 8, a reply whose first byte and second low nibble
						// both differ from the request aborts with -1.
						ICC_Reader_Application(SlotNo, 4, ApduCmd, ApduRsp);
						if ((byRcvBuf[7] & 0X0F) == 0X02) {
							if (ApduRsp[0] != ApduCmd[0]
									&& (ApduRsp[1] & 0x0F) != (ApduCmd[1] & 0x0F)) {
								return -1;
							}
						}
						if ((byRcvBuf[7] & 0X0F) == 0X03) {
							if (ApduRsp[0] != ApduCmd[0]
									&& (ApduRsp[1] & 0x0F) != (ApduCmd[1] & 0x0F)) {
								return -1;
							}
						}
						if ((byRcvBuf[7] & 0X0F) == 0X04) {
							if (ApduRsp[0] != ApduCmd[0]
									&& (ApduRsp[1] & 0x0F) != (ApduCmd[1] & 0x0F)) {
								return -1;
							}
						}
						if ((byRcvBuf[7] & 0X0F) == 0X08) {
							if (ApduRsp[0] != ApduCmd[0]
									&& (ApduRsp[1] & 0x0F) != (ApduCmd[1] & 0x0F)) {
								return -1;
							}
						}
						// After the exchange, the slot is told which TA1 value to apply.
						// sendIccControl does not wait for a reply.
						sendIccControl(SlotNo, (byte) 0, byRcvBuf[7]);
					}
				} else {
					// No TD1: the same exchange and check as the branch above, then
					// sendIccControl.
					ICC_Reader_Application(SlotNo, 4, ApduCmd, ApduRsp);
					if ((byRcvBuf[7] & 0X0F) == 0X02) {
						if (ApduRsp[0] != ApduCmd[0]
								&& (ApduRsp[1] & 0x0F) != (ApduCmd[1] & 0x0F)) {
							return -1;
						}
					}
					if ((byRcvBuf[7] & 0X0F) == 0X03) {
						if (ApduRsp[0] != ApduCmd[0]
								&& (ApduRsp[1] & 0x0F) != (ApduCmd[1] & 0x0F)) {
							return -1;
						}
					}
					if ((byRcvBuf[7] & 0X0F) == 0X04) {
						if (ApduRsp[0] != ApduCmd[0]
								&& (ApduRsp[1] & 0x0F) != (ApduCmd[1] & 0x0F)) {
							return -1;
						}
					}
					if ((byRcvBuf[7] & 0X0F) == 0X08) {
						if (ApduRsp[0] != ApduCmd[0]
								&& (ApduRsp[1] & 0x0F) != (ApduCmd[1] & 0x0F)) {
							return -1;
						}
					}
					sendIccControl(SlotNo, (byte) 0, byRcvBuf[7]);
				}
			}
		}

		// On success, the ATR length is returned whether or not negotiation ran.
		return nRcvLen;
	}

	/**
	 * Sends 0x7a, the slot code, 0 and ProtocolType without reading any reply, and returns 0
	 * regardless of the send result.
	 */
	private int sendIccControl(byte SlotNo, byte byLen, byte ProtocolType) {
		int nLen = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] byCmdBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0x7a; // IccControl_CMD

		switch (SlotNo) {
		case 0x01:
			bySendBuf[1] = (byte) 0x0c;
			break;

		case 0x02:
			bySendBuf[1] = (byte) 0x11;
			break;

		default:
			bySendBuf[1] = (byte) (SlotNo - 0x10 + 0x0c);
			break;
		}

		bySendBuf[2] = (byte) 0x00;
		bySendBuf[3] = ProtocolType;

		nLen = pklen(bySendBuf, 4, byCmdBuf);
		dev.send(byCmdBuf, 33);
		return (0);
	}

	/**
	 * Returns -1 unless reply bytes 1 and 2 are both 2, returns a positive status byte as is, and
	 * otherwise returns 0.
	 */
	public int ICC_Reader_PowerOff(byte SlotNo) {
		if (!isOpen())
			return -12;

		int nLen = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0x73;

		switch (SlotNo) {
		case 0x01:
			bySendBuf[1] = (byte) 0x0c;
			break;

		case 0x02:
			bySendBuf[1] = (byte) 0x11;
			break;

		default:
			bySendBuf[1] = (byte) (SlotNo - 0x10 + 0x0c);
			break;
		}

		nLen = pklen(bySendBuf, 2, tmp);
		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		if (((2 == byRcvBuf[1]) && (byRcvBuf[2] == 0x02))) {
			if (byRcvBuf[3] > 0) {
				nLen = byRcvBuf[3];
				return (nLen);
			}
		} else {
			return (-1);
		}

		return (0);
	}

	/**
	 * Wraps an APDU as 0x72, slot code, 0, APDU bytes. It sends through sendData so long APDUs
	 * span several reports and reads the answer with receiveResponse. The result is the reply
	 * length, or a negative code: -12 closed, -15 send failure or interrupted wait, -20 device
	 * error or pAPDUResult too small. nSendLen must stay at or below 245, or the frame overruns
	 * the 255-byte buffers.
	 */
	public int ICC_Reader_Application(byte SlotNo, int nSendLen, byte[] APDU,
			byte[] pAPDUResult) {
		if (!isOpen())
			return -12;

		int nLen = 0;
		int nRcvLen = 0;
		int ret = 0;
		byte[] tmp;
		byte[] bySendBuf = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0x72;
		switch (SlotNo) {
		case 0x01:
			bySendBuf[1] = (byte) 0x0c;
			break;

		case 0x02:
			bySendBuf[1] = (byte) 0x11;
			break;

		default:
			bySendBuf[1] = (byte) (SlotNo - 0x10 + 0x0c);
			break;
		}

		bySendBuf[2] = 0x00;
		for (int i = 3; i < (nSendLen + 3); i++) {
			bySendBuf[i] = APDU[i - 3];
		}
		tmp = new byte[0xff];
		nLen = pklen(bySendBuf, 3 + nSendLen, tmp);
		// sendData is used here instead of one dev.send because a frame above 33 bytes must be
		// split into reports.
		if ((ret = sendData(tmp, nLen)) < 0)
			return ret;

		// Single-element array used as an output parameter for the reply length.
		int nRet[] = new int[1];
		try {
			ret = receiveResponse(pAPDUResult, nRet);
		} catch (InterruptedException e) {
			e.printStackTrace();
			ret = -15;
		}
		if (ret < 0)
			return ret;

		nRcvLen = nRet[0];
		return nRcvLen;
	}

	/**
	 * Reads the module ID and writes it to pSAMID as ASCII text of the form
	 * AA.BB-C-DDDDDDDDDD-EEEEEEEEEE. Each part is a group of reply bytes placed into bA in reverse
	 * order and turned into an unsigned number. Returns -20 on a device error and -1 on a bad
	 * header.
	 */
	public int ICC_Reader_GetSAMID(byte[] pSAMID) {
		if (!isOpen())
			return -12;

		int nLen = 0;
		int nRcvLen = 0;

		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];
		byte[] SAMID = new byte[0xff];

		bySendBuf[0] = (byte) 0xba;

		nLen = pklen(bySendBuf, 1, tmp);

		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		// The header must echo 2 and 0x02 before the status is read, or the method gives -1.
		if ((2 == byRcvBuf[1]) && (byRcvBuf[2] == 0x02)) {
			if (byRcvBuf[3] > 0)
				return -20;
		} else {
			return -1;
		}

		nRcvLen = byRcvBuf[4];
		for (int i = 0; i < nRcvLen; i++) {
			SAMID[i] = byRcvBuf[i + 5];
		}
		String strSAM = "";

		// The leading zero bytes of bA let a two-byte field go through the same four-byte
		// conversion.
		byte[] bA = new byte[4];

		bA[0] = (byte) 0;
		bA[1] = (byte) 0;
		bA[2] = SAMID[11];
		bA[3] = SAMID[10];
		long kzsj_val = ByteCodec.bytesToUnsignedInt(bA, 0);

		// Pads to two digits: a value of 5 prints as 05, while values of 100 or more print all
		// their digits with no padding.
		for (int i = 0; i < 2 - (Long.toString(kzsj_val)).length(); i++) {
			strSAM += "0";
		}

		strSAM += Long.toString(kzsj_val);
		strSAM += ".";

		bA[0] = (byte) 0;
		bA[1] = (byte) 0;
		bA[2] = SAMID[13];
		bA[3] = SAMID[12];
		kzsj_val = ByteCodec.bytesToUnsignedInt(bA, 0);
		for (int i = 0; i < 2 - (Long.toString(kzsj_val)).length(); i++) {
			strSAM += "0";
		}

		strSAM += Long.toString(kzsj_val);
		strSAM += "-";

		// Four bytes, SAMID[14] to SAMID[17], placed into bA in reverse order. This part has no
		// zero padding.
		bA[0] = SAMID[17];
		bA[1] = SAMID[16];
		bA[2] = SAMID[15];
		bA[3] = SAMID[14];
		kzsj_val = ByteCodec.bytesToUnsignedInt(bA, 0);
		strSAM += Long.toString(kzsj_val);

		strSAM += "-";

		bA[0] = SAMID[21];
		bA[1] = SAMID[20];
		bA[2] = SAMID[19];
		bA[3] = SAMID[18];
		kzsj_val = ByteCodec.bytesToUnsignedInt(bA, 0);

		// Pads to ten digits, so 123 becomes 0000000123.
		for (int i = 0; i < 10 - (Long.toString(kzsj_val)).length(); i++) // 补零位
			strSAM += "0";

		strSAM += Long.toString(kzsj_val);
		strSAM += "-";

		bA[0] = SAMID[25];
		bA[1] = SAMID[24];
		bA[2] = SAMID[23];
		bA[3] = SAMID[22];
		kzsj_val = ByteCodec.bytesToUnsignedInt(bA, 0);

		for (int i = 0; i < 10 - (Long.toString(kzsj_val)).length(); i++) // 补零位
			strSAM += "0";

		strSAM += Long.toString(kzsj_val);
		// The string holds only digits and separators, so its byte count equals its length. pSAMID
		// must have room for it.
		System.arraycopy(strSAM.getBytes(), 0, pSAMID, 0, strSAM.length());

		return 0;
	}

	/**
	 * Copies the serial number from byRcvBuf[5] onward. Returns its length, -20 on a device error,
	 * or -1 on a bad header or when pSN is too small.
	 */
	public int ICC_Reader_GetDeviceSN(byte[] pSN) {
		if (!isOpen())
			return -12;

		int nLen = 0;
		int nRcvLen = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = 0x14;

		nLen = pklen(bySendBuf, 1, tmp);

		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		if ((2 == byRcvBuf[1]) && (byRcvBuf[2] == 0x02)) {
			if (byRcvBuf[3] > 0)
				return -20;
		} else {
			return -1;
		}

		nRcvLen = byRcvBuf[4];
		if (exceeds(pSN, 0, nRcvLen))
			return -1;
		for (int i = 0; i < nRcvLen; i++) {
			pSN[i] = byRcvBuf[i + 5];
		}
		return nRcvLen;
	}

	/**
	 * Reads the firmware version without checking the open flag. A single-report reply is copied
	 * from offset 6. A reply flagged 0x82 is gathered from the first report and then from
	 * continuation reports of 31 bytes each. Returns -100 on a bad header, a nonzero status or a
	 * small Ver.
	 */
	public int ICC_Reader_GetDeviceVersion(byte[] Ver) {
		int nLen = 0;
		int nRcvLen = 0;

		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];
		int nIndex, nCycleNum, nRecLen;

		bySendBuf[0] = 0x10;

		nLen = pklen(bySendBuf, 1, tmp);

		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		if (byRcvBuf[2] != 0x2)
			return -100;

		if (byRcvBuf[3] != 0)
			return -100;

		nLen = byRcvBuf[4];
		nRcvLen = nLen;
		nIndex = 0;

		// byRcvBuf[1] is 2 for a one-report reply and 0x82 when continuation reports follow.
		if (2 == byRcvBuf[1]) {
			if (exceeds(Ver, 0, nLen))
				return -100;
			for (int i = 0; i < nLen; i++) {
				Ver[nIndex++] = byRcvBuf[i + 6];
			}
		} else if ((byte) 0x82 == byRcvBuf[1]) {
			// For multi-report replies, byte 5 is added as the high byte of the length.
			nLen += (byRcvBuf[5] << 8);
			// The first report's 27 bytes are copied whatever the length, hence the check against
			// at least 27.
			if (exceeds(Ver, 0, Math.max(nLen, 27)))
				return -100;

			// The first report carries 27 payload bytes, from offset 6 to offset 32.
			for (int i = 0; i < 27; i++) {
				Ver[nIndex++] = byRcvBuf[i + 6];
			}
			nCycleNum = 0;
			nRecLen = 0;
			nLen -= 27;

			if (nLen == 0) {
				nCycleNum = 0;
			} else {
				// Rounds up to whole 31-byte reports. Example: length 100 leaves 73 after the
				// first report, giving (72/31)+1 = 3 reports of 31, 31 and 11 bytes.
				nCycleNum = (nLen - 1) / 31 + 1;
			}

			while (nCycleNum > 0) {
				// Every report except the last is copied in full. The last copies only what is
				// still owed.
				if (nCycleNum != 1) {
					dev.receive(byRcvBuf, 33);
					for (int i = 0; i < 31; i++) {
						Ver[nIndex++] = byRcvBuf[i + 2];
						nRecLen++;
					}
					nCycleNum--;
				} else {
					nRecLen = nLen - nRecLen;
					dev.receive(byRcvBuf, 33);
					for (int j = 0; j < nRecLen; j++) {
						Ver[nIndex++] = byRcvBuf[j + 2];
					}
					nCycleNum--;
				}
			}
		}

		return nRcvLen;
	}

	/**
	 * Sends a frame of any length. Up to 33 bytes goes as one zero-padded report. Longer frames
	 * send their first 33 bytes with byte 1 forced to 0x82, then reports of 31 bytes from offset 2
	 * with byte 1 set to 0x82, and a last report with byte 1 set to 0x02. Example: 80 bytes goes
	 * as 33, then 31, then 16. Returns -15 as soon as a send reports zero or less.
	 */
	private int sendData(byte[] data, int len) {
		int sendLen = 0, len2 = len;
		byte[] tmp = new byte[300];
		Arrays.fill(tmp, (byte) 0);

		if (len > 33) {
			// Writes into the caller's frame, so the data buffer comes back with byte 1 changed.
			data[1] = (byte) 0x82;
			for (int i = 0; i < 33; i++) {
				tmp[i] = data[sendLen++];
			}
			if ((dev.send(tmp, 33)) > 0) {
				len -= 33;

				while (len > 31) {
					// tmp is reused across reports. Byte 0 keeps the first frame byte, and the
					// bytes past each copy keep leftovers from the previous report.
					tmp[1] = (byte) 0x82;
					for (int i = 0; i < 31; i++) {
						tmp[i + 2] = data[sendLen++];
					}
					if ((dev.send(tmp, 33)) <= 0) {
						return -15;
					}
					len -= 31;
				}

				// Byte 1 set to 0x02 marks the last report, so the reader knows the frame is
				// complete.
				tmp[1] = 0x02;
				for (int i = 0; i < len; i++) {
					tmp[i + 2] = data[sendLen++];
				}
				if ((dev.send(tmp, 33)) <= 0) {
					return -15;
				}
			} else {
				return -15;
			}
		} else {
			// Short frames are copied into the zero-filled tmp so the 33-byte send pads with
			// zeros.
			for (int i = 0; i < len2; i++) {
				tmp[i] = data[i];
			}
			if ((dev.send(tmp, 33)) <= 0) {
				return -15;
			}
		}

		return 0;
	}

	/**
	 * Waits 100 ms, reads a report, then polls every 200 ms while the status is 0x16, giving up
	 * with -15 after 10 s. A positive status gives -20. The length is stored in pApduRespondLen
	 * before the bounds check, and the payload is reassembled from offset 6 of the first report
	 * and offset 2 of each later one.
	 */
	private int receiveResponse(byte[] pApduRespond, int[] pApduRespondLen)
			throws InterruptedException {
		int nIndex = 0;
		byte[] rcv = new byte[512];
		Arrays.fill(rcv, (byte) 0);
		int nLen = 0;

		Thread.sleep(100);
		dev.receive(rcv, 33);
		int nWaitMs = 0;
		while (rcv[3] == 0x16) {
			// The budget grows by 200 ms before each wait, so about 50 waits fit in the 10 s.
			if ((nWaitMs += 200) > 10 * 1000)
				return -15;
			Thread.sleep(200);
			dev.receive(rcv, 33);
		}

		if (rcv[3] > 0)
			return -20;
		// One-report replies use byte 4 alone as the length. Multi-report replies add byte 5 as
		// the high byte. Both bytes are read as unsigned.
		if (2 == rcv[1]) {
			nLen = (rcv[4] >= 0) ? rcv[4] : (256 + rcv[4]);
		} else {
			nLen = (rcv[4] >= 0) ? rcv[4] : (256 + rcv[4]);
			nLen += ((rcv[5] >= 0) ? rcv[5] : (rcv[5] + 256)) << 8;
		}

		pApduRespondLen[0] = nLen;

		// A header that is neither 2 nor 0x82 returns 0 with nothing copied, though the length was
		// already stored.
		if (2 == rcv[1]) {
			if (exceeds(pApduRespond, 0, nLen))
				return -20;
			for (int j = 0; j < nLen; j++) {
				pApduRespond[nIndex++] = rcv[j + 6];
			}
			return 0;
		} else if ((byte) 0x82 == rcv[1]) {
			// The bound uses at least 27 because the first report's 27 bytes are copied whatever
			// the length.
			if (exceeds(pApduRespond, 0, Math.max(nLen, 27)))
				return -20;
			for (int j = 0; j < 27; j++) {
				pApduRespond[nIndex++] = rcv[j + 6];
			}
			nLen -= 27;
			// Full 31-byte reports are read while more than 31 bytes remain, and then exactly one
			// more report supplies the rest. Example: length 70 leaves 43, so one full report and
			// then a final one of 12 bytes.
			while (nLen > 31) {
				dev.receive(rcv, 33);
				for (int i = 0; i < 31; i++) {
					pApduRespond[nIndex++] = rcv[i + 2];
				}
				nLen -= 31;
			}
			if ((dev.receive(rcv, 33)) <= 0)
				return -15;

			for (int k = 0; k < nLen; k++) {
				pApduRespond[nIndex++] = rcv[k + 2];
			}
		} else {
			return 0;
		}

		return 0;
	}

	/**
	 * Same reply handling as receiveResponse, but the busy wait is bounded by nTimeOutValue
	 * seconds. When that runs out, queryStatus(0x02) is sent and -100 returned. Example: 3 s
	 * allows fifteen 200 ms waits, and the sixteenth busy poll returns -100. A timeout of 0
	 * returns -100 on the first busy poll. InterruptedException is caught and printed, so the loop
	 * carries on.
	 */
	private int receiveWithTimeout(byte[] pMagRespond, int[] pMagRespondLen,
			int nTimeOutValue) {
		int nIndex = 0;
		// Seconds are turned into milliseconds and then spent 200 at a time below.
		int nTimeoutMS = nTimeOutValue * 1000;
		byte[] rcv = new byte[1024];
		Arrays.fill(rcv, (byte) 0);
		int nLen = 0;

		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		dev.receive(rcv, 33);
		while (rcv[3] == 0x16) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			dev.receive(rcv, 33);
			if (nTimeoutMS <= 0) {
				// The busy operation is cancelled before returning. readMagCardData reacts to -100
				// by also resetting the head.
				queryStatus((byte) 0x02);
				return -100;
			}

			nTimeoutMS -= 200;
		}

		// A positive status after the wait gives -20, and no payload is copied.
		if (rcv[3] > 0)
			return -20;

		if (2 == rcv[1]) {
			nLen = (rcv[4] >= 0) ? rcv[4] : (256 + rcv[4]);
		} else {
			nLen = (rcv[4] >= 0) ? rcv[4] : (256 + rcv[4]);
			nLen += ((rcv[5] >= 0) ? rcv[5] : (rcv[5] + 256)) << 8;
		}

		// The length is reported to the caller before the payload is bounds-checked.
		pMagRespondLen[0] = nLen;

		if (2 == rcv[1]) {
			if (exceeds(pMagRespond, 0, nLen))
				return -20;
			for (int j = 0; j < nLen; j++) {
				pMagRespond[nIndex++] = rcv[j + 6];
			}
		} else if ((byte) 0x82 == rcv[1]) {
			// At least 27 bytes are checked because the first report is copied in full.
			if (exceeds(pMagRespond, 0, Math.max(nLen, 27)))
				return -20;
			for (int j = 0; j < 27; j++) {
				pMagRespond[nIndex++] = rcv[j + 6];
			}
			nLen -= 27;
			while (nLen > 31) {
				dev.receive(rcv, 33);
				for (int i = 0; i < 31; i++) {
					pMagRespond[nIndex++] = rcv[i + 2];
				}
				nLen -= 31;
			}
			if ((dev.receive(rcv, 33)) <= 0)
				return -15;
			for (int k = 0; k < nLen; k++) {
				pMagRespond[nIndex++] = rcv[k + 2];
			}
		} else {
			return 0;
		}

		return 0;
	}

	/**
	 * Returns -100 unless reply bytes 1 and 2 are both 0x02, a positive status byte as is, and 0
	 * otherwise.
	 */
	private static int checkStatus(byte[] pRspBuf) {
		if ((pRspBuf[1] != 0x02) || (pRspBuf[2] != 0x02))
			return -100;

		if (pRspBuf[3] > 0) {
			return pRspBuf[3];
		} else
			return 0;
	}

	/**
	 * Sends 0xb3 with one argument byte and returns checkStatus of the reply. The receivers use it
	 * after timeouts, with 0x01 after key input and 0x02 after card waits.
	 */
	private int queryStatus(byte Buz) {
		if (!isOpen())
			return -12;

		int nLen = 0;

		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0xb3;
		bySendBuf[1] = Buz;

		nLen = pklen(bySendBuf, 2, tmp);
		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);
		return checkStatus(byRcvBuf);
	}

	/**
	 * Splits byCmd into chunks inside bySend using the 0x94-style layout. Byte 4 is a more-follows
	 * flag, byte 5 the chunk length, the data starts at byte 6, and an XOR of bytes 1 onward
	 * follows. The caller must set bySend[4] to 1 before the call, or nothing is sent.
	 */
	private int sendChunks(byte[] bySend, int nLen, byte[] byCmd) {
		int nIndex = 0;
		int nLen2 = 0;

		while (1 == bySend[4]) {
			// The six header bytes count toward a limit of 32, so a chunk carries at most 26 bytes
			// and keeps the flag at 1. Example: 60 bytes go as 26, 26 and 8, and the last chunk
			// clears the flag to end the loop.
			if (((nLen - nIndex) + 6) > 32) {
				bySend[4] = 1;
				nLen2 = 26;
				bySend[5] = 26;
			} else {
				bySend[4] = 0;
				nLen2 = nLen - nIndex;
				bySend[5] = (byte) nLen2;
				bySend[4] = 0;
			}
			for (int i = 6; i < nLen2 + 6; i++) {
				bySend[i] = byCmd[i - 6 + nIndex];
			}
			// The check byte starts at index 1, unlike pklen, which starts at index 2.
			byte lChr = 0;
			int i = 1;
			while (i < nLen2 + 6) {
				lChr ^= bySend[i];
				i++;
			}
			bySend[i] = lChr;
			// Each chunk goes out as 255 bytes, more than the 33 used elsewhere.
			dev.send(bySend, 255);
			nIndex += nLen2;
		}
		return 0;
	}

	/**
	 * Reads replies in the layout with bytes 1 and 2 set to 0x94 and 0x49. Byte 3 is the status,
	 * byte 4 a more-follows flag, byte 5 the chunk length, and data starts at byte 6. The result
	 * is the total payload length, -1 for a bad header or too little room, -15 for a failed read,
	 * or -20 for a device error. nMagRespondLen[0] must start at 0, because chunk lengths are
	 * added to it.
	 */
	private int receiveFrames(byte[] respBuf, int[] nMagRespondLen) {
		int ret = 0, nIndex = 0;
		boolean b_continue = true;

		byte[] bRcv = new byte[2500];

		if ((ret = dev.receive(bRcv, 33)) <= 0) { // timeout
			return -15;
		}

		int bReTimes = 0;

		// Polls every 100 ms while busy. After 10 s the loop stops and the code falls through to
		// the header check, so no separate timeout code is returned.
		while ((bRcv[3] == 0x16)) {
			try {
				Thread.sleep(100);
				bReTimes += 100;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.d(TAG, "wait..");
			dev.receive(bRcv, 255);
			if (bReTimes > 10 * 1000) {
				break;
			}
		}

		// Replies must echo 0x94 0x49, or the method returns -1.
		if (bRcv[1] != (byte) 0x94 || bRcv[2] != (byte) 0x49) {
			Log.d(TAG, "ret=-1");
			return -1;
		}

		if (bRcv[3] != 0) {
			Log.d(TAG, "ret=-20");
			// On a device error, sends the fixed frame 94 49 FE 00 02 01 10 with check byte 0x30,
			// the XOR of bytes 1 to 7. It reads one reply, ignores it, and returns -20.
			byte[] bcmd = new byte[256];

			bcmd[0] = (byte) 0x00;
			bcmd[1] = (byte) 0x94;
			bcmd[2] = (byte) 0x49;
			bcmd[3] = (byte) 0xfe;
			bcmd[4] = (byte) 0x00;
			bcmd[5] = (byte) 0x02;
			bcmd[6] = (byte) 0x01;
			bcmd[7] = (byte) 0x10;
			bcmd[8] = (byte) 0x30;

			ret = dev.send(bcmd, 33);

			dev.receive(bcmd, 33);

			return -20;
		}
		// A zero flag means the whole payload is in this one reply.
		if (bRcv[4] == 0) {
			int len = bRcv[5] & 0xff;
			// The signed length byte is checked here, while len uses the unsigned value for the
			// return.
			if (exceeds(respBuf, 0, bRcv[5]))
				return -1;
			for (int i = 0; i < bRcv[5]; i++) {
				respBuf[i] = bRcv[i + 6];
			}
			nMagRespondLen[0] = len;
			Log.d(TAG, "ret=" + nMagRespondLen[0]);
			return nMagRespondLen[0];
		} else {
			// Chunked replies are gathered in tmpBuf before going to respBuf.
			byte[] tmpBuf = new byte[2500];

			while (b_continue) {
				int len = bRcv[5];
				// Every chunk with the more-follows flag set copies 26 bytes whatever its length
				// byte says, so room for at least 26 is checked.
				if (len < 0
						|| exceeds(tmpBuf, nMagRespondLen[0],
								Math.max(len, 31 - 5)))
					return -1;
				// Flag 0 marks the last chunk: copy len bytes and stop the loop after the read
				// below.
				if (bRcv[4] == 0) {
					for (int i = 0; i < len; i++) {
						tmpBuf[i + nMagRespondLen[0]] = bRcv[i + 6];
					}
					b_continue = false;
					nMagRespondLen[0] += len;
				} else if (bRcv[4] == 1) {
					// Flag 1 copies a fixed 26 bytes from offset 6 but adds the length byte to the
					// running total.
					for (int i = 0; i < 31 - 5; i++) {
						tmpBuf[i + nMagRespondLen[0]] = bRcv[i + 6];
					}
					nMagRespondLen[0] += len;
				}
				// The read also runs after the last chunk, so one more reply must arrive, or -15
				// is returned and the gathered data is dropped.
				if ((ret = dev.receive(bRcv, 255)) <= 0) {
					Log.d(TAG, "ret=-15,recv:"
							+ arrayByteToString(bRcv, 32));
					return -15;
				}
			}
			// The assembled payload is checked against respBuf before copying.
			if (exceeds(respBuf, 0, nMagRespondLen[0]))
				return -1;
			System.arraycopy(tmpBuf, 0, respBuf, 0, nMagRespondLen[0]);
			return nMagRespondLen[0];
		}
	}

	/**
	 * Sends the 0x94 0x49 0xFE request with index byte 0, length 2 and two data bytes from
	 * cmdData. The XOR of bytes 1 to 7 goes at offset 8. The answer is read into code by
	 * receiveFrames, and the reply length or a negative code is returned.
	 */
	private int readQrFrame(int cmdIndxCurr, byte[] cmdData, byte[] code) {
		if (!isOpen())
			return -12;

		int ret = 0, i, idx = 0;
		byte lchn;
		byte cmdIndx = 0;

		byte[] cmdBuf = new byte[300];
		byte[] respBuf = new byte[300];

		int[] magRespondLen = new int[2];

		cmdBuf[idx++] = 0;
		cmdBuf[idx++] = (byte) 0x94;
		cmdBuf[idx++] = 0x49;
		cmdBuf[idx++] = (byte) 0xFE;
		cmdBuf[idx++] = cmdIndx;
		cmdBuf[idx++] = 0x02;
		// Only cmdData[0] and cmdData[1] are sent. A shorter array throws.
		for (i = 0; i < 2; i++)
			cmdBuf[idx + i] = cmdData[i];
		idx += 2;
		lchn = 0;
		for (i = 1; i < idx; i++) {
			lchn ^= cmdBuf[i];
		}
		// After the loop, i equals idx, so the check byte lands right after the data.
		cmdBuf[i] = lchn;
		dev.send(cmdBuf, 33);

		if ((ret = receiveFrames(code, magRespondLen)) < 0) {
			return ret;
		}

		return magRespondLen[0];
	}

	/**
	 * Reads a QR code. It sends 00 94 49 FE 00 02 00 10 with check byte 0x31, the XOR of bytes 1
	 * to 7. It expects a payload of 0x04, a length byte n and then n+1 bytes, which go into code.
	 * Any failure before parsing, including a closed device, returns -100. A wrong tag or a small
	 * code returns -101, and success returns 0.
	 */
	public int ICC_Reader_QRCode(byte[] code) {
		// re is the only error returned for transport failures, so the specific codes from
		// receiveFrames are not passed up.
		int re = -100;
		int ret = 100;

		byte cmdLen = 0;
		byte[] cmdData = new byte[2];
		byte[] qrCode = new byte[300];

		cmdData[0] = (byte) 0x00;
		cmdData[1] = (byte) 0x10;
		if (!isOpen())
			ret = -12;
		else {
			int idx = 0;

			byte[] cmdBuf = new byte[300];
			byte[] respBuf = new byte[300];

			int[] magRespondLen = new int[2];

			cmdBuf[idx++] = 0;
			cmdBuf[idx++] = (byte) 0x94;
			cmdBuf[idx++] = 0x49;
			cmdBuf[idx++] = (byte) 0xFE;
			cmdBuf[idx++] = cmdLen;
			cmdBuf[idx++] = 2;
			for (int i = 0; i < 2; ++i) {
				cmdBuf[idx + i] = cmdData[i];
			}
			byte lchn = 0;
			idx += 2;
			for (int i = 1; i < idx; i++) {
				lchn ^= cmdBuf[i];
			}
			cmdBuf[idx] = lchn;

			dev.send(cmdBuf, 33);
			// receiveFrames adds to magRespondLen[0], which starts at 0 from the new array.
			ret = receiveFrames(qrCode, magRespondLen);
			if (ret >= 0) {
				ret = magRespondLen[0];
			}
		}

		if (ret < 0)
			return re;

		// Example: qrCode = 04 05 followed by six bytes copies those six bytes, qrCode[2] to
		// qrCode[7], into code.
		if (qrCode[0] == 0x04) {
			if (exceeds(code, 0, (qrCode[1] & 0xff) + 1))
				return -101;
			for (int i = 0; i < (qrCode[1] & 0xff) + 1; i++) {
				code[i] = qrCode[i + 2];
			}
		} else {
			return -101;
		}
		return 0;
	}

	/**
	 * Sends 0x87 with 0x41 (ASCII 'A'). PICC_Reader_SetTypeB sends the same command with 0x42
	 * (ASCII 'B').
	 */
	public int PICC_Reader_SetTypeA() {
		if (!isOpen())
			return -12;

		int nLen = 0;
		int nRcvLen = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0x87;
		bySendBuf[1] = (byte) 0x41;

		nLen = pklen(bySendBuf, 2, tmp);
		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		nRcvLen = checkStatus(byRcvBuf);
		return nRcvLen;
	}

	/**
	 * Sends 0x4E with the low byte of ONOFF. The result comes from checkStatus: 0, a positive
	 * status, or -100 for a bad header.
	 */
	public int PICC_Reader_RFControl(int ONOFF) {
		if (!isOpen())
			return -12;

		int nRcvLen = 0;
		int nLen = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0x4E;
		bySendBuf[1] = (byte) ONOFF;

		nLen = pklen(bySendBuf, 2, tmp);
		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		nRcvLen = checkStatus(byRcvBuf);
		return nRcvLen;
	}

	/**
	 * One-byte command 0x41, answered through checkStatus.
	 */
	public int PICC_Reader_Request() {
		if (!isOpen())
			return -12;

		int nLen = 0;
		int nRcvLen = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0x41;

		nLen = pklen(bySendBuf, 1, tmp);
		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		nRcvLen = checkStatus(byRcvBuf);
		return nRcvLen;
	}

	/**
	 * Copies the UID from byRcvBuf[5] onward. Returns 0 on success, a positive status byte as is,
	 * or -100 for a bad header or a small UID.
	 */
	public int PICC_Reader_anticoll(byte[] UID) {
		if (!isOpen())
			return -12;

		int nLen = 0;
		int nRcvLen = 0;

		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0x42;

		nLen = pklen(bySendBuf, 1, tmp);
		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		if (byRcvBuf[1] != 0x02 || byRcvBuf[2] != 0x02)
			return -100;
		else {
			if (byRcvBuf[3] > 0) {
				nLen = byRcvBuf[3];
				return nLen;
			} else
				nLen = byRcvBuf[4];
			if (exceeds(UID, 0, nLen))
				return -100;
			for (int i = 0; i < nLen; i++) {
				UID[i] = byRcvBuf[i + 5];
			}
			return 0;
		}
	}

	/**
	 * Set by PICC_Reader_Select to 1 when command 0x43 was sent and to 2 for 0x8A.
	 */
	private int select_mode = 0;

	/**
	 * mode 0x41 (ASCII 'A') sends command 0x43, and any other value sends 0x8A.
	 */
	public int PICC_Reader_Select(byte mode) {
		if (!isOpen())
			return -12;

		int nLen = 0;
		int nRcvLen = 0;

		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		if (mode == 0x41) {
			bySendBuf[0] = (byte) 0x43;
			select_mode = 1;
		} else {
			bySendBuf[0] = (byte) 0x8A;
			select_mode = 2;
		}

		nLen = pklen(bySendBuf, 1, tmp);
		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		nRcvLen = checkStatus(byRcvBuf);
		return nRcvLen;
	}

	/**
	 * Cleared by PICC_Reader_PowerOnTypeA and flipped between 0 and 1 by each
	 * PICC_Reader_Application call.
	 */
	private byte bAuto_card = 0;

	/**
	 * Returns the ATQ length copied from byRcvBuf[5] onward, -1 for a bad header or a small ATQ,
	 * or -20 for a device error. The toggle state is reset first, so later APDU exchanges start
	 * from 0.
	 */
	public int PICC_Reader_PowerOnTypeA(byte[] ATQ) {
		if (!isOpen())
			return -12;

		int nLen = 0;
		int nPackDateLen = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0x85;

		nLen = pklen(bySendBuf, 1, tmp);
		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		bAuto_card = 0x00;

		if (byRcvBuf[1] != 0x02 || byRcvBuf[2] != 0x02)
			return -1;
		if (byRcvBuf[3] > 0) {
			return -20;
		} else {
			nPackDateLen = nLen = byRcvBuf[4];
			if (exceeds(ATQ, 0, nLen))
				return -1;
			for (int i = 0; i < nLen; i++) {
				ATQ[i] = byRcvBuf[i + 5];
			}

			return nPackDateLen;
		}
	}

	/**
	 * Returns 0, a positive status as is, or -100 when reply bytes 1 and 2 are not both 2.
	 */
	public int PICC_Reader_SetTypeB() {
		if (!isOpen())
			return -12;

		int nLen = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0x87;
		bySendBuf[1] = (byte) 0x42;

		nLen = pklen(bySendBuf, 2, tmp);
		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		if (byRcvBuf[1] != 0x02 || byRcvBuf[2] != 0x02) {
			return -100;
		} else {
			if (byRcvBuf[3] > 0) {
				nLen = byRcvBuf[3];
				return nLen;
			}
		}
		return 0;
	}

	/**
	 * Same reply handling as PICC_Reader_PowerOnTypeA, but with command 0x88 and without touching
	 * the toggle state.
	 */
	public int PICC_Reader_PowerOnTypeB(byte[] ATQB) {
		if (!isOpen())
			return -12;

		int nLen = 0;
		int nPackDateLen = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0x88;

		nLen = pklen(bySendBuf, 1, tmp);
		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		if (byRcvBuf[1] != 0x02 || byRcvBuf[2] != 0x02)
			return -1;
		if (byRcvBuf[3] > 0) {
			return -20;
		} else {
			nPackDateLen = nLen = byRcvBuf[4];
			if (exceeds(ATQB, 0, nLen))
				return -1;
			for (int i = 0; i < nLen; i++) {
				ATQB[i] = byRcvBuf[i + 5];
			}

			return nPackDateLen;
		}
	}

	/**
	 * Copies exactly 16 bytes from byRcvBuf[5] onward, so pReadBlock16Data needs at least 16.
	 * Returns a positive status as is, -100 for a bad header, or 0.
	 */
	public int PICC_Reader_Read(byte addr, byte[] pReadBlock16Data) {
		if (!isOpen())
			return -12;

		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];
		int nLen = 0;

		bySendBuf[0] = 0x46;
		bySendBuf[1] = addr;

		nLen = pklen(bySendBuf, 2, tmp);
		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		if ((2 == byRcvBuf[1]) && (byRcvBuf[2] == 0x02)) {
			if (byRcvBuf[3] > 0) {
				nLen = byRcvBuf[3];
				return nLen;
			} else {
				for (int i = 0; i < 16; i++) {
					pReadBlock16Data[i] = byRcvBuf[i + 5];
				}
			}
		} else
			return -100;
		return 0;
	}

	/**
	 * Body is 0x44, KeyType, addr and six key bytes. Key must hold at least 6 bytes, and the
	 * 16-byte frame fits one report.
	 */
	public int PICC_Reader_Authentication_Pass(byte KeyType, byte addr,
			byte[] Key) {
		if (!isOpen())
			return -12;

		int nLen = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = 0x44;
		bySendBuf[1] = KeyType;
		bySendBuf[2] = addr;

		for (int i = 0; i < 6; i++) {
			bySendBuf[i + 3] = Key[i];
		}

		nLen = pklen(bySendBuf, 9, tmp);
		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		nLen = checkStatus(byRcvBuf);

		return nLen;
	}

	/**
	 * Body is 0x47, addr and 16 data bytes. The 25-byte frame fits one 33-byte report.
	 */
	public int PICC_Reader_Write(byte addr, byte[] pWriteBlock16Data) {
		if (!isOpen())
			return -12;

		int nLen = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = 0x47;
		bySendBuf[1] = addr;

		for (int i = 0; i < 16; i++) {
			bySendBuf[i + 2] = pWriteBlock16Data[i];
		}

		nLen = pklen(bySendBuf, 18, tmp);
		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		nLen = checkStatus(byRcvBuf);

		return nLen;
	}

	/**
	 * Copies the track kept by the last readMagCardData. Track 1, 2 or 3 returns its length, and
	 * any other track returns -1. Tdata must hold that many bytes.
	 */
	public int ICC_ReadMagCard(int Track, byte[] Tdata) {
		if (Track == 1) {
			System.arraycopy(magBuf1, 0, Tdata, 0, m1);
			return m1;
		} else if (Track == 2) {
			System.arraycopy(magBuf2, 0, Tdata, 0, m2);
			return m2;
		} else if (Track == 3) {
			System.arraycopy(magBuf3, 0, Tdata, 0, m3);
			return m3;
		} else
			return -1;
	}

	/**
	 * Starts a card wait with 0xa8, timerType and timer, then waits up to findMode seconds through
	 * receiveWithTimeout. The first payload byte is returned as the kind of card found. For 0x08
	 * the three tracks are split out, each as a length byte followed by its data.
	 */
	private int readMagCardData(byte findMode, byte timerType, byte timer) {
		if (!isOpen())
			return -12;

		int nLen = 0;
		int nRcvLen = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0x400];
		int[] magRespondLen = new int[2];

		// Clearing first stops a failed read from leaving old track data behind the new lengths.
		Arrays.fill(magBuf1, (byte) 0);
		Arrays.fill(magBuf2, (byte) 0);
		Arrays.fill(magBuf3, (byte) 0);

		bySendBuf[0] = (byte) 0xa8;
		bySendBuf[1] = timerType;
		bySendBuf[2] = timer;

		nLen = pklen(bySendBuf, 3, tmp);
		dev.send(tmp, 33);

		if ((nRcvLen = receiveWithTimeout(byRcvBuf, magRespondLen, findMode)) < 0) {
			// On a timeout, 0xa8 0x01 0xff is sent and one reply read before -100 is passed up.
			if (nRcvLen == -100) { // 复位磁头
				bySendBuf[0] = (byte) 0xa8;
				bySendBuf[1] = (byte) 0x01;
				bySendBuf[2] = (byte) 0xff;

				nLen = pklen(bySendBuf, 3, tmp);
				dev.send(tmp, 33);
				dev.receive(byRcvBuf, 33);
			}
			return nRcvLen;
		}

		nRcvLen = byRcvBuf[0];
		if (nRcvLen == 0x08) {
			// Track layout example: with m1 = 10, track 1 is bytes 3 to 12, track 2's length is at
			// byte 14 and its data starts at 15. With m2 = 20, track 3's length is at byte 36 and
			// its data starts at 37.
			m1 = byRcvBuf[2] & 0xff;
			System.arraycopy(byRcvBuf, 3, magBuf1, 0, m1);
			Log.i("MAG1 Len: %d", "" + m1);

			m2 = byRcvBuf[m1 + 5 - 1] & 0xff; // 磁道2长度字节。
			System.arraycopy(byRcvBuf, m1 + 5, magBuf2, 0, m2);
			Log.i("MAG2 Len: %d", "" + m2);

			m3 = byRcvBuf[m1 + m2 + 7 - 1] & 0xff; // 磁道3长度字节。
			System.arraycopy(byRcvBuf, m1 + m2 + 7, magBuf3, 0, m3);
			Log.i("MAG3 Len: %d", "" + m3);
		}

		return nRcvLen;
	}

	/**
	 * Waits for any card and calls the one callback that matches: 0x02 ICC, 0x04 PICC, 0x08 MAG,
	 * 0x10 QR, 0x20 ID. Every other value, negative error codes included, calls NoCard. A null
	 * callback returns 0 without contacting the reader.
	 */
	public int ICC_FindAllCard(byte findMode,
			DeviceFindCardCallBack mCardCallBack) {
		int val = 0;

		if (mCardCallBack == null)
			return val;

		val = readMagCardData(findMode, (byte) 0, (byte) 0xFF);
		if (val == 0x02) {
			Log.i(TAG, "ICC_Card() : " + val);
			mCardCallBack.ICC_Card();
		} else if (val == 0x04) {
			Log.i(TAG, "PICC_Card() : " + val);
			mCardCallBack.PICC_Card();
		} else if (val == 0x08) {
			Log.i(TAG, "MAG_Card() : " + val);
			mCardCallBack.MAG_Card();
		} else if (val == 0x10) {
			Log.i(TAG, "QRCode() : " + val);
			mCardCallBack.QRCode();
		} else if (val == 0x20) {
			Log.i(TAG, "ID_Card() : " + val);
			mCardCallBack.ID_Card();
		} else {
			Log.i(TAG, "NoCard() : " + val);
			mCardCallBack.NoCard();
		}

		return val;
	}

	/**
	 * Fixed wait of 2 seconds with timerType 5, and power as the timer byte. The raw card kind or
	 * error code is returned.
	 */
	public int ICC_FindAllCardEx(byte power) {
		return readMagCardData((byte) 2, (byte) 5, power);
	}

	/**
	 * Sends 0x6b with np and ton_time without checking the open flag. The result comes from
	 * checkStatus.
	 */
	public int ICC_DispSound(byte np, byte ton_time) {
		int nLen = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0x6b;
		bySendBuf[1] = np;
		bySendBuf[2] = ton_time;

		nLen = pklen(bySendBuf, 3, tmp);
		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		nLen = checkStatus(byRcvBuf);
		return nLen;
	}

	/**
	 * Sends 0x6c to start key input and polls every 200 ms while the reply is busy. WaitTime is
	 * read unsigned, so 0xFF allows 255000 ms. When time runs out, queryStatus(0x01) is sent and
	 * -7 returned. Status 1, 3 or 0x22 gives -5, an empty entry -6, and other errors or a small
	 * DataOut -20.
	 */
	private int waitInputResult(byte keyType, byte[] rlen, byte WaitTime,
			byte[] DataOut) {
		int nLen = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0x6c;
		bySendBuf[1] = keyType;
		bySendBuf[2] = WaitTime;
		bySendBuf[3] = 0;

		int timeOutMs = (WaitTime & 0xff) * 1000;
		nLen = pklen(bySendBuf, 4, tmp);
		dev.send(tmp, 33);

		while (true) {
			if (timeOutMs <= 0) {
				queryStatus((byte) 0x01);
				return -7;
			}
			dev.receive(byRcvBuf, 33);
			// A busy reply costs 200 ms of the budget. Other replies leave the loop.
			if (byRcvBuf[3] == 0x16) {
				timeOutMs -= 200;
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			break;
		}

		if ((byRcvBuf[3] == 0x01) || (byRcvBuf[3] == 0x03)
				|| (byRcvBuf[3] == 0x22))
			return -5;

		// The entry length comes from byte 4, and the entry is copied from offset 6, with byte 5
		// skipped.
		if (byRcvBuf[3] == 0) {
			rlen[0] = byRcvBuf[4];
			if (rlen[0] == 0)
				return -6;
			if (exceeds(DataOut, 0, rlen[0]))
				return -20;
			for (int i = 0; i < rlen[0]; i++) {
				DataOut[i] = byRcvBuf[i + 6];
			}
			return 0;
		} else {
			return -20;
		}
	}

	/**
	 * Maps inType 1 to 4 onto display modes 0x04, 0x0B, 0x0D and 0x0C, and any other value returns
	 * -8. It shows the prompt with ICC_DispSound, where a nonzero result gives -9, then waits for
	 * the entry with waitInputResult.
	 */
	public int ICC_Reader_GetInputPass(byte keyType, byte inType,
			byte WaitTime, byte[] rlen, byte[] DataOut) {
		int mode = 0;
		if (inType == 0x01) {
			mode = 0x04;
		} else if (inType == 0x02) {
			mode = 0x0B;
		} else if (inType == 0x03) {
			mode = 0x0D;
		} else if (inType == 0x04) {
			mode = 0x0C;
		} else {
			return -8;
		}

		if (0 != ICC_DispSound((byte) mode, WaitTime)) {
			return -9;
		}

		return waitInputResult(keyType, rlen, WaitTime, DataOut);
	}

	/**
	 * Copies the tag UID from byRcvBuf[5] onward and returns its length. A nonzero status byte is
	 * returned as is, and the header is not checked.
	 */
	public int PICC_Reader_Inventory(byte[] TagUID) {
		if (!isOpen())
			return -12;

		int nRcvLen = 0;
		int nLen = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0x90;

		nLen = pklen(bySendBuf, 1, tmp);
		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		if (byRcvBuf[3] != 0)
			return byRcvBuf[3];
		else {
			nRcvLen = byRcvBuf[4];
		}

		if (exceeds(TagUID, 0, nRcvLen))
			return -1;
		for (int i = 0; i < nRcvLen; i++) {
			TagUID[i] = byRcvBuf[i + 5];
		}

		return nRcvLen;
	}

	/**
	 * Reads block Addr. The data length comes from byte 4 and the data is copied from offset 5.
	 */
	public int PICC_Reader_15693_Read(byte Addr, byte[] pData) {
		if (!isOpen())
			return -12;

		int nRcvLen = 0;
		int nLen = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0x91;
		bySendBuf[1] = Addr;

		nLen = pklen(bySendBuf, 2, tmp);
		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		if (byRcvBuf[3] != 0)
			return byRcvBuf[3];
		else {
			nRcvLen = byRcvBuf[4];
		}

		if (exceeds(pData, 0, nRcvLen))
			return -1;
		for (int i = 0; i < nRcvLen; i++) {
			pData[i] = byRcvBuf[i + 5];
		}

		return nRcvLen;
	}

	/**
	 * Body is 0x92, Addr and four data bytes, so pData needs at least 4.
	 */
	public int PICC_Reader_15693_Write(byte Addr, byte[] pData) {
		if (!isOpen())
			return -12;

		int nRcvLen = 0;
		int nLen = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0x92;
		bySendBuf[1] = Addr;

		for (int i = 0; i < 4; i++) {
			bySendBuf[i + 2] = pData[i];
		}

		nLen = pklen(bySendBuf, 6, tmp);
		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		nRcvLen = checkStatus(byRcvBuf);
		return nRcvLen;
	}

	/**
	 * Type 0 sends the AFI value as a third body byte. Any other Type sends only the command and
	 * Type.
	 */
	public int PICC_Reader_AFI(byte Type, byte AFIValue) {
		if (!isOpen())
			return -12;

		int nLen = 0;
		int nRcvLen = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0x93;
		bySendBuf[1] = Type;

		if (Type == 0x00) {
			bySendBuf[2] = AFIValue;
			nLen = pklen(bySendBuf, 3, tmp);
		} else {
			nLen = pklen(bySendBuf, 2, tmp);
		}

		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		nRcvLen = checkStatus(byRcvBuf);
		return nRcvLen;
	}

	/**
	 * Same layout as PICC_Reader_AFI: DSFIDValue is sent only when Type is 0.
	 */
	public int PICC_Reader_DSFID(byte Type, byte DSFIDValue) {
		if (!isOpen())
			return -12;

		int nLen = 0;
		int nRcvLen = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0x94;
		bySendBuf[1] = Type;

		if (Type == 0x00) {
			bySendBuf[2] = DSFIDValue;
			nLen = pklen(bySendBuf, 3, tmp);
		} else {
			nLen = pklen(bySendBuf, 2, tmp);
		}

		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		nRcvLen = checkStatus(byRcvBuf);
		return nRcvLen;
	}

	/**
	 * Sends 0x95 with the block number, answered through checkStatus.
	 */
	public int PICC_Reader_LockDataBlock(byte nBlockNo) {
		if (!isOpen())
			return -12;

		int nLen = 0;
		int nRcvLen = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0x95;
		bySendBuf[1] = nBlockNo;

		nLen = pklen(bySendBuf, 2, tmp);
		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		nRcvLen = checkStatus(byRcvBuf);
		return nRcvLen;
	}

	/**
	 * Copies the info block from byRcvBuf[5] onward. A nonzero status byte is returned as is.
	 */
	public int PICC_Reader_SystemInfor(byte[] pInfo) {
		if (!isOpen())
			return -12;

		int nLen = 0;
		int nRcvLen = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0x96;

		nLen = pklen(bySendBuf, 1, tmp);
		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		if (byRcvBuf[3] != 0)
			return byRcvBuf[3];
		else {
			nRcvLen = byRcvBuf[4];
		}
		if (exceeds(pInfo, 0, nRcvLen))
			return -1;
		for (int i = 0; i < nRcvLen; i++) {
			pInfo[i] = byRcvBuf[i + 5];
		}
		return nRcvLen;
	}

	/**
	 * Probes the card kind in order: an ATR from slot 1 gives 0x01, then a 4428 power-on gives
	 * 0x02, then a 4442 power-on gives 0x03, and 0 means none answered.
	 */
	private int detectCardType() {
		byte[] tmpBuf = new byte[100];

		int ret = 0;

		// ICC_Reader_pre_PowerOn returns the ATR length, so any positive value counts as a card in
		// slot 1.
		ret = ICC_Reader_pre_PowerOn((byte) 0x01, tmpBuf);
		if (ret > 0)
			return 0x01; // CPU卡

		Arrays.fill(tmpBuf, (byte) 0);
		ret = ICC_Reader_4428_PowerOn(tmpBuf);
		// A power-on reply whose first byte is 0xff is treated as no card of that kind.
		if (ret == 0 && tmpBuf[0] != (byte) 0xff) {
			return 0x02; // 4428卡
		}

		Arrays.fill(tmpBuf, (byte) 0);
		ret = ICC_Reader_4442_PowerOn(tmpBuf);
		if (ret == 0 && tmpBuf[0] != (byte) 0xff) {
			return 0x03; // 4442卡
		}

		return 0x00;
	}

	/**
	 * Returns 0 after copying the ATR, a nonzero status byte as is, or -1 when Atr is too small.
	 */
	public int ICC_Reader_4442_PowerOn(byte[] Atr) {
		if (!isOpen())
			return -12;

		int nLen = 0;
		int nRcvLen = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0x50;

		nLen = pklen(bySendBuf, 1, tmp);

		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		if (byRcvBuf[3] != 0)
			return byRcvBuf[3];

		nRcvLen = byRcvBuf[4];
		if (exceeds(Atr, 0, nRcvLen))
			return -1;
		for (int i = 0; i < nRcvLen; i++) {
			Atr[i] = byRcvBuf[i + 5];
		}

		return 0;
	}

	/**
	 * Same reply handling as the 4442 power-on, but with command 0x60.
	 */
	public int ICC_Reader_4428_PowerOn(byte[] Atr) {
		if (!isOpen())
			return -12;

		int nLen = 0;
		int nRcvLen = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0x60;

		nLen = pklen(bySendBuf, 1, tmp);
		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		if (byRcvBuf[3] != 0)
			return byRcvBuf[3];

		nRcvLen = byRcvBuf[4];
		if (exceeds(Atr, 0, nRcvLen))
			return -1;
		for (int i = 0; i < nRcvLen; i++) {
			Atr[i] = byRcvBuf[i + 5];
		}

		return 0;
	}

	/**
	 * Sends 0x61 and returns the status byte, or 0 when it is zero.
	 */
	public int ICC_Reader_4428_PowerOff() {
		if (!isOpen())
			return -12;

		int nLen = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0x61;

		nLen = pklen(bySendBuf, 1, tmp);
		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		if (byRcvBuf[3] != 0)
			return byRcvBuf[3];

		return 0;
	}

	/**
	 * Address and length each go as two bytes, low byte first. Example: Addr 300 becomes 0x2C
	 * 0x01. The data lands in pOut through receiveResponse, and 0 is returned on success.
	 */
	public int ICC_Reader_4428_Read(int Addr, int Len, byte[] pOut) {
		if (!isOpen())
			return -12;

		int nRcvLen = 0;
		int nLen = 0;
		int ret = -99;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];

		bySendBuf[0] = (byte) 0x62;
		bySendBuf[1] = (byte) (Addr % 256);
		bySendBuf[2] = (byte) (Addr / 256);
		bySendBuf[3] = (byte) (Len % 256);
		bySendBuf[4] = (byte) (Len / 256);

		nLen = pklen(bySendBuf, 5, tmp);
		dev.send(tmp, 33);

		// The length from receiveResponse is not passed back, so callers must size pOut for Len
		// bytes.
		int nRet[] = new int[1];
		try {
			ret = receiveResponse(pOut, nRet);
		} catch (InterruptedException e) {
			e.printStackTrace();
			ret = -15;
		}

		if (ret < 0)
			return ret;

		nRcvLen = nRet[0];
		return 0;
	}

	/**
	 * Body is 0x63, address, length and Len data bytes. Len must stay at or below 243 to fit the
	 * 255-byte buffers. The frame goes through sendData because it passes 33 bytes once Len
	 * exceeds 21.
	 */
	public int ICC_Reader_4428_Write(int Addr, int Len, byte[] InBuf) {
		if (!isOpen())
			return -12;

		int nRcvLen = 0;
		int nLen = 0;
		int ret = -99;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0x63;
		bySendBuf[1] = (byte) (Addr % 256);
		bySendBuf[2] = (byte) (Addr / 256);
		bySendBuf[3] = (byte) (Len % 256);
		bySendBuf[4] = (byte) (Len / 256);

		for (int i = 0; i < Len; i++) {
			bySendBuf[i + 5] = InBuf[i];
		}

		nLen = pklen(bySendBuf, Len + 5, tmp);

		int nRet[] = new int[1];
		// The reply is still awaited here whatever sendData returned.
		sendData(tmp, nLen);

		try {
			ret = receiveResponse(byRcvBuf, nRet);
		} catch (InterruptedException e) {
			e.printStackTrace();
			ret = -15;
		}

		if (ret < 0)
			return ret;

		nRcvLen = nRet[0];
		return 0;
	}

	/**
	 * Sends 0x64 with two PIN bytes. Returns the status byte, or 0 when it is zero.
	 */
	public int ICC_Reader_4428_Verify(byte[] PIN) {
		if (!isOpen())
			return -12;

		int nLen = 0;
		int nRet = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0x64;

		for (int i = 0; i < 2; i++) {
			bySendBuf[i + 1] = PIN[i];
		}

		nRet = pklen(bySendBuf, 3, tmp);

		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		if (byRcvBuf[3] != 0)
			return byRcvBuf[3];

		return 0;
	}

	/**
	 * Same two-byte layout as the verify command, with opcode 0x65.
	 */
	public int ICC_Reader_4428_Change(byte[] PIN) {
		if (!isOpen())
			return -12;

		int nLen = 0;
		int nRet = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0x65;

		for (int i = 0; i < 2; i++) {
			bySendBuf[i + 1] = PIN[i];
		}

		nRet = pklen(bySendBuf, 3, tmp);
		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		if (byRcvBuf[3] != 0)
			return byRcvBuf[3];

		return 0;
	}

	/**
	 * On success, returns reply byte 5 as a signed value rather than a status code.
	 */
	public int ICC_Reader_4428_ReadCount() {
		if (!isOpen())
			return -12;

		int nLen = 0;
		int i = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0x68;

		nLen = pklen(bySendBuf, 1, tmp);
		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		if (byRcvBuf[3] != 0)
			return byRcvBuf[3];

		return byRcvBuf[5];
	}

	/**
	 * Returns the ATR length copied from byRcvBuf[5] onward, a nonzero status byte, or -1 when Atr
	 * is too small.
	 */
	public int ICC_Reader_102_PowerOn(byte[] Atr) {
		if (!isOpen())
			return -12;

		int nLen = 0;
		int nRcvLen = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0xc0;

		nLen = pklen(bySendBuf, 1, tmp);

		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		if (byRcvBuf[3] != 0)
			return byRcvBuf[3];

		nRcvLen = byRcvBuf[4];
		if (exceeds(Atr, 0, nRcvLen))
			return -1;
		for (int i = 0; i < nRcvLen; i++) {
			Atr[i] = byRcvBuf[i + 5];
		}

		return nRcvLen;
	}

	public int ICC_Reader_102_PowerOff() {
		if (!isOpen())
			return -12;

		int nLen = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0xc1;

		nLen = pklen(bySendBuf, 1, tmp);
		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		if (byRcvBuf[3] != 0)
			return byRcvBuf[3];

		return 0;
	}

	/**
	 * Same address and length encoding and reply path as ICC_Reader_4428_Read, with opcode 0xc2.
	 */
	public int ICC_Reader_102_Read(int Addr, int Len, byte[] pOut) {
		if (!isOpen())
			return -12;

		int nRcvLen = 0;
		int nLen = 0;
		int ret = -99;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];

		bySendBuf[0] = (byte) 0xc2;
		bySendBuf[1] = (byte) (Addr % 256);
		bySendBuf[2] = (byte) (Addr / 256);
		bySendBuf[3] = (byte) (Len % 256);
		bySendBuf[4] = (byte) (Len / 256);

		nLen = pklen(bySendBuf, 5, tmp);
		dev.send(tmp, 33);

		int nRet[] = new int[1];
		try {
			ret = receiveResponse(pOut, nRet);
		} catch (InterruptedException e) {
			e.printStackTrace();
			ret = -15;
		}

		if (ret < 0)
			return ret;

		nRcvLen = nRet[0];

		return 0;
	}

	/**
	 * Same framing as ICC_Reader_4428_Write with opcode 0xc4. The wrapper methods below build on
	 * this call.
	 */
	public int ICC_Reader_102_Write(int Addr, int Len, byte[] InBuf) {
		if (!isOpen())
			return -12;

		int nRcvLen = 0;
		int nLen = 0;
		int ret = -99;

		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0xc4;
		bySendBuf[1] = (byte) (Addr % 256);
		bySendBuf[2] = (byte) (Addr / 256);
		bySendBuf[3] = (byte) (Len % 256);
		bySendBuf[4] = (byte) (Len / 256);

		for (int i = 0; i < Len; i++) {
			bySendBuf[i + 5] = InBuf[i];
		}

		nLen = pklen(bySendBuf, Len + 5, tmp);

		int nRet[] = new int[1];
		sendData(tmp, nLen);
		try {
			ret = receiveResponse(byRcvBuf, nRet);
		} catch (InterruptedException e) {
			e.printStackTrace();
			ret = -15;
		}

		if (ret < 0)
			return ret;

		nRcvLen = nRet[0];
		return 0;
	}

	/**
	 * Sends 0xc3 with address and length, then waits for the reply through receiveResponse. The
	 * reply data lands in a local buffer and is not returned.
	 */
	public int ICC_Reader_102_BrushCard(int Addr, int Len) {
		if (!isOpen())
			return -12;

		int nRcvLen = 0;
		int nLen = 0;
		int ret = -99;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0xc3;
		bySendBuf[1] = (byte) (Addr % 256);
		bySendBuf[2] = (byte) (Addr / 256);
		bySendBuf[3] = (byte) (Len % 256);
		bySendBuf[4] = (byte) (Len / 256);

		nLen = pklen(bySendBuf, 5, tmp);
		dev.send(tmp, 33);

		int nRet[] = new int[1];
		try {
			ret = receiveResponse(byRcvBuf, nRet);
		} catch (InterruptedException e) {
			e.printStackTrace();
			ret = -15;
		}

		if (ret < 0)
			return ret;

		nRcvLen = nRet[0];
		return 0;
	}

	/**
	 * Body is 0xc5 and two PIN bytes, three bytes in all.
	 */
	public int ICC_Reader_102_Verify(byte[] PIN) {
		if (!isOpen())
			return -12;

		int nLen = 0;
		int re = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0xc5;

		for (int i = 0; i < 2; i++) {
			bySendBuf[i + 1] = PIN[i];
		}

		re = pklen(bySendBuf, 3, tmp);
		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		if (byRcvBuf[3] != 0)
			return byRcvBuf[3];

		return 0;
	}

	/**
	 * Uses the same opcode 0xc5 as ICC_Reader_102_Verify but adds the area byte before the PIN, so
	 * the four-byte body tells the two requests apart.
	 */
	public int ICC_Reader_102_VerifyBrush(int Addr, byte[] PIN) {
		if (!isOpen())
			return -12;

		int nLen = 0;
		int re = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0xc5;
		bySendBuf[1] = (byte) Addr;

		for (int i = 0; i < 2; i++) {
			bySendBuf[i + 2] = PIN[i];
		}

		re = pklen(bySendBuf, 4, tmp);
		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		if (byRcvBuf[3] != 0)
			return byRcvBuf[3];

		return 0;
	}

	/**
	 * Writes the two PIN bytes at address 0x0a. Any nonzero result becomes -15.
	 */
	public int ICC_Reader_102_Change(byte[] PIN) {
		int re = 0;
		re = ICC_Reader_102_Write(0x0a, 2, PIN);
		if (re != 0)
			return -15;
		return 0;
	}

	/**
	 * Addr 1 writes six key bytes at 0x56 and Addr 2 writes four at 0x9c. Any other Addr writes
	 * nothing and returns 0.
	 */
	public int ICC_Reader_102_ChangeBrushKey(int Addr, int DataLen,
			byte[] bCrossKey) {
		int re = 0;

		if (Addr == 0x01)
			re = ICC_Reader_102_Write(0x56, 6, bCrossKey);

		if (Addr == 0x02)
			re = ICC_Reader_102_Write(0x9c, 4, bCrossKey);

		if (re != 0)
			return -15;
		return 0;
	}

	/**
	 * Reads one byte, clears its low nibble, and writes it back. Example: 0x5A becomes 0x50. Addr
	 * 1 uses address 0x16 and Addr 2 uses 0x5c, and only the write's result decides the return.
	 */
	public int ICC_Reader_102_ClearRead(int Addr) {
		int re = 0;
		byte[] tmp = new byte[2];

		if (Addr == 0x01) {
			re = ICC_Reader_102_Read(0x16, 1, tmp);
			tmp[0] &= 0xf0;
			re = ICC_Reader_102_Write(0x16, 1, tmp);
		}
		if (Addr == 0x02) {
			re = ICC_Reader_102_Read(0x5c, 1, tmp);
			tmp[0] &= 0xf0;
			re = ICC_Reader_102_Write(0x5c, 1, tmp);
		}
		if (re != 0)
			return -15;
		return 0;
	}

	/**
	 * Like ICC_Reader_102_ClearRead but keeps the low nibble. Example: 0x5A becomes 0x0A.
	 */
	public int ICC_Reader_102_ClearWrite(int Addr) {
		int re = 0;
		byte[] tmp = new byte[2];

		if (Addr == 0x01) {
			re = ICC_Reader_102_Read(0x16, 1, tmp);
			tmp[0] &= 0x0f;
			re = ICC_Reader_102_Write(0x16, 1, tmp);
		}
		if (Addr == 0x02) {
			re = ICC_Reader_102_Read(0x5c, 1, tmp);
			tmp[0] &= 0x0f;
			re = ICC_Reader_102_Write(0x5c, 1, tmp);
		}
		if (re != 0)
			return -15;

		return 0;
	}

	/**
	 * Sends 0xc7 with the low byte of Addr. Returns the status byte or 0.
	 */
	public int ICC_Reader_102_Imitate(int Addr) {
		if (!isOpen())
			return -12;

		int nLen = 0;
		int re = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0xc7;
		bySendBuf[1] = (byte) Addr;

		re = pklen(bySendBuf, 2, tmp);
		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		if (byRcvBuf[3] != 0)
			return byRcvBuf[3];

		return 0;
	}

	/**
	 * Sends one-byte command 0xc8. Returns the status byte or 0.
	 */
	public int ICC_Reader_102_Personal() {
		if (!isOpen())
			return -12;

		int nLen = 0;
		int re = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0xc8;

		re = pklen(bySendBuf, 1, tmp);
		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		if (byRcvBuf[3] != 0)
			return byRcvBuf[3];

		return 0;
	}

	/**
	 * Reads two bytes at 0x0C and maps the first: 0xff gives 4, 0x7f gives 3, 0x3f gives 2, 0x1f
	 * gives 1. 0x0f and every other value give 0, and a failed read gives -15.
	 */
	public int ICC_Reader_102_PassCount() {
		int re = 0;
		byte[] tmp = new byte[5];

		re = ICC_Reader_102_Read(0x0C, 2, tmp);
		if (re != 0)
			return -15;

		if (tmp[0] == (byte) 0xff)
			return 4;
		else if (tmp[0] == 0x7f)
			return 3;
		else if (tmp[0] == 0x3f)
			return 2;
		else if (tmp[0] == 0x1f)
			return 1;
		else if (tmp[0] == 0x0f)
			return 0;

		return 0;
	}

	/**
	 * Reads 16 bytes at 0xa0 and returns their sum as signed bytes. Example: sixteen 0x01 bytes
	 * give 16, while a 0xff byte adds -1.
	 */
	public int ICC_Reader_102_BrushPassCount() {
		int re = 0;
		byte[] tmp = new byte[0x11];

		re = ICC_Reader_102_Read(0xa0, 0x10, tmp);
		if (re != 0)
			return -15;

		for (int i = 0; i < 16; i++) {
			re += tmp[i];
		}
		return re;
	}

	/**
	 * Private twin of PICC_Reader_RFControl, taking the switch value as a byte.
	 */
	private int rfControl(byte OnOff) {
		if (!isOpen())
			return -12;

		int nRcvLen = 0;
		int re = 0;
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		bySendBuf[0] = (byte) 0x4E;
		bySendBuf[1] = OnOff;

		re = pklen(bySendBuf, 2, tmp);
		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		nRcvLen = checkStatus(byRcvBuf);
		return nRcvLen;
	}

	/**
	 * cmdType must be 1 to 5, or -4 is returned before anything is sent. timeOutSec is sent as its
	 * low byte and also bounds the local busy wait in receiveWithTimeout. The reply goes to
	 * respBuf with its length in len[0], and 0 is returned on success.
	 */
	public int Rcard(int timeOutSec, int cmdType, int[] len, byte[] respBuf) {
		if (!isOpen())
			return -12;

		int re = 0;

		if (cmdType > 0 && cmdType <= 5) {
			byte[] cmdBuf = new byte[0xff];
			byte[] tmp3 = new byte[0xff];

			cmdBuf[0] = 0x30;
			cmdBuf[1] = (byte) cmdType;
			cmdBuf[2] = (byte) timeOutSec;

			re = pklen(cmdBuf, 3, tmp3);
			dev.send(tmp3, 33);

			if ((re = receiveWithTimeout(respBuf, len, timeOutSec)) < 0) {
				return re;
			}
		} else {
			return -4;
		}

		return 0;
	}

	/**
	 * Same request as Rcard but without the open check.
	 */
	private int readCardBlock(int timeOutSec, int cmdType, int[] len,
			byte[] respBuf) {
		int re = 0;

		if (cmdType > 0 && cmdType <= 5) {
			byte[] cmdBuf = new byte[0xff];
			byte[] tmp3 = new byte[0xff];

			cmdBuf[0] = 0x30;
			cmdBuf[1] = (byte) cmdType;
			cmdBuf[2] = (byte) timeOutSec;

			re = pklen(cmdBuf, 3, tmp3);
			dev.send(tmp3, 33);

			if ((re = receiveWithTimeout(respBuf, len, timeOutSec)) < 0) {
				return re;
			}
		} else {
			return -4;
		}

		return 0;
	}

	/**
	 * Reads one reply for the block commands. Status 1 gives -1, and any other nonzero status
	 * clears len[0] and gives -2. Headers other than 2 or 0x82 also give -2. The length in len[0]
	 * combines byte 4 with byte 5 shifted left by four bits.
	 */
	private int receiveBlocks(int[] len, byte[] respBuf) {
		int ret = 0, nIndex = 0;
		byte[] bRcv = new byte[0xff];

		bRcv[0] = 0;
		ret = dev.receive(bRcv, 33);
		if (ret <= 0) { // timeout
			return -1;
		}

		if (bRcv[3] == 1) {
			return -1;
		} else if (bRcv[3] != 0) {
			len[0] = 0;
			return -2;
		}

		if ((bRcv[1] != 2) && (bRcv[1] != (byte) 0x82)) {
			return -2;
		}

		len[0] = ((bRcv[4] + (bRcv[5] << 4)));

		int l_len = len[0];

		if (2 == bRcv[1]) {
			// For a one-report reply, both the reply buffer and respBuf must hold len[0] bytes
			// from their start offsets.
			if (exceeds(bRcv, 6, len[0]) || exceeds(respBuf, 0, len[0]))
				return -2;
			for (int i = 0; i < len[0]; i++) {
				respBuf[nIndex] = bRcv[i + 6];
				nIndex++;
			}
			return 0;
		} else if ((byte) 0x82 == bRcv[1]) {
			if (exceeds(respBuf, 0, Math.max(len[0] + 1, 28)))
				return -2;
			int RecLen = 0;
			// The first report of a multi-report reply copies 28 bytes from offset 6.
			for (int i = 0; i < 28; i++) {
				respBuf[nIndex] = bRcv[i + 6];
				nIndex++;
			}
			l_len -= 27;

			int cycleNum = 0;
			int remainder = 0;

			// One report per full 31 bytes left plus one more. The last report copies whatever
			// remains after the full ones.
			remainder = l_len / 31;
			cycleNum = remainder + 1;
			while (cycleNum > 0) {
				if (cycleNum != 1) {
					ret = dev.receive(bRcv, 33);
					for (int i = 0; i < 31; i++) {
						respBuf[nIndex] = bRcv[i + 2];
						nIndex++;
						RecLen++;
					}
					cycleNum--;
				} else {
					RecLen = l_len - RecLen;

					ret = dev.receive(bRcv, 33);
					for (int j = 0; j < RecLen; j++) {
						respBuf[nIndex] = bRcv[j + 2];
						nIndex++;
					}
					cycleNum--;
				}

			}
			return 0;
		}

		return 0;
	}

	/**
	 * Exchanges an APDU with a contactless card. The frame is built here instead of by pklen, as
	 * header, length ApduLen+3 low byte first, 0x86, 0x00, a third byte, the APDU, and an XOR from
	 * byte 2. It is sent with sendData and the reply read with receiveApduResponse. On success it
	 * returns the reply length minus TLEN. ApduLen must stay at or below 245, or the 255-byte
	 * frame overruns.
	 */
	public int PICC_Reader_Application(int ApduLen, byte[] pApdu,
			byte[] ApduRespond) {
		if (!isOpen())
			return -12;

		int ret = 0;
		byte[] bySend = new byte[0xff];
		byte[] tmp = new byte[0xff];

		Arrays.fill(bySend, (byte) 0);

		bySend[0] = 0;
		bySend[1] = PROTO_TYPE;
		bySend[2] = PROTO_CMD;
		bySend[3] = (byte) 0x00;

		// The body is the APDU plus three bytes: 0x86, byte 7 and byte 8.
		bySend[4] = (byte) ((ApduLen + 3) % 256);
		bySend[5] = (byte) ((ApduLen + 3) / 256);

		bySend[6] = (byte) 0x86;
		// bAuto_card flips on every call, but byte 7 is 0x00 in both branches.
		bAuto_card ^= 0x01;
		if (bAuto_card == 0x01)
			bySend[7] = (byte) 0x00;
		else if (bAuto_card == 0x00)
			bySend[7] = (byte) 0x00;

		// A pending wait extension replaces the APDU with the two stored bytes. The caller passes
		// ApduLen 1 and a null APDU, so the length field reads 4 and matches bytes 6 to 9. The
		// check byte goes at offset 10.
		if (wtxPending == 0x01) {
			bySend[8] = wtxBuf[0];
			bySend[9] = wtxBuf[1];
			byte lChn = 0;
			int i = 2;

			// XOR over bytes 2 to 9, written at index 10.
			while (i < 10) {
				lChn ^= bySend[i];
				i++;
			}
			bySend[i] = lChn;
			wtxPending = 0x00;
		} else {
			bySend[8] = (byte) 0x00;
			for (int i = 9; i < (ApduLen + 9); i++) {
				bySend[i] = pApdu[i - 9];
			}

			int i = (ApduLen + 9);
			byte lChn = 0;
			// The check byte covers byte 2 through the last APDU byte, like pklen.
			int k = 2;

			while (k < i) {
				lChn ^= bySend[k];
				k++;
			}
			bySend[i] = lChn;
		}

		// Header 6 bytes + body + check byte 1. Example: ApduLen 5 gives a length field of 8 and a
		// 15-byte frame, which fits one report.
		int nSendLen = (0x07 + (bySend[4] & 0xff) + (bySend[5] << 8));

		if ((ret = sendData(bySend, nSendLen)) < 0)
			return ret;

		int nRet[] = new int[1];
		if ((ret = receiveApduResponse(ApduRespond, nRet)) < 0)
			return ret;

		// The two trailing bytes of the reply are subtracted from the count returned.
		final int TLEN = 2;
		nRet[0] = (nRet[0] < 0) ? (nRet[0] + 0x100) : (nRet[0]);
		return (nRet[0] - TLEN);
	}

	/**
	 * Reads an APDU reply and returns -15 if the first read fails. While the reply is busy it
	 * polls every 200 ms, up to 10 s. A positive status gives -20. A reply whose byte 7 has high
	 * nibble 0xF is treated as a wait request and answered at once through
	 * PICC_Reader_Application. Otherwise the payload is copied from offset 8.
	 */
	private int receiveApduResponse(byte[] pApduRespond, int[] pApduRespondLen) {
		int nIndex = 0;

		byte[] rcv = new byte[300];
		Arrays.fill(rcv, (byte) 0);

		int nLen = 0;
		int ret = 0;

		ret = dev.receive(rcv, 33);
		if (ret <= 0) { // timeout
			return -15;
		}

		int nWaitMs = 0;
		while (rcv[3] == 0x16) {
			if ((nWaitMs += 200) > 10 * 1000)
				return -15;
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			dev.receive(rcv, 33);
		}

		if (rcv[3] > 0)
			return -20;

		// The two request bytes are stored and the flag set before the recursive call, because
		// that call reads them to build its frame. Repeated requests nest one call per round.
		if ((rcv[7] & 0xff) >> 4 == 0x0F) {
			wtxPending = 0x01;
			wtxBuf[0] = rcv[7];
			wtxBuf[1] = rcv[8];
			// The recursive call returns its length minus 2, so 2 is added back to store the raw
			// count.
			ret = PICC_Reader_Application(1, null, pApduRespond);
			pApduRespondLen[0] = ret + 2;
			return ret;
		} else {
			// Length is byte 4 plus byte 5 shifted into the high byte, both read unsigned.
			nLen = (rcv[4] < 0) ? (rcv[4] + 256) : rcv[4];
			nLen += ((rcv[5] < 0) ? (rcv[5] + 256) : rcv[5]) << 8;
			pApduRespondLen[0] = nLen;
		}

		// The payload starts at offset 8, two bytes later than in receiveResponse, so the reply
		// buffer itself is also bounds-checked.
		if (2 == rcv[1]) {
			if (exceeds(rcv, 8, nLen) || exceeds(pApduRespond, 0, nLen))
				return -20;
			for (int j = 0; j < nLen; j++) {
				pApduRespond[nIndex++] = rcv[j + 8];
			}
			return 0;
		} else if ((byte) 0x82 == rcv[1]) // multi-packet response
		{
			// 0x19 is 25: the first report copies offsets 8 to 32, and 27 is subtracted because
			// the count includes the two bytes at offsets 6 and 7.
			if (exceeds(pApduRespond, 0, Math.max(nLen, 0x19)))
				return -20;
			for (int i = 0; i < (0x19); i++) {
				pApduRespond[nIndex++] = rcv[i + 8];
			}
			// Continuation reports follow the same 31-byte rule as receiveResponse, ending with
			// one final read for the rest.
			nLen -= 27;
			while (nLen > 31) {
				if ((ret = dev.receive(rcv, 33)) <= 0)
					return -15;
				for (int i = 0; i < 31; i++) {
					pApduRespond[nIndex++] = rcv[i + 2];
				}
				nLen -= 31;
			}
			if ((ret = dev.receive(rcv, 33)) <= 0)
				return -15;
			for (int k = 0; k < nLen; k++) {
				pApduRespond[nIndex++] = rcv[k + 2];
			}
		} else {
			return 0;
		}

		return 0;
	}

	/**
	 * Sends 0xB0 without checking the open flag. Returns -2 when the status byte is positive and 0
	 * otherwise.
	 */
	public int PICC_Reader_ID_Request() {
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp3 = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		int nLen = 0;

		bySendBuf[0] = (byte) 0xB0;
		nLen = pklen(bySendBuf, 1, tmp3);
		dev.send(tmp3, 33);
		dev.receive(byRcvBuf, 33);

		if (byRcvBuf[3] > 0)
			return -2;
		else
			return 0;
	}

	/**
	 * Sends 0xB4 and gathers the whole ID block into pReadBlock. Returns its length, or -20 for a
	 * device error or too little room. Example: 1295 bytes arrive as 27 in the first report, then
	 * 1268 more in 41 reports, forty of 31 bytes and a last one of 28.
	 */
	private long readIdBlock(byte[] pReadBlock) {

		byte[] bySendBuf = new byte[0xff];
		byte[] tmp3 = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];
		int nIndex = 0;
		long nLength = 0;

		int nLen = 0;

		bySendBuf[0] = (byte) 0xB4;
		nLen = pklen(bySendBuf, 1, tmp3);
		dev.send(tmp3, 33);
		dev.receive(byRcvBuf, 33);

		if (byRcvBuf[3] > 0)
			return -20;

		// The low length byte is read unsigned. For multi-report replies, byte 5 is added below as
		// the high byte.
		nLength = byRcvBuf[4] & 0xff;

		if (2 == byRcvBuf[1]) {
			if (exceeds(pReadBlock, 0, (int) nLength))
				return -20;
			for (int j = 0; j < nLength; j++) {
				pReadBlock[nIndex++] = byRcvBuf[j + 6];
			}
			return nLength;
		} else if ((byte) 0x82 == byRcvBuf[1]) // multi-packet response
		{
			int RecLen = 0;
			nLength += (byRcvBuf[5] << 8);
			// The first report's 27 bytes are copied whatever the length, so room for at least 27
			// is required.
			if (exceeds(pReadBlock, 0, (int) Math.max(nLength, 27)))
				return -20;
			for (int i = 0; i < (0x1B); i++) {
				pReadBlock[nIndex++] = byRcvBuf[i + 6];
			}
			long nRemain = nLength - 27;

			int cycleNum = 0;
			int remainder = 0;

			// Together with the zero case below, this rounds the remainder up to whole 31-byte
			// reports.
			remainder = (int) ((nRemain - 1) / 31);

			if (nRemain == 0)
				cycleNum = 0;
			else
				cycleNum = remainder + 1;

			while (cycleNum > 0) // 数据包循环
			{
				if (cycleNum != 1) {
					dev.receive(byRcvBuf, 33);
					for (int i = 0; i < (0x1F); i++) {
						pReadBlock[nIndex++] = byRcvBuf[i + 2];
						RecLen++;
					}
					cycleNum--;
				} else {
					// The last report copies only the bytes still owed after the full reports.
					RecLen = (int) (nRemain - RecLen);
					dev.receive(byRcvBuf, 33);
					for (int j = 0; j < RecLen; j++) {
						pReadBlock[nIndex++] = byRcvBuf[j + 2];
					}
					cycleNum--;
				}

			}
			return nLength;
		} else {
			return nLength;
		}
	}

	/**
	 * Identical to readIdBlock except for opcode 0xB5. The ID reads that also return fingerprint
	 * data use it, and that block is laid out two bytes further on.
	 */
	private long readIdBlockAlt(byte[] pReadBlock) {

		byte[] bySendBuf = new byte[0xff];
		byte[] tmp3 = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];
		int nIndex = 0;
		long nLength = 0;

		int nLen = 0;

		bySendBuf[0] = (byte) 0xB5;
		nLen = pklen(bySendBuf, 1, tmp3);
		dev.send(tmp3, 33);
		dev.receive(byRcvBuf, 33);

		if (byRcvBuf[3] > 0)
			return -20;

		nLength = byRcvBuf[4] & 0xff;

		if (2 == byRcvBuf[1]) {
			if (exceeds(pReadBlock, 0, (int) nLength))
				return -20;
			for (int j = 0; j < nLength; j++) {
				pReadBlock[nIndex++] = byRcvBuf[j + 6];
			}
			return nLength;
		} else if ((byte) 0x82 == byRcvBuf[1]) // multi-packet response
		{
			int RecLen = 0;
			nLength += (byRcvBuf[5] << 8);
			if (exceeds(pReadBlock, 0, (int) Math.max(nLength, 27)))
				return -20;
			for (int i = 0; i < (0x1B); i++) {
				pReadBlock[nIndex++] = byRcvBuf[i + 6];
			}
			long nRemain = nLength - 27;

			int cycleNum = 0;
			int remainder = 0;

			remainder = (int) ((nRemain - 1) / 31);

			if (nRemain == 0)
				cycleNum = 0;
			else
				cycleNum = remainder + 1;

			while (cycleNum > 0) // 数据包循环
			{
				if (cycleNum != 1) {
					dev.receive(byRcvBuf, 33);
					for (int i = 0; i < (0x1F); i++) {
						pReadBlock[nIndex++] = byRcvBuf[i + 2];
						RecLen++;
					}
					cycleNum--;
				} else {
					RecLen = (int) (nRemain - RecLen);
					dev.receive(byRcvBuf, 33);
					for (int j = 0; j < RecLen; j++) {
						pReadBlock[nIndex++] = byRcvBuf[j + 2];
					}
					cycleNum--;
				}

			}
			return nLength;
		} else {
			return nLength;
		}
	}

	/**
	 * Sends 0xB1 without checking the open flag. Returns -2 on a positive status and 0 otherwise.
	 */
	public int PICC_Reader_ID_Select() {
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp3 = new byte[0xff];
		byte[] byRcvBuf = new byte[0xff];

		int nLen = 0;

		bySendBuf[0] = (byte) 0xB1;
		nLen = pklen(bySendBuf, 1, tmp3);

		dev.send(tmp3, 33);
		dev.receive(byRcvBuf, 33);

		if (byRcvBuf[3] > 0)
			return -2;
		else
			return 0;
	}

	/**
	 * Requests and selects the card, then reads the 0xB5 block into idBuf. It needs at least 1279
	 * bytes before splitting out the photo at 256 and the fingerprint at 1280. Returns -2 if the
	 * request fails and -4 if the select or read falls short.
	 */
	private int readIdCardWlt() {
		int ret = 0;

		if (!isOpen())
			return -12;

		if ((ret = PICC_Reader_ID_Request()) != 0) {
			return -2;
		}

		if ((ret = PICC_Reader_ID_Select()) != 0) {
			return -4;
		}

		Arrays.fill(idBuf, (byte) 0);
		ret = (int) readIdBlockAlt(idBuf);

		if (ret < 1279)
			return -4;

		Arrays.fill(wltBuf, (byte) 0);
		Arrays.fill(fingerPrint, (byte) 0);
		System.arraycopy(idBuf, 256, wltBuf, 0, 1024);
		System.arraycopy(idBuf, 1280, fingerPrint, 0, 1024);

		return 0;
	}

	/**
	 * Reads the 0xB4 block and fills the caller's arrays with the card fields, each as bytes from
	 * Java's "Unicode" charset or as raw UTF-16LE with a byte order mark added. If the photo
	 * decodes, it also writes the flipped bitmap. Cards whose type byte at 248 is 'I' or 'J' give
	 * -2, because their field layout differs. Returns -2 or -4 on request, select or length
	 * failure, and 0 otherwise.
	 */
	private int parseIdCardInfo(byte[] bmpFileData, byte[] name,
			byte[] gender, byte[] folk, byte[] birthday, byte[] code,
			byte[] address, byte[] agency, byte[] start_date, byte[] end_date,
			String packagePath) throws UnsupportedEncodingException {

		if (!isOpen())
			return -12;

		long nLength = 0;
		int ret = 0, i;

		byte[] pReadBlock = new byte[1300];

		if ((ret = PICC_Reader_ID_Request()) != 0) {
			return -2;
		}

		if ((ret = PICC_Reader_ID_Select()) != 0) {
			return -4;
		}

		// At least 1279 bytes are needed, since the photo occupies bytes 256 to 1279.
		if ((nLength = readIdBlock(pReadBlock)) < 1279) {
			return -4;
		}

		byte[] pbyCardtype = new byte[2];
		System.arraycopy(pReadBlock, 248, pbyCardtype, 0, 2);

		if ((pbyCardtype[0] == 'I') || (pbyCardtype[0] == 'J')) {
			return -2;
		} else {
			byte[] nametmp = new byte[32];
			// FF FE is the UTF-16 little-endian byte order mark, put in front of the 30 raw name
			// bytes so name holds 32 self-describing bytes.
			nametmp[0] = (byte) 0xff;
			nametmp[1] = (byte) 0xfe;
			System.arraycopy(pReadBlock, 0, nametmp, 2, 30);
			System.arraycopy(nametmp, 0, name, 0, 32);

			byte[] sexCode = new byte[2];
			byte[] bufSex = null;
			// The sex code is one UTF-16LE digit, so only its first byte is compared.
			System.arraycopy(pReadBlock, 30, sexCode, 0, 2);
			if (sexCode[0] == '1') {
				bufSex = "男".getBytes("Unicode");
			} else if (sexCode[0] == '2') {
				bufSex = "女".getBytes("Unicode");
			} else {
				bufSex = "其他".getBytes("Unicode");
			}

			System.arraycopy(bufSex, 0, gender, 0, bufSex.length);

			byte[] tmpFolk = new byte[4];
			byte[] folkCode = new byte[2];
			System.arraycopy(pReadBlock, 32, tmpFolk, 0, 4);
			// The card stores digits as UTF-16LE, so taking every other byte keeps the ASCII
			// digits. Example: bytes '0',0,'5',0 give "05", which parses to 5 and selects
			// nation[5].
			for (i = 0; i < 2; i++) {
				folkCode[i] = tmpFolk[2 * i];
			}
			// A non-digit code makes Integer.parseInt throw NumberFormatException out of this
			// method.
			ret = Integer.parseInt(new String(folkCode), 10);
			// Codes outside 1 to 56 leave folk unchanged.
			if ((ret > 0) && (ret < 57)) {
				byte[] folkTmp = nation[ret].getBytes("Unicode");
				System.arraycopy(folkTmp, 0, folk, 0, folkTmp.length);
			}

			byte[] tmpBirthday = new byte[16];
			byte[] birthdayCode = new byte[8];
			System.arraycopy(pReadBlock, 36, tmpBirthday, 0, 16);
			for (i = 0; i < 8; i++) {
				birthdayCode[i] = tmpBirthday[2 * i];
			}
			byte[] birthdayTmp = new String(birthdayCode).getBytes("Unicode");
			System.arraycopy(birthdayTmp, 0, birthday, 0, birthdayTmp.length);

			byte[] addressTmp = new byte[72];
			// Address: 70 raw bytes with the FF FE mark in front, filling 72 bytes.
			addressTmp[0] = (byte) 0xff;
			addressTmp[1] = (byte) 0xfe;
			System.arraycopy(pReadBlock, 52, addressTmp, 2, 70);
			System.arraycopy(addressTmp, 0, address, 0, 72);

			byte[] tmpId = new byte[36];
			byte[] codeTmp = new byte[18];
			System.arraycopy(pReadBlock, 122, tmpId, 0, 36);
			// Keeps the low byte of each of the 18 UTF-16LE characters of the ID number.
			for (i = 0; i < 18; i++) {
				codeTmp[i] = tmpId[2 * i];
			}
			byte[] codeid = new String(codeTmp).getBytes("Unicode");
			System.arraycopy(codeid, 0, code, 0, codeid.length);

			byte[] department = new byte[32];
			department[0] = (byte) 0xff;
			department[1] = (byte) 0xfe;
			System.arraycopy(pReadBlock, 158, department, 2, 30);
			System.arraycopy(department, 0, agency, 0, 32);

			byte[] startDateCode = new byte[16];
			byte[] startdate = new byte[8];
			System.arraycopy(pReadBlock, 188, startDateCode, 0, 16);
			for (i = 0; i < 8; i++) {
				startdate[i] = startDateCode[2 * i];
			}
			byte[] bStartdate = new String(startdate).getBytes("Unicode");
			System.arraycopy(bStartdate, 0, start_date, 0, bStartdate.length);

			byte[] endDateCode = new byte[16];
			byte[] enddate = new byte[8];
			System.arraycopy(pReadBlock, 204, endDateCode, 0, 16);
			for (i = 0; i < 8; i++) {
				enddate[i] = endDateCode[2 * i];
			}
			byte[] bEnddate = new String(enddate).getBytes("Unicode");
			System.arraycopy(bEnddate, 0, end_date, 0, bEnddate.length);

			// 照片
			byte[] wlt_buf = new byte[1025];
			byte[] bmpFsBuf = new byte[40000];

			Arrays.fill(wlt_buf, (byte) 0);
			Arrays.fill(bmpFsBuf, (byte) 0);
			System.arraycopy(pReadBlock, 256, wlt_buf, 0, 1024);

			String libPath = "/data/data/" + packagePath + "/lib/libwlt2bmp.so";
			// wltTobmp writes the decoded photo into bmpFsBuf and returns 1 on success. Any other
			// value skips the bitmap and still returns 0.
			ret = wltTobmp(wlt_buf, bmpFsBuf, libPath);
			if (1 == ret) {
				// Swaps byte i with byte 38555-i for the first 19278 bytes, which reverses all
				// 38556 bytes. That equals 126 rows of 102 pixels at 3 bytes each.
				for (i = 0; i < 19278; i++) {
					byte val = bmpFsBuf[i];
					bmpFsBuf[i] = bmpFsBuf[38555 - i];
					bmpFsBuf[38555 - i] = val;
				}

				// Then reverses the 306 bytes inside each row. The rows stay in reversed order,
				// left-to-right order is restored, and each pixel's three bytes end up reversed.
				for (i = 0; i < 126; i++) {
					for (int j = 0; j < 153; j++) {
						byte val = bmpFsBuf[j + i * 102 * 3];
						bmpFsBuf[j + i * 102 * 3] = bmpFsBuf[305 - j + i * 102
								* 3];
						bmpFsBuf[305 - j + i * 102 * 3] = val;
					}
				}

				// bmpFileData must hold 38556 bytes.
				System.arraycopy(bmpFsBuf, 0, bmpFileData, 0, 38556);

				return 0;
			}

			return 0;
		}
	}

	/**
	 * Reads the 0xB5 block, which must be at least 2300 bytes. It resets the shared buffers and
	 * flags first, then splits the block into the finger flag, text fields, photo and fingerprint,
	 * and sets IDCardType from the type letter. Returns -2 or -4 on request, select or length
	 * failure, and 0 otherwise.
	 */
	public int PICC_ReadIDCardMsgFP(String packagePath) {
		if (!isOpen())
			return -12;

		int ret = 0, rlen = 0;
		Arrays.fill(idBuf, (byte) 0);
		Arrays.fill(wltBuf, (byte) 0);
		Arrays.fill(fingerPrint, (byte) 0);
		// The shared state is cleared before any read, so a failed call leaves empty fields and
		// type 0, not data from an older card.
		fp_exist_flg = 0;
		IDCardType = 0;

		byte[] pReadBlock = new byte[2500];

		if ((ret = PICC_Reader_ID_Request()) != 0) {
			return -2;
		}

		if ((ret = PICC_Reader_ID_Select()) != 0) {
			return -4;
		}

		rlen = (int) readIdBlockAlt(pReadBlock);

		if (rlen < 2300)
			return -4;

		// Built from the first two bytes as high and low byte. Example: 0x04, 0x00 gives 1024.
		fp_exist_flg = (pReadBlock[0] << 8) + pReadBlock[1];

		// The text starts two bytes in, right after the finger flag, so every later part is
		// shifted by 2.
		System.arraycopy(pReadBlock, 2, idBuf, 0, 256);
		System.arraycopy(pReadBlock, 258, wltBuf, 0, 1024);
		System.arraycopy(pReadBlock, 1282, fingerPrint, 0, 1024);

		IDCardType = 0;
		byte[] pbyCardtype = new byte[2];
		System.arraycopy(idBuf, 248, pbyCardtype, 0, 2);
		// 0x49 is 'I' and 0x4A is 'J'. Any other letter keeps type 0.
		if (pbyCardtype[0] == 0x49)
			IDCardType = 1;

		if (pbyCardtype[0] == 0x4A)
			IDCardType = 2;

		return 0;
	}

	/**
	 * Same as PICC_ReadIDCardMsgFP but reads the 0xB4 block, which needs at least 0x500 (1280)
	 * bytes and carries no flag or fingerprint. Text and photo start at offsets 0 and 256.
	 */
	public int PICC_ReadIDCardMsg(String packagePath) {
		if (!isOpen())
			return -12;

		int ret = 0, rlen = 0;
		Arrays.fill(idBuf, (byte) 0);
		Arrays.fill(wltBuf, (byte) 0);
		Arrays.fill(fingerPrint, (byte) 0);
		fp_exist_flg = 0;
		IDCardType = 0;

		byte[] pReadBlock = new byte[2500];

		if ((ret = PICC_Reader_ID_Request()) != 0) {
			return -2;
		}

		if ((ret = PICC_Reader_ID_Select()) != 0) {
			return -4;
		}

		rlen = (int) readIdBlock(pReadBlock);

		if (rlen < 0x500)
			return -4;

		fp_exist_flg = 0;

		System.arraycopy(pReadBlock, 0, idBuf, 0, 256);
		System.arraycopy(pReadBlock, 256, wltBuf, 0, 1024);
		Arrays.fill(fingerPrint, (byte) 0);

		IDCardType = 0;
		byte[] pbyCardtype = new byte[2];
		System.arraycopy(idBuf, 248, pbyCardtype, 0, 2);

		if (pbyCardtype[0] == 0x49)
			IDCardType = 1;

		if (pbyCardtype[0] == 0x4A)
			IDCardType = 2;

		return 0;
	}

	/**
	 * Returns the internal array itself, so the next ID read changes what the caller holds.
	 */
	public byte[] getWlt() {
		return wltBuf;
	}

	/**
	 * Decodes 30 bytes (15 UTF-16LE characters) from offset 0 for types 0 and 2, or from offset
	 * 158 for type 1, with spaces removed. Other types return null.
	 */
	public String getName() {
		byte[] bufName = new byte[30];
		String name = null;
		if (IDCardType == 0x00 || IDCardType == 0x02) {
			System.arraycopy(idBuf, 0, bufName, 0, 30);
			try {
				name = new String(bufName, "UTF-16LE");
				name = name.replace(" ", "");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		if (IDCardType == 0x01) {
			System.arraycopy(idBuf, 158, bufName, 0, 30);
			try {
				name = new String(bufName, "UTF-16LE");
				name = name.replace(" ", "");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return name;
	}

	/**
	 * Type 1 only: 120 bytes (60 characters) from offset 0 with spaces removed.
	 */
	public String getEnName() {
		byte[] bufName = new byte[120];
		String name = null;
		if (IDCardType == 0x01) {
			System.arraycopy(idBuf, 0, bufName, 0, 120);
			try {
				name = new String(bufName, "UTF-16LE");
				name = name.replace(" ", "");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return name;
	}

	/**
	 * Type 1 only: three UTF-16LE characters from offset 152.
	 */
	public String getNationalityCode() {
		byte[] bufName = new byte[6];
		String CZGJDMStr = null;
		if (IDCardType == 0x01) {
			System.arraycopy(idBuf, 152, bufName, 0, 6);
			try {
				CZGJDMStr = new String(bufName, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			CZGJDMStr.replace(" ", "");
		}
		return CZGJDMStr;
	}

	/**
	 * Reads the two-byte sex field at offset 30, or at 120 for type 1, and maps its first
	 * character with sexCodeToText. Other types return null.
	 */
	public String getSex() {
		byte[] bufName = new byte[2];
		String sex = null;
		if (IDCardType == 0x00 || IDCardType == 0x02) {
			System.arraycopy(idBuf, 30, bufName, 0, 2);
			// Decoded with the platform default charset, so the ASCII digit in the low byte
			// becomes the first character.
			String sexcode = new String(bufName);
			sex = sexCodeToText(sexcode);
		}
		if (IDCardType == 0x01) {
			System.arraycopy(idBuf, 120, bufName, 0, 2);
			String sexcode = new String(bufName);
			sex = sexCodeToText(sexcode);
		}
		return sex;
	}

	/**
	 * Type 0 only: decodes two UTF-16LE characters at offset 32 and maps the code to a name. 97
	 * and 98 have their own names, and any other code gives 未知. Types 1 and 2 return null.
	 */
	public String getNation() {
		byte[] bufName = new byte[4];
		String nation = null;
		String Code = null;
		if (IDCardType == 0x00) {
			System.arraycopy(idBuf, 32, bufName, 0, 4);
			try {
				Code = new String(bufName, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (Code.equals("01"))
				nation = "汉";
			else if (Code.equals("02"))
				nation = "蒙古";
			else if (Code.equals("03"))
				nation = "回";
			else if (Code.equals("04"))
				nation = "藏";
			else if (Code.equals("05"))
				nation = "维吾尔";
			else if (Code.equals("06"))
				nation = "苗";
			else if (Code.equals("07"))
				nation = "彝";
			else if (Code.equals("08"))
				nation = "壮";
			else if (Code.equals("09"))
				nation = "布依";
			else if (Code.equals("10"))
				nation = "朝鲜";
			else if (Code.equals("11"))
				nation = "满";
			else if (Code.equals("12"))
				nation = "侗";
			else if (Code.equals("13"))
				nation = "瑶";
			else if (Code.equals("14"))
				nation = "白";
			else if (Code.equals("15"))
				nation = "土家";
			else if (Code.equals("16"))
				nation = "哈尼";
			else if (Code.equals("17"))
				nation = "哈萨克";
			else if (Code.equals("18"))
				nation = "傣";
			else if (Code.equals("19"))
				nation = "黎";
			else if (Code.equals("20"))
				nation = "傈僳";
			else if (Code.equals("21"))
				nation = "佤";
			else if (Code.equals("22"))
				nation = "畲";
			else if (Code.equals("23"))
				nation = "高山";
			else if (Code.equals("24"))
				nation = "拉祜";
			else if (Code.equals("25"))
				nation = "水";
			else if (Code.equals("26"))
				nation = "东乡";
			else if (Code.equals("27"))
				nation = "纳西";
			else if (Code.equals("28"))
				nation = "景颇";
			else if (Code.equals("29"))
				nation = "柯尔克孜";
			else if (Code.equals("30"))
				nation = "土";
			else if (Code.equals("31"))
				nation = "达斡尔";
			else if (Code.equals("32"))
				nation = "仫佬";
			else if (Code.equals("33"))
				nation = "羌";
			else if (Code.equals("34"))
				nation = "布朗";
			else if (Code.equals("35"))
				nation = "撒拉";
			else if (Code.equals("36"))
				nation = "毛南";
			else if (Code.equals("37"))
				nation = "仡佬";
			else if (Code.equals("38"))
				nation = "锡伯";
			else if (Code.equals("39"))
				nation = "阿昌";
			else if (Code.equals("40"))
				nation = "普米";
			else if (Code.equals("41"))
				nation = "塔吉克";
			else if (Code.equals("42"))
				nation = "怒";
			else if (Code.equals("43"))
				nation = "乌孜别克";
			else if (Code.equals("44"))
				nation = "俄罗斯";
			else if (Code.equals("45"))
				nation = "鄂温克";
			else if (Code.equals("46"))
				nation = "德昂";
			else if (Code.equals("47"))
				nation = "保安";
			else if (Code.equals("48"))
				nation = "裕固";
			else if (Code.equals("49"))
				nation = "京";
			else if (Code.equals("50"))
				nation = "塔塔尔";
			else if (Code.equals("51"))
				nation = "独龙";
			else if (Code.equals("52"))
				nation = "鄂伦春";
			else if (Code.equals("53"))
				nation = "赫哲";
			else if (Code.equals("54"))
				nation = "门巴";
			else if (Code.equals("55"))
				nation = "珞巴";
			else if (Code.equals("56"))
				nation = "基诺";
			else if (Code.equals("97"))
				nation = "其他";
			else if (Code.equals("98"))
				nation = "外国血统中国籍人士";
			else
				nation = "未知";
		}

		return nation;
	}

	/**
	 * Eight UTF-16LE characters from offset 36 for types 0 and 2, or from 220 for type 1.
	 */
	public String getBirth() {
		byte[] bufName = new byte[16];
		String birth = null;
		if (IDCardType == 0x02 || IDCardType == 0x00) {
			System.arraycopy(idBuf, 36, bufName, 0, 16);
			try {
				birth = new String(bufName, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if (IDCardType == 0x01) {
			System.arraycopy(idBuf, 220, bufName, 0, 16);
			try {
				birth = new String(bufName, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return birth;
	}

	/**
	 * Types 0 and 2 only: 35 characters from offset 52 with spaces removed.
	 */
	public String getAddress() {
		byte[] bufName = new byte[70];
		String address = null;
		if (IDCardType == 0x02 || IDCardType == 0x00) {
			System.arraycopy(idBuf, 52, bufName, 0, 70);
			try {
				address = new String(bufName, "UTF-16LE");
				address = address.replace(" ", "");
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}
		}
		return address;
	}

	/**
	 * 18 characters from offset 122 for types 0 and 2. For type 1, 15 characters from the same
	 * offset.
	 */
	public String getIDNo() {
		String ID = null;
		if (IDCardType == 0x02 || IDCardType == 0x00) {
			byte[] bufName = new byte[36];
			System.arraycopy(idBuf, 122, bufName, 0, 36);
			try {
				ID = new String(bufName, "UTF-16LE");

			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}
		}
		if (IDCardType == 0x01) {
			byte[] bufName = new byte[30];
			System.arraycopy(idBuf, 122, bufName, 0, 30);
			try {
				ID = new String(bufName, "UTF-16LE");

			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}
		}
		return ID;
	}

	/**
	 * Types 0 and 2 only: 15 characters from offset 158 with spaces removed.
	 */
	public String getDepartment() {
		byte[] bufName = new byte[30];
		String department = null;
		if (IDCardType == 0x02 || IDCardType == 0x00) {
			System.arraycopy(idBuf, 158, bufName, 0, 30);
			try {
				department = new String(bufName, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}
			department = department.replace(" ", "");
		}
		return department;
	}

	/**
	 * Eight characters from offset 188, the same for all three card types.
	 */
	public String getEffectDate() {
		byte[] bufName = new byte[16];
		String effectDate = null;
		if (IDCardType == 0x02 || IDCardType == 0x00 || IDCardType == 0x01) {
			System.arraycopy(idBuf, 188, bufName, 0, 16);
			try {
				effectDate = new String(bufName, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return effectDate;
	}

	/**
	 * Eight characters from offset 204 for all three card types. Both branches decode the same
	 * way.
	 */
	public String getExpireDate() {
		byte[] bufName = new byte[16];
		String expireDate = null;
		if (IDCardType == 0x02 || IDCardType == 0x00 || IDCardType == 0x01) {
			System.arraycopy(idBuf, 204, bufName, 0, 16);
			if ((bufName[0] >= '0') && (bufName[0] <= '9')) {
				try {
					expireDate = new String(bufName, "UTF-16LE");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				try {
					expireDate = new String(bufName, "UTF-16LE");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return expireDate;
	}

	/**
	 * Type 2 only: nine characters from offset 220.
	 */
	public String getTXZHM() {
		byte[] bufName = new byte[18];
		String TXZHM = null;
		if (IDCardType == 0x02) {
			System.arraycopy(idBuf, 220, bufName, 0, 18);
			try {
				TXZHM = new String(bufName, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}
		}
		return TXZHM;
	}

	/**
	 * Type 2 only: two characters from offset 238.
	 */
	public String getTXZQFCS() {
		byte[] bufName = new byte[4];
		String TXZQFCS = null;
		if (IDCardType == 0x02) {
			System.arraycopy(idBuf, 238, bufName, 0, 4);
			try {
				TXZQFCS = new String(bufName, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}
		}
		return TXZQFCS;
	}

	/**
	 * Decodes the stored photo with wltTobmp and applies the same whole-buffer and per-row
	 * reversal as parseIdCardInfo, then copies the 38556 bytes into bmpBuf. If decoding fails, the
	 * last bmpBuf contents are returned unchanged.
	 */
	public byte[] getBmpfileData(String packagePath) {
		int ret = 0, i;
		byte[] wlt_buf = new byte[1025];
		byte[] bmpFsBuf = new byte[38872];

		Arrays.fill(wlt_buf, (byte) 0);
		System.arraycopy(wltBuf, 0, wlt_buf, 0, 1024);

		String libPath = "/data/data/" + packagePath + "/lib/libwlt2bmp.so";
		ret = wltTobmp(wltBuf, bmpFsBuf, libPath);
		if (1 == ret) {
			for (i = 0; i < 19278; i++) {
				byte val = bmpFsBuf[i];
				bmpFsBuf[i] = bmpFsBuf[38555 - i];
				bmpFsBuf[38555 - i] = val;
			}

			for (i = 0; i < 126; i++) {
				for (int j = 0; j < 153; j++) {
					byte val = bmpFsBuf[j + i * 102 * 3];
					bmpFsBuf[j + i * 102 * 3] = bmpFsBuf[305 - j + i * 102 * 3];
					bmpFsBuf[305 - j + i * 102 * 3] = val;
				}
			}

			// Clearing first leaves zeros in bmpBuf beyond the 38556 copied bytes.
			Arrays.fill(bmpBuf, (byte) 0);
			System.arraycopy(bmpFsBuf, 0, bmpBuf, 0, 38556);
		}
		return bmpBuf;
	}

	/**
	 * Passes the stored photo bytes to ByteCodec.decodeWlt.
	 */
	public Bitmap getBmpfile() {
		if (wltBuf == null)
			return null;

		return ByteCodec.decodeWlt(wltBuf);
	}

	/**
	 * Same decode for photo bytes supplied by the caller. Null input returns null.
	 */
	public Bitmap decodeBmp(byte[] src) {
		if (src == null)
			return null;

		return ByteCodec.decodeWlt(src);
	}

	/**
	 * Returns the internal array, which is all zeros unless PICC_ReadIDCardMsgFP filled it.
	 */
	public byte[] getFingerPrint() {
		return fingerPrint;
	}

	/**
	 * Returns the two-byte value stored by PICC_ReadIDCardMsgFP, or 0 after any other read.
	 */
	public int IsFingerExist() {
		return fp_exist_flg;
	}

	/**
	 * -1 before the first ID read, then 0, 1 or 2 from the card type letter.
	 */
	public int GetCardType() {
		return IDCardType;
	}

	/**
	 * 民族代码转民族名称
	 */
	private static String nationCodeToName(String nationalityCode) {
		// Same code-to-name table as getNation, returning 未知 for codes not listed.
		if (nationalityCode.equals("01"))
			return "汉";
		else if (nationalityCode.equals("02"))
			return "蒙古";
		else if (nationalityCode.equals("03"))
			return "回";
		else if (nationalityCode.equals("04"))
			return "藏";
		else if (nationalityCode.equals("05"))
			return "维吾尔";
		else if (nationalityCode.equals("06"))
			return "苗";
		else if (nationalityCode.equals("07"))
			return "彝";
		else if (nationalityCode.equals("08"))
			return "壮";
		else if (nationalityCode.equals("09"))
			return "布依";
		else if (nationalityCode.equals("10"))
			return "朝鲜";
		else if (nationalityCode.equals("11"))
			return "满";
		else if (nationalityCode.equals("12"))
			return "侗";
		else if (nationalityCode.equals("13"))
			return "瑶";
		else if (nationalityCode.equals("14"))
			return "白";
		else if (nationalityCode.equals("15"))
			return "土家";
		else if (nationalityCode.equals("16"))
			return "哈尼";
		else if (nationalityCode.equals("17"))
			return "哈萨克";
		else if (nationalityCode.equals("18"))
			return "傣";
		else if (nationalityCode.equals("19"))
			return "黎";
		else if (nationalityCode.equals("20"))
			return "傈僳";
		else if (nationalityCode.equals("21"))
			return "佤";
		else if (nationalityCode.equals("22"))
			return "畲";
		else if (nationalityCode.equals("23"))
			return "高山";
		else if (nationalityCode.equals("24"))
			return "拉祜";
		else if (nationalityCode.equals("25"))
			return "水";
		else if (nationalityCode.equals("26"))
			return "东乡";
		else if (nationalityCode.equals("27"))
			return "纳西";
		else if (nationalityCode.equals("28"))
			return "景颇";
		else if (nationalityCode.equals("29"))
			return "柯尔克孜";
		else if (nationalityCode.equals("30"))
			return "土";
		else if (nationalityCode.equals("31"))
			return "达斡尔";
		else if (nationalityCode.equals("32"))
			return "仫佬";
		else if (nationalityCode.equals("33"))
			return "羌";
		else if (nationalityCode.equals("34"))
			return "布朗";
		else if (nationalityCode.equals("35"))
			return "撒拉";
		else if (nationalityCode.equals("36"))
			return "毛南";
		else if (nationalityCode.equals("37"))
			return "仡佬";
		else if (nationalityCode.equals("38"))
			return "锡伯";
		else if (nationalityCode.equals("39"))
			return "阿昌";
		else if (nationalityCode.equals("40"))
			return "普米";
		else if (nationalityCode.equals("41"))
			return "塔吉克";
		else if (nationalityCode.equals("42"))
			return "怒";
		else if (nationalityCode.equals("43"))
			return "乌孜别克";
		else if (nationalityCode.equals("44"))
			return "俄罗斯";
		else if (nationalityCode.equals("45"))
			return "鄂温克";
		else if (nationalityCode.equals("46"))
			return "德昂";
		else if (nationalityCode.equals("47"))
			return "保安";
		else if (nationalityCode.equals("48"))
			return "裕固";
		else if (nationalityCode.equals("49"))
			return "京";
		else if (nationalityCode.equals("50"))
			return "塔塔尔";
		else if (nationalityCode.equals("51"))
			return "独龙";
		else if (nationalityCode.equals("52"))
			return "鄂伦春";
		else if (nationalityCode.equals("53"))
			return "赫哲";
		else if (nationalityCode.equals("54"))
			return "门巴";
		else if (nationalityCode.equals("55"))
			return "珞巴";
		else if (nationalityCode.equals("56"))
			return "基诺";
		else if (nationalityCode.equals("97"))
			return "其他";
		else if (nationalityCode.equals("98"))
			return "外国血统中国籍人士";
		else
			return "未知";
	}

	/**
	 * 性别代码 0-未知 1-男 2-女 9-未说明 其他-未定义
	 * 
	 * @return 性别文字描述
	 */
	private static String sexCodeToText(String sexcode) {
		// Only the first character is examined, so the string must not be empty.
		if ('0' == sexcode.charAt(0))
			return "未知";
		else if ('1' == sexcode.charAt(0))
			return "男";
		else if ('2' == sexcode.charAt(0))
			return "女";
		else if ('9' == sexcode.charAt(0))
			return "未说明";
		else
			return "未定义";
	}

	/**
	 * Reads the 0xB4 block and writes the 18-digit ID number into code as "Unicode" charset bytes.
	 * Unlike parseIdCardInfo, it accepts any block length that is not negative. Returns -12, -2 or
	 * -4 on failure and 0 otherwise.
	 */
	private int readIdNumber(byte[] code) throws UnsupportedEncodingException {
		if (!isOpen())
			return -12;

		int ret = 0;
		int nLength = 0;

		byte[] pReadBlock = new byte[1300];

		if ((ret = PICC_Reader_ID_Request()) != 0) {
			return -2;
		}

		if ((ret = PICC_Reader_ID_Select()) != 0) {
			return -4;
		}

		if ((nLength = (int) readIdBlock(pReadBlock)) < 0)
			return -4;

		byte[] tmpId = new byte[36];
		byte[] codeTmp = new byte[18];
		System.arraycopy(pReadBlock, 122, tmpId, 0, 36);
		for (int i = 0; i < 18; i++) {
			codeTmp[i] = tmpId[2 * i];
		}
		byte[] codeid = new String(codeTmp).getBytes("Unicode");
		System.arraycopy(codeid, 0, code, 0, codeid.length);

		return 0;
	}

	/**
	 * Sends 0x12 and copies eight UID bytes from reply offset 6. Returns a positive status byte as
	 * is, -100 for a bad header, or 0.
	 */
	public int PICC_Reader_ID_ReadUID(byte[] buf) {
		if (!isOpen())
			return -12;

		byte[] byRcvBuf = new byte[0xff];
		byte[] bySendBuf = new byte[0xff];
		byte[] tmp = new byte[0xff];
		int nLen = 0;

		Arrays.fill(tmp, (byte) 0);
		bySendBuf[0] = (byte) 0x12;

		nLen = pklen(bySendBuf, 1, tmp);
		dev.send(tmp, 33);
		dev.receive(byRcvBuf, 33);

		if ((2 == byRcvBuf[1]) && (byRcvBuf[2] == 0x02)) {
			if (byRcvBuf[3] > 0)
				return byRcvBuf[3];
			for (int i = 0; i < 8; i++) {
				buf[i] = byRcvBuf[i + 6];
			}
		} else
			return -100;
		return 0;
	}

	/**
	 * Forwards to the native reader and returns its result unchanged.
	 */
	public int iReadSiCard(byte CardType, byte[] Datenr) {
		return iReadSSSECardTY(CardType, Datenr);
	}

	private static int alwaysZeroA() {
		return 0;
	}

	private static int alwaysZeroB() {
		return 0;
	}

	private static int alwaysZeroC() {
		return 0;
	}

	/**
	 * Turns each pair of hex digits into one byte. Example: "1A2B" gives {0x1A, 0x2B}. An
	 * odd-length string throws StringIndexOutOfBoundsException on the last pair.
	 */
	private static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		int i;
		for (i = 0; i < hex.length(); i += 2)
			bytes[i / 2] = Integer.valueOf(hex.substring(i, i + 2), 16)
					.byteValue();
		return bytes;
	}

	/**
	 * Two uppercase hex digits per byte, with negative bytes shifted into 0 to 255 first. Example:
	 * {0x0F, (byte) 0xA0} gives "0FA0".
	 */
	private static String bytesToHex(byte[] inbytes) {
		if (inbytes == null) {
			return "null";
		}
		int off = 0;
		int len = inbytes.length;
		StringBuilder sb = new StringBuilder();
		if (inbytes == null) {
			return "null";
		}
		for (int i = off; i < len + off; i++) {
			int bt = inbytes[i];
			if (bt < 0)
				bt += 256;
			if (bt < 16)
				sb.append("0");
			sb.append(Integer.toString(bt, 16));
		}

		return sb.toString().toUpperCase();
	}

	/**
	 * Same conversion over len bytes counted from index 0.
	 */
	private static String bytesToHex(byte[] inbytes, int off, int len) {
		if (inbytes == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			int bt = inbytes[i];
			if (bt < 0)
				bt += 256;
			if (bt < 16)
				sb.append("0");
			sb.append(Integer.toString(bt, 16));
		}

		return sb.toString().toUpperCase();
	}

	/**
	 * Forwards to the native reader and returns its result unchanged.
	 */
	public int ireadBankCardNo(byte scrType, byte[] appDateTime) {
		return iReadBankCardNo(scrType, appDateTime);
	}

	/**
	 * Each argument is one ASCII hex digit decoded with Byte.decode. The top value is shifted left
	 * four bits and XORed with the bottom. Example: '3' and 'F' give 0x3F. A non-hex character
	 * throws NumberFormatException.
	 */
	private static byte combineHexNibbles(byte top, byte bot) {
		return (byte) ((byte) (Byte.decode("0x" + new String(new byte[] { top }))
				.byteValue() << 4) ^ Byte.decode(
				"0x" + new String(new byte[] { bot })).byteValue());
	}

	/**
	 * Uses the platform-default bytes of src, so it expects ASCII hex. An odd final digit is
	 * dropped: "A1B" gives {0xA1}.
	 */
	public byte[] HexString2Bytes(String src) {
		byte[] ret = new byte[src.length() / 2];
		byte[] tmp = src.getBytes();
		for (int i = 0; i < src.length() / 2; i++) {
			ret[i] = combineHexNibbles(tmp[i << 1], tmp[(i << 1) + 1]);
		}
		return ret;
	}

	/**
	 * Example: 0xA5 is -91 as a byte. Masking keeps the sign bits, so the shift gives -6, which
	 * nibbleToHexChar turns into 'A', and the output is "A5".
	 */
	public String arrayByteToString(byte[] src, int len) {
		String returnStr = "";
		for (int i = 0; i < len; i++) {
			returnStr = returnStr
					+ nibbleToHexChar((byte) ((src[i] & ~0x0F) >> 4))
					+ nibbleToHexChar((byte) (src[i] & 0x0F));
		}
		return returnStr;
	}

	/**
	 * Formats the low byte of n as two hex digits. Example: 0x3C gives "3C".
	 */
	private static String intToHex(int n) {
		byte g0 = (byte) ((n & ~0x0F) >> 4);
		byte g1 = (byte) (n & 0x0F);
		StringBuffer buffer = new StringBuffer();

		buffer.append(nibbleToHexChar(g0));
		buffer.append(nibbleToHexChar(g1));
		return buffer.toString();
	}

	/**
	 * Maps 0 to 9 to '0'..'9' and 10 to 15 to 'A'..'F'.
	 */
	private static char nibbleToHexChar(byte nibble) {
		int n = Byte.valueOf(nibble).intValue();
		// Values from -16 to -1 come from sign-extended shifts, and adding 16 brings them into 0
		// to 15.
		if (n < 0)
			n = n + 16;
		if (n >= 0 && n <= 9)
			return (char) (n + 48);
		else
			return (char) (65 + (n - 10));
	}

	/**
	 * Logs the low byte of the first length entries as two hex digits, each followed by a space.
	 */
	private static void logShorts(Short[] sourceShorts, int length) {
		String tmp = new String();
		for (int i = 0; i < length; i++) {
			tmp += String.format("%02x ",
					sourceShorts[i] & 0x00ff);
		}
		Log.i(TAG, tmp);
	}

	/**
	 * Byte[] -> int[]
	 */
	public int[] convertByteToColor(byte[] colorByte) {
		// An empty array returns null, not an empty result.
		int size = colorByte.length;
		if (size == 0) {
			return null;
		}

		// One colour per three bytes, plus one more for a partial group. Example: 4 bytes give 2
		// entries.
		int length = (size % 3 == 0) ? size / 3 : size / 3 + 1;
		int[] color = new int[length];

		// Each group becomes an opaque ARGB value. Example: 0x12, 0x34, 0x56 gives 0xFF123456.
		if (size % 3 == 0) {
			for (int i = 0; i < color.length; i++) {
				color[i] = (colorByte[i * 3] << 16 & 0x00FF0000)
						| (colorByte[i * 3 + 1] << 8 & 0x0000FF00)
						| (colorByte[i * 3 + 2] & 0x000000FF) | 0xFF000000;
			}
		} else {
			for (int i = 0; i < color.length - 1; i++) {
				color[i] = (colorByte[i * 3] << 16 & 0x00FF0000)
						| (colorByte[i * 3 + 1] << 8 & 0x0000FF00)
						| (colorByte[i * 3 + 2] & 0x000000FF) | 0xFF000000;

			}
			// The one or two bytes left over are not used, and the last entry is set to opaque
			// black.
			color[color.length - 1] = 0xFF000000;
		}
		return color;
	}
}
