/*
 * Declares six no-argument callbacks: one for each kind of card or code found, plus one for no
 * card.
 */
package com.zalratec.usbdevice;

/** 
 * 找卡回调接口
 */
public interface DeviceFindCardCallBack {
    void ID_Card();
    void PICC_Card();    
    void ICC_Card();    
    void MAG_Card();    
    void QRCode();
    void NoCard();  
}
