/*
 * Runtime exception fixed to code SCHEMA_ERROR; both constructors go through the base
 * three-argument constructor.
 */
package com.telvirel.document.exception;

/**
 * Schema operation exception
 */
public class TelvirelSchemaException extends TelvirelRuntimeException {
    
    public TelvirelSchemaException(String aMessage) {
        super("SCHEMA_ERROR", aMessage, null);
    }
    
    public TelvirelSchemaException(String aMessage, Throwable aCause) {
        super("SCHEMA_ERROR", aMessage, aCause);
    }
}
