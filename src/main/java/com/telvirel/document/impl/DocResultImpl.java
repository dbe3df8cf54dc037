package com.telvirel.document.impl;

import com.telvirel.document.api.TelvirelCollection;
import com.telvirel.document.api.TelvirelDocument;
import com.telvirel.document.api.DocResult;
import com.telvirel.document.exception.TelvirelQueryException;
import com.telvirel.document.exception.ErrorMessages;
import com.telvirel.document.logging.TelvirelLog;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

/**
 * Streams rows while mRs is non-null. Once close() nulls mRs, reads are served from mFetchList.
 * Every streamed document is appended to that list, so memory grows with the number of rows read.
 */
public class DocResultImpl implements DocResult {
    private ResultSet mRs; // Mutable: can be set to null after cleanup
    private Statement mStmt; // Mutable: can be set to null after cleanup

    // Document fetched ahead by hasNext() in streaming mode
    private TelvirelDocument mNextDocument;
    private final TelvirelCollection mCollection;
    private final List<TelvirelDocument> mFetchList = new ArrayList<>();
    /**
     * Read position in mFetchList. Streaming advances it with each document it caches, so once the
     * rows are closed, reads go on after the last document returned; rewind() sets it to 0.
     */
    private int mCacheIndex = 0;

    private static final Logger mLogger = Logger.getLogger(DocResultImpl.class.getName());

    public DocResultImpl(ResultSet aRs, Statement aStmt, TelvirelCollection aCollection) {
        this.mRs = aRs;
        this.mStmt = aStmt;
        this.mCollection = aCollection;
    }

    @Override
    public boolean hasNext() {
        if (mRs == null) {
            // After close, results come only from the cache. When the index reaches the end, this
            // returns false until rewind() resets it.
            return mCacheIndex < mFetchList.size();
        }

        // The prefetched document is kept, so repeated hasNext() calls consume at most one row.
        if (mNextDocument == null) {
            // Returns null once rows run out, having already closed mRs. The next call therefore
            // takes the cached branch.
            mNextDocument = fetchNextDocumentFromDb();
        }
        return mNextDocument != null;
    }

    /**
     * Retrieves the next document and, if logging is enabled, logs its content.
     *
     * @return The next {@link TelvirelDocument}.
     */
    @Override
    public TelvirelDocument next() {
        if (!hasNext()) {
            throw new NoSuchElementException(ErrorMessages.NO_MORE_DOCUMENTS);
        }

        TelvirelDocument sCurrentDocument;
        if (this.mRs == null) { // Cached data exists
            sCurrentDocument = this.mFetchList.get(this.mCacheIndex);
            this.mCacheIndex++;
        } else { // Streaming data
            sCurrentDocument = this.mNextDocument;
            this.mNextDocument = null;
            // The document stays in the cache after it is returned, which is what rewind() and
            // fetchAll() replay.
            this.mFetchList.add(sCurrentDocument); // Cache for rewind
            this.mCacheIndex++;
        }

        // The string conversion is only performed if the log level is FINE or lower
        if (TelvirelLog.isLoggingEnabled()) {
            // The supplier form defers toString() until the logger accepts FINE.
            mLogger.fine(sCurrentDocument::toString);
        }

        return sCurrentDocument;
    }

    /**
     * [Internal Helper] Fetches the next row from the DB and deserializes it into an
     * {@link TelvirelDocument}. This is the core logic for streaming mode.
     */
    private TelvirelDocument fetchNextDocumentFromDb() {
        try {
            // Expected column layout: 1 key, 2 document text, 3 created, 4 created-by, 5
            // last-modified, 6 last-modified-by.
            if (mRs != null && mRs.next()) {
                Object sKey = getKeyFromResultSet(mRs);
                String sValue = mRs.getString(2);
                // Use mCollection to call createDocument()
                TelvirelDocument sDoc = mCollection.createDocument(sKey, sValue);
                
                Timestamp sCreated = mRs.getTimestamp(3);
                String sCreatedBy = mRs.getString(4);
                Timestamp sLastModified = mRs.getTimestamp(5);
                String sLastModifiedBy = mRs.getString(6);
                sDoc.setCreated(sCreated);
                sDoc.setCreatedBy(sCreatedBy);
                sDoc.setLastModified(sLastModified);
                sDoc.setLastModifiedBy(sLastModifiedBy);
                
                return sDoc;
            }
            // If there are no more rows, automatically close resources
            close();
            return null;
        } catch (SQLException sEx) {
            // If an error occurs during fetch, ensure resources are closed
            close();
            throw new TelvirelQueryException(ErrorMessages.FAILED_TO_FETCH_DOCUMENT, sEx);
        }
    }

    /**
     * Retrieves the key value from the ResultSet based on the expected key type.
     * This ensures type-safe and correct handling of different key types.
     */
    private Object getKeyFromResultSet(ResultSet aRs) throws SQLException {
        // getShort, getInt and getLong return 0 for SQL NULL, so a NULL key arrives as 0 for those
        // key types.
        Class<?> sKeyType = mCollection.getMetadata().keyType();
        
        if (sKeyType == Short.class) {
            return aRs.getShort(1);
        } else if (sKeyType == Integer.class) {
            return aRs.getInt(1);
        } else if (sKeyType == Long.class) {
            return aRs.getLong(1);
        } else {
            // Fallback to generic getObject() for other types
            return aRs.getObject(1);
        }
    }

    /**
     * Closes the underlying JDBC ResultSet and Statement associated with this DocResult.
     * 
     * <p>This method is safe to call multiple times. It uses a defensive approach to ensure
     * that even if closing the ResultSet fails, closing the Statement is still attempted.
     * 
     * <p>Note: SQLException during close operations is ignored and not thrown, as cleanup
     * should not disrupt the main application flow.
     */
    @Override
    public void close() {
        // mRs is nulled on every path below, so a second call returns here.
        if (mRs == null) {
            return; // Already closed
        }

        // Fail-safe pattern: ensure both resources are attempted to close.
        try {
            mRs.close();
        } catch (SQLException e) {
            // Ignored
        } finally {
            // The finally block nulls mRs even when close() throws, so the object never stays in
            // streaming mode.
            mRs = null;
        }

        try {
            if (mStmt != null) {
                mStmt.close();
            }
        } catch (SQLException e) {
            // Ignored
        } finally {
            mStmt = null;
        }
    }

    @Override
    public List<TelvirelDocument> fetchAll() {
        // Fetch all remaining documents from the database
        while (hasNext()) {
            next(); // This will cache each document
        }
        // rewind() cannot throw here, because the loop above only ends after close() has nulled
        // mRs.
        rewind(); // Reset cache index
        // Returns a copy, so changes by the caller do not affect the cache.
        return new ArrayList<>(mFetchList);
    }

    @Override
    public long count() {
        // Fetch all documents if not already cached
        while (hasNext()) {
            // This also moves the cache index to the end. Further next() calls fail until
            // rewind().
            next();
        }
        // Counts every cached document, including those already read before this call.
        return mFetchList.size();
    }

    @Override
    public void rewind() {
        // Rewinding is refused while streaming, since not all rows have been cached yet.
        if (mRs != null) {
            throw new TelvirelQueryException(ErrorMessages.CANNOT_REWIND_STREAMING);
        }
        mCacheIndex = 0;
    }

}
