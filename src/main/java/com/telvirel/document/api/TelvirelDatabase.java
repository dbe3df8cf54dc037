package com.telvirel.document.api;

import com.telvirel.document.api.domain.CollectionMetaData;
import com.telvirel.document.util.CollectionOptionsBuilder;

import java.sql.Connection;
import java.util.List;

/**
 * A connection to the database that holds the collections.
 */
public interface TelvirelDatabase {
    /**
     * @return the JDBC connection
     */
    Connection getConnection();

    /**
     * Creates a collection with the default layout, or maps an existing table of that name.
     *
     * @param aCollectionName collection name
     * @return the collection
     */
    TelvirelCollection createCollection(String aCollectionName);

    /**
     * Creates a collection from an options document, or maps an existing table.
     *
     * @param aCollectionName collection name
     * @param aOptionDefJson options (shared, tableName, jsonColumnType, keyColumnInfo)
     * @return the collection
     */
    TelvirelCollection createCollection(String aCollectionName, TelvirelDocument aOptionDefJson);

    /**
     * Creates a collection from a builder's options, or maps an existing table.
     *
     * @param aCollectionName collection name
     * @param aOptionsBuilder options builder
     * @return the collection
     */
    TelvirelCollection createCollection(String aCollectionName, CollectionOptionsBuilder aOptionsBuilder);

    /**
     * @param aCollectionName name of an owned or shared collection
     * @return the collection
     */
    TelvirelCollection getCollection(String aCollectionName);

    /**
     * @param aOwnerUserId owner's userId
     * @param aCollectionName collection name
     * @return the owner's collection, or null if there is none
     */
    TelvirelCollection getCollectionCrossUser(String aOwnerUserId, String aCollectionName);

    /**
     * @return the user's collections and the shared ones
     */
    List<TelvirelCollection> listCollections();

    /**
     * Closes the collections and the connection.
     */
    void close();

    /**
     * @return true while a manual transaction is open
     */
    boolean isTransactionActive();

    /**
     * Drops the table of a collection and its metadata.
     *
     * @param aName collection name
     */
    void dropCollection(String aName);

    /**
     * @param aCol collection to remove from the cache
     */
    void unregisterCollection(TelvirelCollection aCol);

    /**
     * Starts a manual transaction.
     */
    void startTransaction();

    /**
     * Rolls back the current transaction.
     */
    void abortTransaction();

    /**
     * Commits the current transaction.
     */
    void endTransaction();

    /**
     * @return the database character set
     */
    String getCharacterSetName();

    /**
     * @return the identifier quote string
     */
    String getQuoteStr();

    /**
     * @return names of the user's collections and the shared ones
     */
    List<String> listCollectionNames();

    /**
     * @return metadata of the user's collections and the shared ones
     */
    List<CollectionMetaData> listCollectionMetadata();

    /**
     * @return metadata of every collection of every user
     */
    List<CollectionMetaData> listAllCollectionMetadataForAdmin();

    /**
     * @param aUserId owner's userId
     * @return metadata of that user's collections
     */
    List<CollectionMetaData> listCollectionMetadataByUserId(String aUserId);
}
