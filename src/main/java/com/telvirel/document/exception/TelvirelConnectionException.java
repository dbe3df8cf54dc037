/*
 * Runtime exception with the fixed code CONNECTION_ERROR; the one-argument constructor passes a
 * null cause to the base class.
 */
package com.telvirel.document.exception;

/**
 * Connection related exception
 */
public class TelvirelConnectionException extends TelvirelRuntimeException {
    
    public TelvirelConnectionException(String aMessage) {
        super("CONNECTION_ERROR", aMessage, null);
    }
    
    public TelvirelConnectionException(String aMessage, Throwable aCause) {
        super("CONNECTION_ERROR", aMessage, aCause);
    }
}
