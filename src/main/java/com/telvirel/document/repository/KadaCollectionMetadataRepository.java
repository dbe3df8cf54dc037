/*
 * Persists and reads per-collection metadata through database stored procedures over one JDBC
 * connection supplied by the caller. Writes turn a CollectionMetaData into a BSON Document and
 * pass it as JSON text. Reads take the JSON back either from the out parameters of a single-row
 * function call or from the rows of a result set, then rebuild the object through
 * documentToMetadata. The key type name is split into a base type and an optional size on the way
 * in and rejoined on the way out, and the base type also picks the Java key class. Debug output is
 * built only when TelvirelLog reports tracing enabled.
 */
package com.telvirel.document.repository;

import com.telvirel.document.api.JsonColumnType;
import com.telvirel.document.api.KeyGenerationType;
import com.telvirel.document.api.domain.CollectionMetaData;
import com.telvirel.document.api.domain.KeyTypeInfo;
import com.telvirel.document.exception.TelvirelSchemaException;
import com.telvirel.document.exception.ErrorMessages;
import com.telvirel.document.logging.TelvirelLog;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bson.Document;

/**
 * JDBC implementation that calls stored procedures in kada_api_admin.dbms_kada. Each SQLException
 * is rethrown as TelvirelSchemaException, keeping the cause. The connection is never closed here,
 * so the caller keeps ownership of it.
 */
public class KadaCollectionMetadataRepository implements CollectionMetadataRepository {
    /**
     * Shared by every method; each call prepares and closes its own CallableStatement on it, so no
     * statement outlives a method call.
     */
    protected final Connection mConn;
    /**
     * Named under com.telvirel.document, so it inherits the ALL level and console handler that
     * TelvirelLog installs on that parent logger when tracing is on.
     */
    private static final Logger mLogger = Logger.getLogger(KadaCollectionMetadataRepository.class.getName());

    /**
     * The connection is stored without checks; a null one surfaces only as a NullPointerException
     * on the first prepareCall.
     */
    public KadaCollectionMetadataRepository(Connection conn) {
        this.mConn = conn;
    }

    /**
     * Writes one metadata row: the metadata goes in as JSON text built by metadataToDocument, the
     * creation date is today's date in the JVM default time zone, and the shared flag travels as
     * the string Y or N. Binding order must match the seven placeholders: user, collection, date,
     * mode, JSON, owner, flag.
     */
    @Override
    public void save(String userId, String collectionName, CollectionMetaData metaData, 
                     String creationMode, String ownerId, boolean isShared) {
        // Done before the statement is prepared, so a missing key type name or a bad size fails
        // with TelvirelSchemaException before any database work.
        Document metaDoc = metadataToDocument(metaData);
        String metaDocJson = metaDoc.toJson();
        java.sql.Date createdOn = java.sql.Date.valueOf(java.time.LocalDate.now());
        
        String callSql = "{ CALL kada_api_admin.dbms_kada.insert_metadata(?, ?, ?, ?, ?, ?, ?) }";
        
        try (java.sql.CallableStatement cs = mConn.prepareCall(callSql)) {
            if (TelvirelLog.isLoggingEnabled()) {
                mLogger.fine(() -> "Executing Call: " + callSql);
                // The full metadata JSON goes into this string, and the enabled check plus the
                // supplier keep it from being built when tracing is off.
                mLogger.fine(() -> "Parameters: [" + userId + ", " + collectionName + ", " + createdOn + ", " + creationMode + ", " + metaDocJson + ", " + ownerId + ", " + (isShared ? "Y" : "N") + "]");
            }
            cs.setString(1, userId);
            cs.setString(2, collectionName);
            cs.setDate(3, createdOn);
            cs.setString(4, creationMode);
            cs.setString(5, metaDocJson);
            cs.setString(6, ownerId);
            // This flag comes from the argument, not from metaData.isShared(), which is stored
            // only inside the JSON.
            cs.setString(7, isShared ? "Y" : "N");
            
            cs.execute();
            
        } catch (SQLException e) {
            throw new TelvirelSchemaException(
                String.format(ErrorMessages.FAILED_TO_SAVE_METADATA, collectionName, e.getMessage()), e);
        }
    }

    /**
     * Looks up one collection for a user through a function call whose integer return value at
     * position 1 signals whether a row was found. A zero result yields null rather than an
     * exception. Out parameters 4 to 7 are all registered before execution, and only 6 (metadata
     * JSON) and 7 (owner id) are read afterwards.
     */
    @Override
    public CollectionMetaData findByName(String userId, String collectionName) {
        String callSql = "{ ? = CALL kada_api_admin.dbms_kada.select_metadata(?, ?, ?, ?, ?, ?) }";
        
        try (java.sql.CallableStatement cs = mConn.prepareCall(callSql)) {
            if (TelvirelLog.isLoggingEnabled()) {
                mLogger.fine(() -> "Executing Call: " + callSql);
                mLogger.fine(() -> "Parameters: [?, " + userId + ", " + collectionName + ", ?, ?, ?, ?]");
            }
            cs.registerOutParameter(1, Types.INTEGER);
            cs.setString(2, userId);
            cs.setString(3, collectionName);
            cs.registerOutParameter(4, Types.DATE);
            cs.registerOutParameter(5, Types.VARCHAR);
            cs.registerOutParameter(6, Types.VARCHAR);
            cs.registerOutParameter(7, Types.VARCHAR);
            
            cs.execute();
            
            // getInt returns 0 for SQL NULL, so a NULL return value is also treated as not found.
            int result = cs.getInt(1);
            if (result == 0) {
                return null;
            }
            
            String metadataJson = cs.getString(6);
            String ownerId = cs.getString(7);
            Document doc = Document.parse(metadataJson);
            
            // The collection name comes from the argument, since the stored JSON carries only the
            // table name.
            return documentToMetadata(collectionName, doc, ownerId);
            
        } catch (SQLException e) {
            throw new TelvirelSchemaException(
                String.format(ErrorMessages.FAILED_TO_RETRIEVE_METADATA, collectionName, e.getMessage()), e);
        }
    }

    /**
     * Returns the collections the procedure yields for this user, mapping each row by the column
     * names collection_name, metadata_json and owner_id. No rows gives an empty list, never null.
     */
    @Override
    public List<CollectionMetaData> findAll(String userId) {
        String callSql = "{ CALL kada_api_admin.dbms_kada.select_all_metadata(?) }";
        
        try (java.sql.CallableStatement cs = mConn.prepareCall(callSql)) {
            if (TelvirelLog.isLoggingEnabled()) {
                mLogger.fine(() -> "Executing Call: " + callSql);
                mLogger.fine(() -> "Parameters: [" + userId + "]");
            }
            cs.setString(1, userId);
            
            // Nested inside the statement's try, so on return the result set is closed first and
            // then the statement.
            try (java.sql.ResultSet rs = cs.executeQuery()) {
                List<CollectionMetaData> result = new ArrayList<>();
                
                while (rs.next()) {
                    String collectionName = rs.getString("collection_name");
                    String metadataJson = rs.getString("metadata_json");
                    String ownerId = rs.getString("owner_id");
                    
                    Document doc = Document.parse(metadataJson);
                    // A row whose JSON lacks keyColumnInfo or names an unknown type aborts the
                    // whole listing with an exception; no partial list is returned.
                    result.add(documentToMetadata(collectionName, doc, ownerId));
                }
                
                return result;
            }
            
        } catch (SQLException e) {
            throw new TelvirelSchemaException(
                String.format(ErrorMessages.FAILED_TO_RETRIEVE_ALL_METADATA, userId, e.getMessage()), e);
        }
    }

    /**
     * Takes no user filter. The trace line is written before the call is prepared and carries no
     * parameters.
     */
    @Override
    public List<CollectionMetaData> findAllForAdmin() {
        String callSql = "{ CALL kada_api_admin.dbms_kada.select_all_metadata_for_admin }";
        
        if (TelvirelLog.isLoggingEnabled()) {
            mLogger.fine(() -> "Executing Call (Admin): " + callSql);
        }
        
        // Statement and result set share one try-with-resources, so the query runs during resource
        // setup and a failure there is still caught below.
        try (java.sql.CallableStatement cs = mConn.prepareCall(callSql);
             java.sql.ResultSet rs = cs.executeQuery()) {
            
            List<CollectionMetaData> result = new ArrayList<>();
            
            while (rs.next()) {
                String collectionName = rs.getString("collection_name");
                String metadataJson = rs.getString("metadata_json");
                String ownerId = rs.getString("owner_id");
                
                Document doc = Document.parse(metadataJson);
                result.add(documentToMetadata(collectionName, doc, ownerId));
            }
            
            return result;
            
        } catch (SQLException e) {
            throw new TelvirelSchemaException(
                String.format(ErrorMessages.FAILED_TO_RETRIEVE_ALL_METADATA_ADMIN, e.getMessage()), e);
        }
    }

    /**
     * Removes the metadata row for this user and collection. No outcome is read back, so the
     * caller is not told whether a row existed.
     */
    @Override
    public void delete(String userId, String collectionName) {
        String callSql = "{ CALL kada_api_admin.dbms_kada.delete_metadata(?, ?) }";
        
        try (java.sql.CallableStatement cs = mConn.prepareCall(callSql)) {
            if (TelvirelLog.isLoggingEnabled()) {
                mLogger.fine(() -> "Executing Call: " + callSql);
                mLogger.fine(() -> "Parameters: [" + userId + ", " + collectionName + "]");
            }
            cs.setString(1, userId);
            cs.setString(2, collectionName);
            
            cs.execute();
            
        } catch (SQLException e) {
            throw new TelvirelSchemaException(
                String.format(ErrorMessages.FAILED_TO_DELETE_COLLECTION_METADATA, collectionName, e.getMessage()), e);
        }
    }
    
    /**
     * Like findByName but keyed only by collection name, so every out parameter shifts down by
     * one: the JSON is at 5 and the owner id at 6. A zero or NULL return value again yields null.
     */
    @Override
    public CollectionMetaData findSharedCollection(String collectionName) {
        String callSql = "{ ? = CALL kada_api_admin.dbms_kada.select_shared_metadata(?, ?, ?, ?, ?) }";
        
        try (java.sql.CallableStatement cs = mConn.prepareCall(callSql)) {
            if (TelvirelLog.isLoggingEnabled()) {
                mLogger.fine(() -> "Executing Call: " + callSql);
                mLogger.fine(() -> "Parameters: [?, " + collectionName + ", ?, ?, ?, ?]");
            }
            cs.registerOutParameter(1, Types.INTEGER);
            cs.setString(2, collectionName);
            cs.registerOutParameter(3, Types.DATE);
            cs.registerOutParameter(4, Types.VARCHAR);
            cs.registerOutParameter(5, Types.VARCHAR);
            cs.registerOutParameter(6, Types.VARCHAR);
            
            cs.execute();
            
            int result = cs.getInt(1);
            if (result == 0) {
                return null;
            }
            
            String metadataJson = cs.getString(5);
            String ownerId = cs.getString(6);
            Document doc = Document.parse(metadataJson);
            
            return documentToMetadata(collectionName, doc, ownerId);
            
        } catch (SQLException e) {
            throw new TelvirelSchemaException(
                String.format(ErrorMessages.FAILED_TO_RETRIEVE_SHARED_METADATA, collectionName, e.getMessage()), e);
        }
    }
    
    /**
     * Lists shared collections with no parameters. Like findAllWithShared, it writes no trace
     * output.
     */
    @Override
    public List<CollectionMetaData> findAllShared() {
        String callSql = "{ CALL kada_api_admin.dbms_kada.select_all_shared_metadata }";
        
        try (java.sql.CallableStatement cs = mConn.prepareCall(callSql);
             java.sql.ResultSet rs = cs.executeQuery()) {
            
            List<CollectionMetaData> result = new ArrayList<>();
            
            while (rs.next()) {
                String collectionName = rs.getString("collection_name");
                String metadataJson = rs.getString("metadata_json");
                String ownerId = rs.getString("owner_id");
                
                Document doc = Document.parse(metadataJson);
                result.add(documentToMetadata(collectionName, doc, ownerId));
            }
            
            return result;
            
        } catch (SQLException e) {
            throw new TelvirelSchemaException(
                String.format(ErrorMessages.FAILED_TO_RETRIEVE_ALL_SHARED, e.getMessage()), e);
        }
    }
    
    /**
     * Returns the user's collections together with shared ones from a single procedure call,
     * mapping rows the same way as findAll and keeping the order the procedure returns.
     */
    @Override
    public List<CollectionMetaData> findAllWithShared(String userId) {
        String callSql = "{ CALL kada_api_admin.dbms_kada.select_all_metadata_with_shared(?) }";
        
        try (java.sql.CallableStatement cs = mConn.prepareCall(callSql)) {
            cs.setString(1, userId);
            
            try (java.sql.ResultSet rs = cs.executeQuery()) {
                List<CollectionMetaData> result = new ArrayList<>();
                
                while (rs.next()) {
                    String collectionName = rs.getString("collection_name");
                    String metadataJson = rs.getString("metadata_json");
                    String ownerId = rs.getString("owner_id");
                    
                    Document doc = Document.parse(metadataJson);
                    result.add(documentToMetadata(collectionName, doc, ownerId));
                }
                
                return result;
            }
            
        } catch (SQLException e) {
            throw new TelvirelSchemaException(
                String.format(ErrorMessages.FAILED_TO_RETRIEVE_WITH_SHARED, userId, e.getMessage()), e);
        }
    }

    /**
     * Builds the stored JSON shape: top-level tableName, jsonColumnType as the enum constant name,
     * isShared, and a nested keyColumnInfo with name, type, an optional size and generationType.
     * For a key type name of VARCHAR(255) the nested document gets type VARCHAR and size 255; for
     * BIGINT it gets type BIGINT and no size field.
     */
    private Document metadataToDocument(CollectionMetaData metaData) {
        if (TelvirelLog.isLoggingEnabled()) {
            mLogger.fine(() -> "Converting metadata to document for table: " + metaData.tableName());
        }
        Document doc = new Document();
        doc.append("tableName", metaData.tableName());
        // Stored by enum name so documentToMetadata can restore it with valueOf; renaming an enum
        // constant makes stored rows with the old name unreadable.
        doc.append("jsonColumnType", metaData.jsonColumnType().name());
        doc.append("isShared", metaData.isShared());
        
        Document keyColumnInfo = new Document();
        keyColumnInfo.append("name", metaData.keyColumnName());
        
        KeyTypeInfo typeInfo = parseKeyTypeName(metaData.keyTypeName());
        keyColumnInfo.append("type", typeInfo.type());
        // Leaving size out rather than storing null lets the reader treat its absence as no size.
        if (typeInfo.size() != null) {
            keyColumnInfo.append("size", typeInfo.size());
        }
        
        keyColumnInfo.append("generationType", metaData.keyGenerationType().name());
        doc.append("keyColumnInfo", keyColumnInfo);
        
        return doc;
    }

    /**
     * Inverse of metadataToDocument, with the collection name and owner supplied from outside the
     * JSON. A missing isShared counts as false and a missing keyColumnInfo fails with
     * TelvirelSchemaException. The key type name is rebuilt from type and size, so VARCHAR with
     * 255 becomes VARCHAR(255).
     */
    private CollectionMetaData documentToMetadata(String collectionName, Document doc, String ownerId) {
        if (TelvirelLog.isLoggingEnabled()) {
            mLogger.fine(() -> "Converting document to metadata for collection: " + collectionName);
        }
        String tableName = doc.getString("tableName");
        String jsonColumnType = doc.getString("jsonColumnType");
        Boolean isShared = doc.getBoolean("isShared");
        // getBoolean returns null for an absent key, so documents without the flag read as not
        // shared.
        if (isShared == null) isShared = false;
        
        Document keyColumnInfo = doc.get("keyColumnInfo", Document.class);
        if (keyColumnInfo == null) {
            throw new TelvirelSchemaException(
                String.format(ErrorMessages.MISSING_METADATA_FIELD_KEY_COLUMN_INFO, collectionName));
        }
        String keyColumnName = keyColumnInfo.getString("name");
        String type = keyColumnInfo.getString("type");
        // getInteger returns null when no size was written, which reconstructKeyTypeName turns
        // into the bare type.
        Integer size = keyColumnInfo.getInteger("size");
        String keyGenerationType = keyColumnInfo.getString("generationType");
        
        String keyTypeName = reconstructKeyTypeName(type, size);
        // Throws TelvirelSchemaException for a null or unsupported type before the enum names are
        // checked.
        Class<?> keyType = mapSqlTypeToJavaType(type);
        // Enum.valueOf throws IllegalArgumentException on an unknown name and NullPointerException
        // on null. Neither is wrapped in TelvirelSchemaException.
        JsonColumnType jsonType = JsonColumnType.valueOf(jsonColumnType);
        KeyGenerationType genType = KeyGenerationType.valueOf(keyGenerationType);
        
        return new CollectionMetaData(
            collectionName, 
            tableName, 
            keyColumnName, 
            keyTypeName, 
            keyType, 
            jsonType, 
            genType,
            ownerId,
            isShared
        );
    }

    /**
     * Splits a key type name at its first opening parenthesis into a base type and an integer
     * size, taking the last character as the closing parenthesis. NUMBER(10) gives parenIndex 6,
     * type NUMBER and size 10. A name with no parenthesis is returned whole with a null size.
     */
    private KeyTypeInfo parseKeyTypeName(String keyTypeName) {
        if (keyTypeName == null || keyTypeName.isEmpty()) {
            throw new TelvirelSchemaException(ErrorMessages.KEY_TYPE_NAME_REQUIRED);
        }
        
        int parenIndex = keyTypeName.indexOf('(');
        if (parenIndex == -1) {
            return new KeyTypeInfo(keyTypeName, null);
        }
        
        String type = keyTypeName.substring(0, parenIndex).trim();
        // Drops the final character whatever it is; both parts are trimmed, so VARCHAR ( 20 )
        // gives parenIndex 8, type VARCHAR and size 20.
        String sizeStr = keyTypeName.substring(parenIndex + 1, keyTypeName.length() - 1).trim();
        
        try {
            // Anything not a plain integer, such as the 10,2 in DECIMAL(10,2) or the empty text in
            // INT(), fails here and is rethrown as TelvirelSchemaException with the cause kept.
            Integer size = Integer.parseInt(sizeStr);
            return new KeyTypeInfo(type, size);
        } catch (NumberFormatException e) {
            throw new TelvirelSchemaException(String.format(ErrorMessages.INVALID_SIZE_IN_KEY_TYPE, keyTypeName), e);
        }
    }

    /**
     * Rebuilds the text form with no spaces, so a name first written as VARCHAR ( 20 ) comes back
     * as VARCHAR(20).
     */
    private String reconstructKeyTypeName(String type, Integer size) {
        if (size == null) {
            return type;
        }
        return type + "(" + size + ")";
    }

    /**
     * Chooses the Java key class from the base SQL type only, matching case-insensitively through
     * toUpperCase. For example varchar2 maps to String and numeric to Double. Any type not listed,
     * such as NUMBER, throws TelvirelSchemaException.
     */
    private Class<?> mapSqlTypeToJavaType(String sqlType) {
        if (sqlType == null) {
            throw new TelvirelSchemaException(ErrorMessages.SQL_TYPE_NAME_REQUIRED);
        }
        
        return switch (sqlType.toUpperCase()) {
            case "VARCHAR", "CHAR", "VARCHAR2" -> String.class;
            case "INT", "INTEGER" -> Integer.class;
            case "SMALLINT" -> Short.class;
            case "BIGINT" -> Long.class;
            // All four decimal-capable names map to Double, so a NUMERIC key gets a floating-point
            // class whatever its precision.
            case "FLOAT", "DOUBLE", "NUMERIC", "DECIMAL" -> Double.class;
            case "DATE" -> java.util.Date.class;
            default -> throw new TelvirelSchemaException(String.format(ErrorMessages.UNSUPPORTED_SQL_TYPE, sqlType));
        };
    }
}
