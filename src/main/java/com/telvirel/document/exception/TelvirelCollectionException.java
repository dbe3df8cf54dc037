/*
 * Runtime exception whose constructors always tag the error code COLLECTION_ERROR, with or without
 * a cause.
 */
package com.telvirel.document.exception;

/**
 * Collection operation exception
 */
public class TelvirelCollectionException extends TelvirelRuntimeException {
    
    public TelvirelCollectionException(String aMessage) {
        super("COLLECTION_ERROR", aMessage, null);
    }
    
    public TelvirelCollectionException(String aMessage, Throwable aCause) {
        super("COLLECTION_ERROR", aMessage, aCause);
    }
}
