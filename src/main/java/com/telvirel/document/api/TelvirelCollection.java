package com.telvirel.document.api;

import com.telvirel.document.api.domain.CollectionMetaData;

import java.util.List;

/**
 * A collection of JSON documents kept in one table.
 */
public interface TelvirelCollection {
    /**
     * @param aJsonContent JSON text
     * @return a document of this collection
     */
    TelvirelDocument createDocument(String aJsonContent);

    /**
     * @param aKey document key
     * @param aJsonContent JSON text
     * @return a document of this collection carrying the key
     */
    TelvirelDocument createDocument(Object aKey, String aJsonContent);

    /**
     * @return number of documents in the collection
     */
    long countDocuments();

    /**
     * @param aFilter MongoDB-style filter
     * @return number of matching documents
     */
    long countDocuments(TelvirelDocument aFilter);

    /**
     * @param aJsonPath JSONPath condition
     * @return number of matching documents
     */
    long countDocumentsByJsonPath(String aJsonPath);

    /**
     * @param aFilter MongoDB-style filter
     * @return a query for the matching documents
     */
    FindOperation findByCond(TelvirelDocument aFilter);

    /**
     * @param aJsonPath JSONPath condition
     * @return a query for the matching documents
     */
    FindOperation findByJsonPath(String aJsonPath);

    /**
     * @return a query for all documents
     */
    FindOperation find();

    /**
     * @param aKey document key
     * @return the document, or null if there is none
     */
    TelvirelDocument findOne(Object aKey);

    /**
     * @param aDoc document to insert
     * @return key and count of the insert
     */
    InsertResult insertOne(TelvirelDocument aDoc);

    /**
     * @param aDocs documents to insert in batches
     * @return key and count of each insert
     */
    List<InsertResult> insertMany(List<TelvirelDocument> aDocs);

    /**
     * @param aKey key of the document to replace
     * @param aDoc new document
     * @return number of documents replaced
     */
    UpdateResult replaceOne(Object aKey, TelvirelDocument aDoc);

    /**
     * @param aFilter MongoDB-style filter; the first matching document is replaced
     * @param aDoc new document
     * @return number of documents replaced
     */
    UpdateResult replaceOneByCond(TelvirelDocument aFilter, TelvirelDocument aDoc);

    /**
     * @param aKey key of the document to delete
     * @return number of documents deleted
     */
    UpdateResult deleteOne(Object aKey);

    /**
     * @param aFilter MongoDB-style filter; one matching document at most is deleted
     * @return number of documents deleted
     */
    UpdateResult deleteOneByCond(TelvirelDocument aFilter);

    /**
     * @param aFilter MongoDB-style filter
     * @return number of documents deleted
     */
    UpdateResult deleteMany(TelvirelDocument aFilter);

    /**
     * @return collection name
     */
    String getName();

    /**
     * @return how keys are generated
     */
    KeyGenerationType getGenerationType();

    /**
     * @return collection metadata
     */
    CollectionMetaData getMetadata();

    /**
     * Releases the statements and unregisters the collection from its database.
     */
    void close();

    /**
     * Releases the statements of the collection.
     */
    void closeResources();

    /**
     * @param aUserId user recorded as CREATED_BY and LAST_MODIFIED_BY
     */
    void setCurrentUserId(String aUserId);

    /**
     * @return user recorded as CREATED_BY and LAST_MODIFIED_BY
     */
    String getCurrentUserId();
}
