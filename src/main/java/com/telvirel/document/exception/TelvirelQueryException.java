/*
 * Runtime exception that always reports error code QUERY_ERROR and passes the message and optional
 * cause to the base class.
 */
package com.telvirel.document.exception;

/**
 * Query execution exception
 */
public class TelvirelQueryException extends TelvirelRuntimeException {
    
    public TelvirelQueryException(String aMessage) {
        super("QUERY_ERROR", aMessage, null);
    }
    
    public TelvirelQueryException(String aMessage, Throwable aCause) {
        super("QUERY_ERROR", aMessage, aCause);
    }
}
