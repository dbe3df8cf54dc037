/*
 * Unlike its sibling exceptions, it sets no code of its own, so getErrorCode returns UNKNOWN for
 * it.
 */
package com.telvirel.document.exception;

/**
 * Data format or validation exception
 */
public class TelvirelDataException extends TelvirelRuntimeException {
    
    public TelvirelDataException(String aMessage) {
        super(aMessage);
    }
    
    public TelvirelDataException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
