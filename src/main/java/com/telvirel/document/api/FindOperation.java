package com.telvirel.document.api;

/**
 * A query being built by find, findByCond or findByJsonPath.
 */
public interface FindOperation {
    /**
     * @param aSize number of documents to skip
     * @return this query
     */
    FindOperation skip(int aSize);

    /**
     * @param aLimit largest number of documents to return
     * @return this query
     */
    FindOperation limit(int aLimit);

    /**
     * @param aSort fields and directions (1, -1, "asc" or "desc") to order by
     * @return this query
     */
    FindOperation sort(TelvirelDocument aSort);

    /**
     * Runs the query.
     *
     * @return the matching documents
     */
    DocResult execute();
}
