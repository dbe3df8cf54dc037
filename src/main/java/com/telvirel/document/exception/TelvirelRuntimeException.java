/*
 * Unchecked base exception that stores a string error code beside the message and cause. The
 * constructors without a code store UNKNOWN, while the three-argument constructor stores the code
 * it is given; subclasses call that one to fix their category.
 */
package com.telvirel.document.exception;

/**
 * Base exception for all Telvirel Document API errors
 */
public class TelvirelRuntimeException extends RuntimeException {
    private final String mErrorCode;
    
    public TelvirelRuntimeException(String aMessage) {
        super(aMessage);
        mErrorCode = "UNKNOWN";
    }
    
    public TelvirelRuntimeException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
        mErrorCode = "UNKNOWN";
    }
    
    public TelvirelRuntimeException(String aErrorCode, String aMessage, Throwable aCause) {
        super(aMessage, aCause);
        mErrorCode = aErrorCode;
    }
    
    public String getErrorCode() {
        return mErrorCode;
    }
}
