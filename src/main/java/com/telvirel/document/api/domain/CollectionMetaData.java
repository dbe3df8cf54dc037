package com.telvirel.document.api.domain;

import com.telvirel.document.api.JsonColumnType;
import com.telvirel.document.api.KeyGenerationType;

/**
 * Metadata for a document collection
 */
public record CollectionMetaData(
    String collectionName,
    String tableName,
    String keyColumnName,
    String keyTypeName,
    Class<?> keyType,
    JsonColumnType jsonColumnType,
    KeyGenerationType keyGenerationType,
    String ownerId,
    boolean isShared
) {
}
