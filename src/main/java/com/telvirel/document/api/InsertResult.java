package com.telvirel.document.api;

/**
 * Result of inserting one document.
 */
public interface InsertResult {
    /**
     * @return key of the inserted document
     */
    Object getKeyValue();

    /**
     * @return Java type of the collection's key
     */
    Class<?> getKeyType();

    /**
     * @return number of documents inserted
     */
    long getAffectedDocCount();
}
