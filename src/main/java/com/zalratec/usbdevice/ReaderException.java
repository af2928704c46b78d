/*
 * Exception whose message carries a code and a text joined by a separator, which the private
 * constructor splits into two fields.
 */
package com.zalratec.usbdevice;

/** 
 * 自定义异常
 */
public final class ReaderException extends Exception {

    private static final long serialVersionUID = -8288983354637730534L;
    
    private String errorCode   = null;
    private String errorMessage= null;

    private ReaderException(String msg) {
        super(msg);
        // msg must contain a comma or the second marker, because otherwise end stays -1 and
        // substring throws StringIndexOutOfBoundsException. For example, "E01,Timeout" gives code
        // "E01" and message "Timeout".
        int end = msg.indexOf(",");
        if (end == -1) {
              end = msg.indexOf("\ufffd\ufffd");
        }
        errorCode = msg.substring(0, end);
        errorMessage = msg.substring(end + 1);

    }
    private String getErrorCode() {
        return errorCode;
    }
    private String getErrorMessage() {
        return errorMessage;
    }
    @Override
    public final Throwable fillInStackTrace() {
        return super.fillInStackTrace();
    }
};
