/*
 * Declares the storage operations for collection metadata. Save records a creation mode, an owner
 * and a shared flag. Lookups work per user, by name, for administrators or among shared
 * collections. Per-user methods take the user id first, and the shared lookups take no user at
 * all.
 */
package com.telvirel.document.repository;

import com.telvirel.document.api.domain.CollectionMetaData;

import java.util.List;

public interface CollectionMetadataRepository {
    void save(String userId, String collectionName, CollectionMetaData metaData, 
              String creationMode, String ownerId, boolean isShared);
    
    CollectionMetaData findByName(String userId, String collectionName);
    
    List<CollectionMetaData> findAll(String userId);

    List<CollectionMetaData> findAllForAdmin();
    
    void delete(String userId, String collectionName);
    
    // Shared collection lookups
    CollectionMetaData findSharedCollection(String collectionName);
    
    List<CollectionMetaData> findAllShared();
    
    List<CollectionMetaData> findAllWithShared(String userId);
}
