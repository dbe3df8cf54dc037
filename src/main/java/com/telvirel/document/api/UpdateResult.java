package com.telvirel.document.api;

/**
 * Result of a replace or delete operation.
 */
@FunctionalInterface
public interface UpdateResult {
    /**
     * @return number of documents replaced or deleted
     */
    long getAffectedDocCount();
}
