package com.telvirel.document.api;

import java.util.Iterator;
import java.util.List;

/**
 * Documents returned by a query. Rows are streamed, and every document read is kept, so the
 * result can be read again after rewind().
 */
public interface DocResult extends Iterator<TelvirelDocument>, AutoCloseable {
    /**
     * Reads all remaining documents and returns every document of the result.
     *
     * @return all documents
     */
    List<TelvirelDocument> fetchAll();

    /**
     * Reads all remaining documents and returns how many the result holds.
     *
     * @return number of documents
     */
    long count();

    /**
     * Starts reading the documents again from the first one, once all rows are read.
     */
    void rewind();

    /**
     * Releases the result set and its statement.
     */
    @Override
    void close();
}
