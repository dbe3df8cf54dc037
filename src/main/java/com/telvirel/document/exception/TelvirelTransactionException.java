/*
 * Runtime exception that gives every instance the code TRANSACTION_ERROR and keeps the message and
 * any cause given.
 */
package com.telvirel.document.exception;

/**
 * Transaction management exception
 */
public class TelvirelTransactionException extends TelvirelRuntimeException {
    
    public TelvirelTransactionException(String aMessage) {
        super("TRANSACTION_ERROR", aMessage, null);
    }
    
    public TelvirelTransactionException(String aMessage, Throwable aCause) {
        super("TRANSACTION_ERROR", aMessage, aCause);
    }
}
