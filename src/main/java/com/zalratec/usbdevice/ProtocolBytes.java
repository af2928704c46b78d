/*
 * Holds fifty-seven private static byte values in numbered fields, set once when the class loads.
 * The class is final and declares no methods or accessors, so only code inside it can read these
 * values.
 */
package com.zalratec.usbdevice;

/** 
 * 协议
 */
public final class ProtocolBytes {

    /**
     * The fields are not final, and the numbering only follows declaration order.
     */
    private static byte tableByte01 = (byte) 0xB2;
    private static byte tableByte02 = (byte) 0x72;
    private static byte tableByte03 = (byte) 0x82;
    private static byte tableByte04 = (byte) 0x87;
    private static byte tableByte05 = (byte) 0x41;
    private static byte tableByte06 = (byte) 0x41;
    private static byte tableByte07 = (byte) 0x42;
    private static byte tableByte08 = (byte) 0x85;
    private static byte tableByte09 = (byte) 0x42;
    private static byte tableByte10 = (byte) 0x88;
    private static byte tableByte11 = (byte) 0xB4;
    private static byte tableByte12 = (byte) 0x12;
    private static byte tableByte13 = (byte) 0x30;
    private static byte tableByte14 = (byte) 0xB3;
    private static byte tableByte15 = (byte) 0x86;
    private static byte tableByte16 = (byte) 0x4E;
    private static byte tableByte17 = (byte) 0x74;
    private static byte tableByte18 = (byte) 0x7A;
    private static byte tableByte19 = (byte) 0x73;
    private static byte tableByte20 = (byte) 0x44;
    private static byte tableByte21 = (byte) 0x46;
    private static byte tableByte22 = (byte) 0x47;
    private static byte tableByte23 = (byte) 0x90;
    private static byte tableByte24 = (byte) 0x91;
    private static byte tableByte25 = (byte) 0x92;
    private static byte tableByte26 = (byte) 0x93;
    private static byte tableByte27 = (byte) 0x94;
    private static byte tableByte28 = (byte) 0x95;
    private static byte tableByte29 = (byte) 0x96;
    private static byte tableByte30 = (byte) 0x50;
    private static byte tableByte31 = (byte) 0x51;
    private static byte tableByte32 = (byte) 0x52;
    private static byte tableByte33 = (byte) 0x53;
    private static byte tableByte34 = (byte) 0x54;
    private static byte tableByte35 = (byte) 0x55;
    private static byte tableByte36 = (byte) 0x56;
    private static byte tableByte37 = (byte) 0x57;
    private static byte tableByte38 = (byte) 0x58;
    private static byte tableByte39 = (byte) 0x60;
    private static byte tableByte40 = (byte) 0x61;
    private static byte tableByte41 = (byte) 0x62;
    private static byte tableByte42 = (byte) 0x63;
    private static byte tableByte43 = (byte) 0x64;
    private static byte tableByte44 = (byte) 0x65;
    private static byte tableByte45 = (byte) 0x66;
    private static byte tableByte46 = (byte) 0x67;
    private static byte tableByte47 = (byte) 0x68;
    private static byte tableByte48 = (byte) 0xC0;
    private static byte tableByte49 = (byte) 0xC1;
    private static byte tableByte50 = (byte) 0xC2;
    private static byte tableByte51 = (byte) 0xC3;
    private static byte tableByte52 = (byte) 0xC4;
    private static byte tableByte53 = (byte) 0xC5;
    private static byte tableByte54 = (byte) 0xC6;
    private static byte tableByte55 = (byte) 0xC7;
    private static byte tableByte56 = (byte) 0xC8;
    private static byte tableByte57 = (byte) 0xA8;
}
