package com.telvirel.document.exception;

/**
 * Exception thrown when a document is missing the required key field for CLIENT key generation type
 */
public class ClientKeyRequiredException extends TelvirelCollectionException {
    private final String mKeyFieldName;
    
    /**
     * The error code is inherited as COLLECTION_ERROR. The field name is kept separately, so
     * callers need not parse the message.
     */
    public ClientKeyRequiredException(String aKeyFieldName) {
        super("Key field '" + aKeyFieldName + "' is required for CLIENT key generation type but not found in document");
        this.mKeyFieldName = aKeyFieldName;
    }
    
    public String getKeyFieldName() {
        return mKeyFieldName;
    }
}
