/*
 * Provides the database handle of a document store over one JDBC connection, opened from a URL or
 * taken from the caller, always with auto-commit off. Construction reads the normalized user name,
 * the identifier quote string and the character set, then builds a metadata repository on the same
 * connection. Creating a collection builds its metadata from defaults or an options document and
 * picks a physical table name. It then either validates and maps an existing unregistered table or
 * creates a new one, and saves the registration and commits in both cases. Lookups go through an
 * in-memory cache of collection objects and fall back to the repository, keyed by user id or
 * "SHARED". Most public operations first call checkClosed, and close releases the cached
 * collections, the statement and, depending on ownership, the connection.
 */
package com.telvirel.document.impl;

import com.telvirel.document.api.TelvirelCollection;
import com.telvirel.document.api.TelvirelDatabase;
import com.telvirel.document.api.TelvirelDocument;
import com.telvirel.document.api.JsonColumnType;
import com.telvirel.document.api.KeyColumnType;
import com.telvirel.document.api.KeyGenerationType;
import com.telvirel.document.api.domain.CollectionMetaData;
import com.telvirel.document.exception.TelvirelConnectionException;
import com.telvirel.document.exception.TelvirelSchemaException;
import com.telvirel.document.exception.TelvirelTransactionException;
import com.telvirel.document.exception.ErrorMessages;
import com.telvirel.document.logging.TelvirelLog;
import com.telvirel.document.repository.CollectionMetadataRepository;
import com.telvirel.document.repository.KadaCollectionMetadataRepository;
import com.telvirel.document.util.TelvirelIdentifierHelper;
import com.telvirel.document.util.CollectionOptionsBuilder;
import com.telvirel.document.util.SpringTransactionUtils;
import com.telvirel.document.util.TableSchemaValidator;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.bson.Document;

/**
 * One instance serves one user id: mUserId picks the metadata rows and table-name prefix, and a
 * single Statement is reused for all DDL issued here, so instances are not meant to share state.
 */
public class TelvirelDatabaseImpl
        implements
            TelvirelDatabase
{
    /**
     * Key column name for the one-argument createCollection and one of the four values
     * isDefaultMetadata compares, so changing it changes which existing tables are validated
     * against the default schema.
     */
    public static final String DEFAULT_KEYCOLUMN_NAME  = "_ID";
    /**
     * Compared to keyTypeName by exact string equality in isDefaultMetadata, so an options call
     * whose buildTypeString spells the type differently is validated as a custom table.
     */
    public static final String DEFAULT_KEYCOLUMN_TYPE  = "VARCHAR(40)";
    /**
     * Applied only when the options omit keyColumnInfo entirely; a keyColumnInfo without "size"
     * leaves the size null for validateSize and buildTypeString.
     */
    public static final int DEFAULT_KEY_FIELD_SIZE  = 40;

    /**
     * Auto-commit is off on both construction paths, so every change stays pending until a commit
     * call; the create and drop paths commit their own work.
     */
    private Connection mConn = null;
    /**
     * Created lazily by ensureStmt and reused for the character-set query, CREATE TABLE and DROP
     * TABLE; closed by close() or by closeAfterFailedInit.
     */
    private Statement mStmt = null;
    /**
     * Only read during construction, for the user name and the identifier quote string.
     */
    private DatabaseMetaData mMeta = null;
    /** Database user name */
    private String mUser = null;
    /** Logical data-partition key; equals mUser in single-user mode */
    private String mUserId = null;
    /**
     * Filled from the first row of the character-set query and left null when that query returns
     * no row.
     */
    private String mCharacterSetName = null;
    /**
     * Trimmed quote string put around physical table names in CREATE and DROP statements; the key
     * column name is not quoted.
     */
    private String mQuoteStr = null;

    /**
     * A flag only: set by startTransaction and cleared in the finally blocks of abortTransaction
     * and endTransaction, so it is cleared even when the rollback or commit throws.
     */
    private boolean mTransactionActive = false;
    /**
     * Keys are logical collection names, or "owner.name" for entries added by
     * getCollectionCrossUser; close() empties it, and dropCollection and unregisterCollection
     * remove single names.
     */
    private final Map<String, TelvirelCollection> mCollections = new HashMap<>();
    private static final Logger mLogger = Logger.getLogger(TelvirelDatabaseImpl.class.getName());
    /**
     * Once true, checkClosed throws on every guarded call and close() returns at once.
     */
    private boolean mClosed = false;
    /** True when initResources opened the connection, which close() then always closes */
    private boolean mOwnsConnection = false;
    
    /**
     * Built as the last constructor step on the same connection, so its saves and deletes are made
     * durable by the commit and rollback calls in this class.
     */
    private CollectionMetadataRepository mMetadataRepository = null;

    /**
     * Constructor with JDBC URL only (no connection properties)
     */
    public TelvirelDatabaseImpl(String aUrl) {
        // initResources has already set mUser from the database metadata; copying it into mUserId
        // makes buildPhysicalTableName take the single-user branch and leave table names as given.
        initResources(aUrl, null);
        mUserId = mUser;
        initMetadataRepository();
    }
    
    /**
     * Constructor with JDBC URL and properties.
     * Properties must contain the "user" key.
     */
    public TelvirelDatabaseImpl(String aUrl, Properties aProps) {
        initResources(aUrl, aProps);
        // Overwrites the normalized name from initResources with the "user" property as supplied;
        // since mUserId is copied from it, this constructor also runs in single-user mode.
        mUser = aProps.get("user").toString();
        mUserId = mUser;
        initMetadataRepository();
    }

    /**
     * Constructor with JDBC URL, properties, and explicit userId.
     * The userId overrides the default mUserId (mUser) for metadata isolation.
     *
     * @param aUrl JDBC URL
     * @param aProps JDBC connection properties (must contain "user")
     * @param aUserId userId used for metadata isolation
     */
    public TelvirelDatabaseImpl(String aUrl, Properties aProps, String aUserId) {
        // The connection is opened with aProps, so the "user" property is the login, while aUserId
        // only selects metadata rows and the table prefix.
        initResources(aUrl, aProps);
        // Use the JDBC username as the DB user.
        // aUserId is used for metadata isolation, NOT as the DB username.
        mUser = aProps.get("user").toString();
        // When aUserId differs from the user property, with case-sensitive equals, table names get
        // a prefix; for example user "APP", aUserId "u7" and collection "orders" give table
        // "u7_orders".
        mUserId = aUserId;
        initMetadataRepository();
    }

    /**
     * Constructor with existing connection only
     */
    public TelvirelDatabaseImpl(Connection aConn) {
        this(aConn, null);
    }

    /**
     * Constructor with existing connection and explicit userId
     */
    public TelvirelDatabaseImpl(Connection aConn, String aUserId) {
        // Keeps the caller's auto-commit setting so the failure path can put it back; it defaults
        // to true only for the case where getAutoCommit itself throws.
        boolean sOriginalAutoCommit = true;
        try {
            mConn = aConn;
            sOriginalAutoCommit = mConn.getAutoCommit();
            // Turned off to match initResources: every write here is committed or rolled back
            // explicitly on this shared connection.
            mConn.setAutoCommit(false);
            mMeta = mConn.getMetaData();
            // Normalized the same way as in initResources, so mUser compares consistently with a
            // defaulted mUserId.
            mUser = TelvirelIdentifierHelper.normalizeUserName(mMeta.getUserName());
            mQuoteStr = mMeta.getIdentifierQuoteString().trim();
            // A null aUserId means single-user mode, in which table names are not prefixed.
            mUserId = (aUserId != null) ? aUserId : mUser;
            ensureStmt();
            getNlsCharacterSetName();
            // The repository is created inside the try, so any failure before it leaves no usable
            // object because the constructor throws.
            initMetadataRepository();
        } catch (SQLException | TelvirelConnectionException sEx) {
            // mConn is the caller's argument here, so cleanup only restores auto-commit and closes
            // the statement this constructor made.
            if (mConn != null) {
                try {
                    // Auto-commit is restored and the statement made here is closed. The
                    // connection belongs to the caller and is not closed.
                    mConn.setAutoCommit(sOriginalAutoCommit);
                    if (mStmt != null) {
                        mStmt.close();
                    }
                } catch (SQLException sRestoreEx) {
                    // A failure during cleanup is attached as suppressed, so the caller still sees
                    // the original error as the cause.
                    sEx.addSuppressed(sRestoreEx);
                }
            }
            // Both SQLException and a TelvirelConnectionException from ensureStmt or the
            // character-set query are rewrapped, so the latter arrives nested as the cause.
            throw new TelvirelConnectionException(
                String.format(ErrorMessages.FAILED_TO_ESTABLISH_CONNECTION, sEx.getMessage()), sEx);
        }
    }

    /**
     * Opens and configures a connection that this object owns; on any failure after the connection
     * exists it closes what was opened before rethrowing.
     */
    private void initResources(String aUrl, Properties aProps) {
        try {
            // Loading the class registers the Telvirel driver with DriverManager before the
            // connection is requested.
            Class.forName("Telvirel.jdbc.driver.TelvirelDriver");

            // A null property set uses the URL-only overload; otherwise the properties, including
            // credentials, go to the driver.
            mConn = (aProps == null)? 
                DriverManager.getConnection(aUrl): 
                DriverManager.getConnection(aUrl, aProps);
            // Set right after the connection is obtained, so close() later closes it even while a
            // Spring transaction is active.
            mOwnsConnection = true;
            mConn.setAutoCommit(false);
            mMeta = mConn.getMetaData();
            mUser = TelvirelIdentifierHelper.normalizeUserName(mMeta.getUserName());
            mQuoteStr = mMeta.getIdentifierQuoteString().trim();
        } catch (ClassNotFoundException sEx) {
            // The driver class failed to load before any connection was requested, so there is
            // nothing to close.
            throw new TelvirelConnectionException(ErrorMessages.JDBC_DRIVER_NOT_FOUND, sEx);
        } catch (SQLException sEx) {
            // Covers failures after the connection is opened, such as setAutoCommit or reading
            // metadata; the connection is closed and the error rethrown wrapped.
            closeAfterFailedInit(sEx);
            throw new TelvirelConnectionException(
                String.format(ErrorMessages.FAILED_TO_ESTABLISH_CONNECTION, sEx.getMessage()), sEx);
        }
        
        // These calls sit outside the try because they raise their own
        // TelvirelConnectionException. The character-set query needs mStmt to exist.
        try {
            // ensureStmt must run before getNlsCharacterSetName, which runs its query on mStmt.
            ensureStmt();
            getNlsCharacterSetName();
        } catch (TelvirelConnectionException sEx) {
            // The statement and connection are closed here because no caller receives this object
            // to close them.
            closeAfterFailedInit(sEx);
            throw sEx;
        }
    }

    /**
     * Closes the statement and the connection that initResources opened before it failed.
     */
    private void closeAfterFailedInit(Exception aEx) {
        try {
            if (mStmt != null) {
                mStmt.close();
            }
            if (mConn != null) {
                mConn.close();
            }
        } catch (SQLException sCloseEx) {
            // A close failure is attached to the initialization error instead of replacing it.
            aEx.addSuppressed(sCloseEx);
        }
    }

    /**
     * Stores its result in mCharacterSetName rather than returning it, and needs mStmt created by
     * ensureStmt first.
     */
    private void getNlsCharacterSetName() {
        String sQuery = "SELECT nls_characterset FROM v$nls_parameters";
        if (TelvirelLog.isLoggingEnabled()) {
            mLogger.fine(() -> "Executing query: " + sQuery);
        }
        // try-with-resources closes only the ResultSet; the shared statement stays open for later
        // DDL.
        try (ResultSet sRs = mStmt.executeQuery(sQuery)) {
            // Only the first row is read; an empty result leaves mCharacterSetName null without
            // error.
            if (sRs.next()) {
                mCharacterSetName = sRs.getString(1);
            }
        } catch (SQLException sEx) {
            // Query errors, such as a missing view or lack of privilege, surface as a connection
            // exception, which the constructors treat as an initialization failure.
            throw new TelvirelConnectionException(
                String.format(ErrorMessages.FAILED_TO_RETRIEVE_CHARSET, sEx.getMessage()), sEx);
        }
    }

    /**
     * Initialize the metadata repository
     */
    private void initMetadataRepository() {
        // The repository works on this same connection, so its writes join the commit and rollback
        // calls issued here.
        mMetadataRepository = new KadaCollectionMetadataRepository(mConn);
    }

    @Override
    public Connection getConnection() {
        // Returns the field even after close(), when the connection may already be closed.
        return mConn;
    }

    @Override
    public TelvirelCollection createCollection(String aCollectionName) {
        // Default options: key _ID VARCHAR(40), JSON document column, UUID keys, not shared.
        checkClosed();
        if (TelvirelLog.isLoggingEnabled()) {
            mLogger.fine(() -> "Creating collection '" + aCollectionName + "' with default options");
        }
        // The name is validated before it is used as a table name, since it goes into DDL
        // unchanged in single-user mode.
        TelvirelIdentifierHelper.validateIdentifier(aCollectionName);

        // Generate physical table name with default hidden column metadata
        // (_ID/VARCHAR(40)/JSON/UUID for all default-API collections)
        String sPhysicalTableName = buildPhysicalTableName(aCollectionName, false);
        // The key's Java type is String, matching the VARCHAR key; mUserId is recorded as the
        // creator.
        CollectionMetaData sCollectionMeta = new CollectionMetaData(
            aCollectionName,
            sPhysicalTableName,
            DEFAULT_KEYCOLUMN_NAME,
            DEFAULT_KEYCOLUMN_TYPE,
            String.class,
            JsonColumnType.JSON,
            KeyGenerationType.UUID,
            mUserId,
            false
        );

        // Throws if the collection is already registered, so the cache entry that follows is
        // written only after a table was created or mapped and committed.
        TelvirelCollection sCol = createCollectionInternal(aCollectionName, sCollectionMeta);
        
        // Add newly created collection to cache
        mCollections.put(aCollectionName, sCol);

        // Later getCollection calls for this name return this same cached instance without a
        // repository lookup.
        return sCol;
    }

    @Override
    public TelvirelCollection createCollection(String aCollectionName, TelvirelDocument aOptionDefJson) {
        checkClosed();
        if (TelvirelLog.isLoggingEnabled()) {
            // toJson() runs inside the supplier, so the options are serialized only when fine
            // logging is enabled.
            mLogger.fine(() -> "Creating collection '" + aCollectionName + "' with options: " + aOptionDefJson.toJson());
        }
        // The collection name is validated even when "tableName" supplies a different base for the
        // physical table.
        TelvirelIdentifierHelper.validateIdentifier(aCollectionName);

        // 1. Extract and Parse Options
        // Define defaults
        JsonColumnType sJsonColumnType = JsonColumnType.JSON;
        // Defaults apply field by field; for example, options {"shared": true} alone give _ID
        // VARCHAR(40), JSON, UUID and table "SHARED_<name>".
        String sKeyFieldName = DEFAULT_KEYCOLUMN_NAME;
        KeyColumnType sKeyColumnType = KeyColumnType.VARCHAR;
        // Stays null when keyColumnInfo is present without "size"; the else branch below sets 40
        // only when keyColumnInfo is absent.
        Integer sKeyFieldSize = null;
        KeyGenerationType sKeyGenerationType = KeyGenerationType.UUID;
        // "tableName" changes only the physical table base; the collection is still registered and
        // cached under aCollectionName.
        String sLogicalTableName = aCollectionName;
        boolean sIsShared = false; // Default to false

        // Document getters cast stored values, so a wrong JSON type, such as "shared":"yes",
        // raises ClassCastException, caught below as a schema error.
        try {
            // Parse shared
            if (aOptionDefJson.containsKey("shared")) {
                sIsShared = aOptionDefJson.getBoolean("shared");
            }

            if (aOptionDefJson.containsKey("tableName")) {
                // The tableName value is validated like a collection name because it is placed
                // into DDL.
                sLogicalTableName = aOptionDefJson.getString("tableName");
                TelvirelIdentifierHelper.validateIdentifier(sLogicalTableName);
            }

            if (aOptionDefJson.containsKey("jsonColumnType")) {
                String sJsonColumnTypeString = aOptionDefJson.getString("jsonColumnType");
                try {
                    // An unknown type string becomes a schema exception naming the bad value, with
                    // the parse error as its cause.
                    sJsonColumnType = JsonColumnType.fromString(sJsonColumnTypeString);
                } catch (IllegalArgumentException sEx) {
                    throw new TelvirelSchemaException(
                        String.format(ErrorMessages.INVALID_JSON_TYPE, sJsonColumnTypeString), sEx);
                }
            }

            // The three fields name, type and generationType must come together; a partial
            // keyColumnInfo is rejected.
            if (aOptionDefJson.containsKey("keyColumnInfo")) {
                // Casting to Document means a non-object value raises ClassCastException, reported
                // through the INVALID_JSON_STRUCTURE path.
                Document sKeyColumnInfo = aOptionDefJson.get("keyColumnInfo", Document.class);

                if (!sKeyColumnInfo.containsKey("name") ||
                        !sKeyColumnInfo.containsKey("type") ||
                        !sKeyColumnInfo.containsKey("generationType")) {
                    throw new TelvirelSchemaException(ErrorMessages.KEY_COLUMN_INFO_REQUIRED);
                }

                sKeyFieldName = sKeyColumnInfo.getString("name");
                // A custom key column name is validated because it is inserted unquoted into
                // CREATE TABLE.
                TelvirelIdentifierHelper.validateIdentifier(sKeyFieldName);

                String sKeyColumnTypeName = sKeyColumnInfo.getString("type");
                try {
                    // The original IllegalArgumentException is not attached here, unlike the JSON
                    // column type case.
                    sKeyColumnType = KeyColumnType.fromString(sKeyColumnTypeName);
                } catch (IllegalArgumentException sEx) {
                    throw new TelvirelSchemaException(
                        String.format(ErrorMessages.INVALID_KEY_TYPE_NAME, sKeyColumnTypeName));
                }

                // Parse key generation type
                String sGenTypeString = sKeyColumnInfo.getString("generationType");
                try {
                    sKeyGenerationType = KeyGenerationType.fromString(sGenTypeString);
                } catch (IllegalArgumentException sEx) {
                    throw new TelvirelSchemaException(
                        String.format(ErrorMessages.INVALID_KEY_GENERATION_TYPE, sGenTypeString));
                }

                // Parse key size (optional)
                if (sKeyColumnInfo.containsKey("size")) {
                    // getInteger returns the boxed value, so an explicit size of any integer is
                    // passed on for validateSize to judge.
                    sKeyFieldSize = sKeyColumnInfo.getInteger("size");
                }
            } else {
                // Use default key column size if not specified
                sKeyFieldSize = DEFAULT_KEY_FIELD_SIZE;
            }
        } catch (ClassCastException sEx) {
            // Catches cast failures from every getter above, so any mistyped option gives the same
            // structured error.
            throw new TelvirelSchemaException(
                String.format(ErrorMessages.INVALID_JSON_STRUCTURE, sEx.getMessage()), sEx);
        }

        // 2. Validate key size
        sKeyColumnType.validateSize(sKeyFieldSize, mLogger);

        // Validate key type and size compatibility with UUID generation
        if (sKeyGenerationType == KeyGenerationType.UUID) {
            // validateSize has already run for every key type just above; this extra check applies
            // only to UUID generation, whose generated values must fit the key column.
            sKeyColumnType.validateForUuidKey(sKeyFieldSize);
        }

        // The type string is used both in CREATE TABLE and in isDefaultMetadata's exact comparison
        // with "VARCHAR(40)".
        String sFinalKeyType = sKeyColumnType.buildTypeString(sKeyFieldSize);

        // Java type that the collection uses for key values, taken from the key column type.
        Class<?> sKeyType = sKeyColumnType.getJavaType();

        // 3. Create and register collection
        String sPhysicalTableName = buildPhysicalTableName(sLogicalTableName, sIsShared);
        // For shared collections mUserId still goes into the metadata; the "SHARED" repository key
        // is chosen later in save.
        CollectionMetaData sMeta = new CollectionMetaData(
            aCollectionName,
            sPhysicalTableName,
            sKeyFieldName,
            sFinalKeyType,
            sKeyType,
            sJsonColumnType,
            sKeyGenerationType,
            mUserId,
            sIsShared
        );

        // As in the default overload, a duplicate registration throws before anything is cached.
        TelvirelCollection sCol = createCollectionInternal(aCollectionName, sMeta);

        // Add newly created collection to cache
        mCollections.put(aCollectionName, sCol);

        return sCol;
    }

    @Override
    public TelvirelCollection createCollection(String aCollectionName, CollectionOptionsBuilder aOptionsBuilder) {
        // The builder's document goes through the same parsing and validation as a hand-written
        // options document.
        return createCollection(aCollectionName, aOptionsBuilder.build());
    }

    /**
     * Check if database is closed and throw exception if so.
     */
    private void checkClosed() {
        // Guards every public entry that calls it; after close() these throw rather than touching
        // a closed connection.
        if (mClosed) {
            throw new TelvirelConnectionException(ErrorMessages.DATABASE_CLOSED);
        }
    }

    /**
     * Create or map the table for the given collection metadata (internal implementation)
     */
    private TelvirelCollectionImpl createCollectionInternal(String aCollectionName, CollectionMetaData aMetaInfo) {
        // Checked again because both createCollection overloads reach here after parsing.
        checkClosed();

        try {
            // A new validator is built per call on the shared connection.
            TableSchemaValidator sValidator = new TableSchemaValidator(mConn);

            // Check if table exists
            if (sValidator.tableExists(aMetaInfo.tableName())) {
                // An existing table is never recreated; it is either rejected as already
                // registered or validated and mapped.
                handleExistingTable(aCollectionName, aMetaInfo, sValidator);
            } else {
                createNewTableForCollection(aCollectionName, aMetaInfo);
            }

        } catch (SQLException sEx) {
            // Only SQLExceptions not already converted inside the two branches arrive here, such
            // as one from tableExists or schema validation.
            throw new TelvirelSchemaException(
                String.format(ErrorMessages.FAILED_TO_CREATE_COLLECTION, aCollectionName, sEx.getMessage()), sEx);
        }

        // The caller puts the returned object into the cache.
        return new TelvirelCollectionImpl(this, aMetaInfo);
    }

    /**
     * Handle case where table already exists - validate and register.
     */
    private void handleExistingTable(String aCollectionName, CollectionMetaData aMetaInfo,
            TableSchemaValidator aValidator) throws SQLException {
        // The physical name, possibly prefixed; aCollectionName remains the registry key.
        String sTableName = aMetaInfo.tableName();

        if (TelvirelLog.isLoggingEnabled()) {
            mLogger.fine(() -> "Table '" + sTableName + "' already exists. Checking if already registered as collection...");
        }

        // Check if table is already registered as a collection for this userId, or as a shared one
        CollectionMetaData sExistingMeta = mMetadataRepository.findByName(
            aMetaInfo.isShared() ? "SHARED" : mUserId, aCollectionName);
        // Only registrations under the key this one would be saved with (mUserId, or "SHARED")
        // are checked. A table that exists but is unregistered falls through to schema validation
        // and is mapped rather than created.
        if (sExistingMeta != null) {
            // Re-creating a registered collection fails rather than returning the existing one, so
            // callers wanting either use getCollection.
            throw new TelvirelSchemaException(
                String.format(ErrorMessages.COLLECTION_ALREADY_EXISTS, aCollectionName));
        }

        // Mapping proceeds only if the chosen validation returns without throwing;
        // isDefaultMetadata decides which schema the table is checked against.
        if (TelvirelLog.isLoggingEnabled()) {
            mLogger.fine(() -> "Table '" + sTableName + "' not registered. Validating schema for mapping...");
        }

        // Detect table type and validate schema
        if (isDefaultMetadata(aMetaInfo)) {
            // Default table: validate default collection schema
            aValidator.validateDefaultSchema(sTableName);
            if (TelvirelLog.isLoggingEnabled()) {
                mLogger.fine(() -> "Table '" + sTableName + "' matches default schema. Mapping as collection...");
            }
        } else {
            // Custom table: validate against custom metadata
            aValidator.validateCustomSchema(sTableName, aMetaInfo);
            if (TelvirelLog.isLoggingEnabled()) {
                mLogger.fine(() -> "Table '" + sTableName + "' matches custom schema. Mapping as collection...");
            }
        }

        // Register as collection - save metadata
        try {
            if (TelvirelLog.isLoggingEnabled()) {
                mLogger.fine(() -> "Saving collection metadata for '" + aCollectionName + "' with userId='" + mUserId + "' (MAP mode)");
            }

            // Determine metadata owner and shared flag
            boolean sIsShared = aMetaInfo.isShared();
            // Same owner key as the duplicate lookup above, so a second create under that key is
            // caught there.
            String sUserId = sIsShared ? "SHARED" : mUserId;

            // "MAP" marks a table adopted rather than created by this class; mUserId is passed
            // separately, so shared registrations still record their creator.
            mMetadataRepository.save(sUserId, aCollectionName, aMetaInfo, "MAP", mUserId, sIsShared);
            // Committing makes the registration durable at once, and it also commits anything else
            // pending on the connection, including work inside a manual transaction.
            mConn.commit();
        } catch (SQLException sEx) {
            // The table existed before and is left untouched when saving fails.
            throw new TelvirelSchemaException(
                String.format(ErrorMessages.FAILED_TO_SAVE_METADATA, aCollectionName, sEx.getMessage()), sEx);
        }
    }

    /**
     * Create new table and register collection.
     */
    private void createNewTableForCollection(String aCollectionName, CollectionMetaData aMetaInfo) throws SQLException {
        // Build CREATE TABLE query with system columns
        String sTableName = mQuoteStr + aMetaInfo.tableName() + mQuoteStr;
        // Example for default metadata, collection "orders" and quote string \": CREATE TABLE
        // "orders"(_ID VARCHAR(40) PRIMARY KEY, CREATED DATE DEFAULT SYSDATE, …, DOCUMENT <JSON db
        // type>). Only the table name is quoted.
        String sCreateQuery = "CREATE TABLE " + sTableName + "(" +
            aMetaInfo.keyColumnName() + " " + aMetaInfo.keyTypeName() + " PRIMARY KEY, " +
            "CREATED DATE DEFAULT SYSDATE, " +
            "CREATED_BY VARCHAR(100), " +
            "LAST_MODIFIED DATE DEFAULT SYSDATE, " +
            "LAST_MODIFIED_BY VARCHAR(100), " +
            "DOCUMENT " + aMetaInfo.jsonColumnType().getDbType() + ")";

        // The statement may be missing if it was never created on this path, so it is created on
        // demand before the DDL.
        ensureStmt();

        // Step 1: Create table
        try {
            if (TelvirelLog.isLoggingEnabled()) {
                mLogger.fine(() -> "Creating table: " + sCreateQuery);
            }
            mStmt.executeUpdate(sCreateQuery);
        } catch (SQLException sCreateEx) {
            // Nothing has been saved yet, so a failed CREATE needs no cleanup.
            throw new TelvirelSchemaException(
                String.format(ErrorMessages.FAILED_TO_CREATE_TABLE, aCollectionName, sCreateEx.getMessage()), sCreateEx);
        }

        // Step 2: Save metadata
        try {
            if (TelvirelLog.isLoggingEnabled()) {
                mLogger.fine(() -> "Saving collection metadata for '" + aCollectionName + "' with userId='" + mUserId + "' (NEW mode)");
            }

            // Determine metadata owner and shared flag
            boolean sIsShared = aMetaInfo.isShared();
            // Shared collections are registered under "SHARED" so every user's getCollection can
            // find them through findSharedCollection.
            String sUserId = sIsShared ? "SHARED" : mUserId;

            // "NEW" marks a table that this class created, as opposed to "MAP" for adopted ones.
            mMetadataRepository.save(sUserId, aCollectionName, aMetaInfo, "NEW", mUserId, sIsShared);
            mConn.commit();
        } catch (SQLException sMetadataEx) {
            // Step 3: If metadata fails, rollback and drop table
            try {
                // The rollback discards the partial metadata write; the DROP that follows removes
                // the table from step 1, so afterwards neither the table nor its registration
                // remains.
                mConn.rollback();
                String sDropQuery = "DROP TABLE " + sTableName;
                if (TelvirelLog.isLoggingEnabled()) {
                    mLogger.warning(() -> "Metadata insert failed. Dropping table to maintain consistency: " + sDropQuery);
                }
                mStmt.executeUpdate(sDropQuery);
            } catch (SQLException sCleanupEx) {
                // Cleanup failed - log error but throw original metadata exception
                if (TelvirelLog.isLoggingEnabled()) {
                    mLogger.severe(() -> "Failed to drop table after metadata insert failure. " +
                        "Manual cleanup required for table: " + sTableName);
                }
                // A cleanup failure is only attached as suppressed; the caller still gets the
                // metadata error, and the table may remain.
                sMetadataEx.addSuppressed(sCleanupEx);
            }
            throw new TelvirelSchemaException(
                String.format(ErrorMessages.FAILED_TO_SAVE_METADATA_SHORT, aCollectionName, sMetadataEx.getMessage()), sMetadataEx);
        }
    }

    /**
     * Build physical table name with user prefix for multi-tenancy isolation.
     * Single-user mode (mUserId = mUser): table name is unchanged.
     * Multi-user mode (mUserId != mUser): table name is mUserId + "_" + logicalName.
     */
    private String buildPhysicalTableName(String aCollectionName, boolean aIsShared) {
        // Shared takes precedence over user mode; for example "orders" gives "SHARED_orders" when
        // shared, "u7_orders" for mUserId "u7" with mUser "APP", and "orders" when the two are
        // equal.
        if (aIsShared) {
            // Shared Collection mode: Prefix with SHARED_
            return "SHARED_" + aCollectionName;
        } else if (mUserId.equals(mUser)) {
            // Single-user mode (default): table name unchanged
            return aCollectionName;
        } else {
            // Multi-user mode: ownerUserId_collectionName for isolation
            return mUserId + "_" + aCollectionName;
        }
    }

    /**
     * The shared flag and table name are not considered; only the key name, key type string, JSON
     * column type and generation type decide.
     */
    private boolean isDefaultMetadata(CollectionMetaData aMetaInfo) {
        // A custom options call that ends up with the same four values is validated as a default
        // table.
        return aMetaInfo.keyColumnName().equals(DEFAULT_KEYCOLUMN_NAME) &&
               aMetaInfo.keyTypeName().equals(DEFAULT_KEYCOLUMN_TYPE) &&
               aMetaInfo.jsonColumnType() == JsonColumnType.JSON &&
               aMetaInfo.keyGenerationType() == KeyGenerationType.UUID;
    }

    @Override
    public TelvirelCollection getCollection(String aCollectionName) {
        checkClosed();

        // Check cache first (avoids metadata repository lookup)
        TelvirelCollection sCachedCol = mCollections.get(aCollectionName);
        // The cache is keyed by bare name and is checked before any ownership lookup, so any entry
        // stored under that name is returned.
        if (sCachedCol != null) {
            if (TelvirelLog.isLoggingEnabled()) {
                mLogger.fine(() -> "Collection '" + aCollectionName + "' cache hit.");
            }
            return sCachedCol;
        }

        if (TelvirelLog.isLoggingEnabled()) {
            mLogger.fine(() -> "Collection '" + aCollectionName + "' cache miss. Looking up in metadata repository...");
        }

        // Fallback: lookup in metadata repository
        CollectionMetaData sMetaInfo = mMetadataRepository.findByName(mUserId, aCollectionName);

        // If not found with current userId, check for shared collection
        if (sMetaInfo == null) {
            // The user's own registration wins over a shared collection with the same name.
            sMetaInfo = mMetadataRepository.findSharedCollection(aCollectionName);
        }

        if (sMetaInfo == null) {
            // Unlike getCollectionCrossUser, a missing collection is an exception here, not null.
            throw new TelvirelSchemaException(
                String.format(ErrorMessages.COLLECTION_NOT_FOUND, aCollectionName));
        }
        if (TelvirelLog.isLoggingEnabled()) {
            // An effectively final copy is needed because sMetaInfo is reassigned above and the
            // lambda must capture it.
            CollectionMetaData sFinalMeta = sMetaInfo;
            mLogger.fine(() -> "Collection '" + aCollectionName + "' found (shared=" + sFinalMeta.isShared() + ").");
        }
        TelvirelCollection sCol = new TelvirelCollectionImpl(this, sMetaInfo);
        // Later calls for this name hit the cache and skip both repository lookups.
        mCollections.put(aCollectionName, sCol);
        return sCol;
    }

    @Override
    public TelvirelCollection getCollectionCrossUser(String aOwnerUserId, String aCollectionName) {
        checkClosed();
        // Cache key includes userId to isolate different users' collections
        String sCacheKey = aOwnerUserId + "." + aCollectionName;
        // For example owner "u7" and "orders" give key "u7.orders", which cannot clash with a
        // bare-name entry unless a collection name contains that dot form.
        TelvirelCollection sCachedCol = mCollections.get(sCacheKey);
        if (sCachedCol != null) {
            return sCachedCol;
        }

        CollectionMetaData sMetaInfo = mMetadataRepository.findByName(aOwnerUserId, aCollectionName);
        if (sMetaInfo == null) {
            // Returns null instead of throwing, so callers must check the result.
            return null;
        }
        if (sMetaInfo.isShared()) {
            // A registration with the shared flag set, such as when aOwnerUserId is "SHARED", is
            // refused; shared collections are reached through getCollection.
            throw new TelvirelSchemaException(ErrorMessages.CANNOT_ACCESS_SHARED_VIA_CROSS);
        }
        TelvirelCollection sCol = new TelvirelCollectionImpl(this, sMetaInfo);
        // Cached under the composite key, so close() releases these entries too.
        mCollections.put(sCacheKey, sCol);
        return sCol;
    }

    @Override
    public List<TelvirelCollection> listCollections() {
        // Returns the user's own collections first, then shared ones, reusing cached instances.
        checkClosed();

        List<TelvirelCollection> sCollections = new ArrayList<>();

        // Get regular collections for current userId
        List<CollectionMetaData> sStoredMetaDataList = mMetadataRepository.findAll(mUserId);

        if (TelvirelLog.isLoggingEnabled()) {
            mLogger.fine(() -> "Retrieved " + sStoredMetaDataList.size() + " collections from metadata repository for userId='" + mUserId + "'");
        }

        // Create TelvirelCollection objects from metadata and cache them
        for (CollectionMetaData sMetaInfo : sStoredMetaDataList) {
            String sCollectionName = sMetaInfo.collectionName();
            // The per-entry try means one failing entry is logged and skipped while the rest are
            // still returned.
            try {
                // Check cache first
                TelvirelCollection sCol = mCollections.get(sCollectionName);
                // A cached instance is reused, so callers get the same object that getCollection
                // returns for that name.
                if (sCol == null) {
                    sCol = new TelvirelCollectionImpl(this, sMetaInfo);
                    mCollections.put(sCollectionName, sCol);
                }
                sCollections.add(sCol);
            } catch (Exception sEx) {
                // Skip collections that can't be loaded
                if (TelvirelLog.isLoggingEnabled()) {
                    mLogger.warning(() -> "Error creating collection for '" + sCollectionName + "': " + sEx.getMessage());
                }
            }
        }

        // Get shared collections
        List<CollectionMetaData> sSharedMetaDataList = mMetadataRepository.findAllShared();
        if (TelvirelLog.isLoggingEnabled()) {
            mLogger.fine(() -> "Retrieved " + sSharedMetaDataList.size() + " shared collections from metadata repository");
        }

        // Shared collections are appended after the user's own and cached by bare name in the same
        // way.
        for (CollectionMetaData sMetaInfo : sSharedMetaDataList) {
            String sCollectionName = sMetaInfo.collectionName();
            try {
                // Check cache first
                TelvirelCollection sCol = mCollections.get(sCollectionName);
                if (sCol == null) {
                    sCol = new TelvirelCollectionImpl(this, sMetaInfo);
                    mCollections.put(sCollectionName, sCol);
                }
                sCollections.add(sCol);
            } catch (Exception sEx) {
                if (TelvirelLog.isLoggingEnabled()) {
                    mLogger.warning(() -> "Error creating shared collection for '" + sCollectionName + "': " + sEx.getMessage());
                }
            }
        }

        // Order: the user's registrations in repository order, then the shared ones.
        return sCollections;
    }

    /**
     * Does nothing when a statement already exists; otherwise it creates one and fails clearly if
     * the connection is null or closed.
     */
    private void ensureStmt() {
        if (mStmt == null) {
            try {
                if (mConn == null || mConn.isClosed()) {
                    throw new TelvirelConnectionException(ErrorMessages.CONNECTION_ALREADY_CLOSED);
                }
                mStmt = mConn.createStatement();
            } catch (SQLException sEx) {
                // The SQLException from createStatement or isClosed is kept as the cause.
                throw new TelvirelConnectionException(
                    ErrorMessages.FAILED_TO_CREATE_STATEMENT, sEx);
            }
        }
    }

    @Override
    public void close() {
        // Repeat calls are no-ops, so close() can be called more than once.
        if (mClosed) {
            return;
        }

        // Each cached collection, including cross-user entries, releases its resources before the
        // cache is cleared.
        for (TelvirelCollection sCol : mCollections.values()) {
            sCol.closeResources();
        }

        mCollections.clear();

        // A statement close failure is only logged so the connection is still handled.
        if (mStmt != null) {
            try {
                mStmt.close();
            } catch (SQLException sEx) {
                if (TelvirelLog.isLoggingEnabled()) {
                    mLogger.warning(() -> "Failed to close statement");
                }
            }
        }

        // With no connection the object is still marked closed so later calls fail through
        // checkClosed.
        if (mConn == null) {
            mClosed = true;
            return;
        }

        // A caller's connection is not closed while a Spring transaction is active; one this class
        // opened is always closed.
        if (!mOwnsConnection && SpringTransactionUtils.isSpringTransactionActive()) {
            // A caller's connection is left open for the active Spring transaction; mClosed is
            // still set below, so this object refuses further use.
            if (TelvirelLog.isLoggingEnabled()) {
                mLogger.fine(() -> "Spring transaction active, connection close deferred");
            }
        } else {
            try {
                // Reached for owned connections, and for caller connections outside a Spring
                // transaction.
                mConn.close();
                if (TelvirelLog.isLoggingEnabled()) {
                    mLogger.fine(() -> "Connection closed successfully");
                }
            } catch (SQLException sEx) {
                if (TelvirelLog.isLoggingEnabled()) {
                    mLogger.warning(() -> "Failed to close connection");
                }
            }
        }

        // Set in every path after cleanup, so a failed close is not retried.
        mClosed = true;
    }

    /**
     * Check if a manual transaction is currently active.
     * 
     * @return true if startTransaction() was called without endTransaction() or abortTransaction()
     */
    @Override
    public boolean isTransactionActive() {
        // Reflects only the flag; the connection has auto-commit off at all times regardless.
        return mTransactionActive;
    }

    @Override
    public void dropCollection(String aName) {
        // Drops the table first, then the registration, then the cache entry, so the cache changes
        // only when both succeed.
        checkClosed();

        // Find metadata using current userId
        CollectionMetaData sMetaInfo = mMetadataRepository.findByName(mUserId, aName);

        // If not found with specific userId, check if it's a shared collection
        String sMetadataUserId = mUserId;
        // Lookup order matches getCollection: the user's own registration first, then shared, and
        // sMetadataUserId records which key the delete must use.
        if (sMetaInfo == null) {
            // Check if shared collection
            sMetaInfo = mMetadataRepository.findSharedCollection(aName);
            if (sMetaInfo == null) {
                throw new TelvirelSchemaException(
                    String.format(ErrorMessages.COLLECTION_NOT_EXIST_SHORT, aName));
            }
            sMetadataUserId = "SHARED";
        }

        // An effectively final copy for the logging lambda.
        String sFinalMetadataUserId = sMetadataUserId;
        String sTableName = sMetaInfo.tableName();
        // Quoted the same way as in CREATE TABLE, so the exact stored physical name is matched.
        String sQuery = "DROP TABLE " + mQuoteStr + sTableName + mQuoteStr;

        ensureStmt();

        // Step 1: Drop table
        try {
            if (TelvirelLog.isLoggingEnabled()) {
                mLogger.fine(() -> "Dropping table: " + sQuery);
            }
            // If the DROP fails, the outer catch reports it and the registration and cache are
            // left as they were.
            mStmt.executeUpdate(sQuery);

            // Step 2: Delete metadata
            try {
                if (TelvirelLog.isLoggingEnabled()) {
                    mLogger.fine(() -> "Deleting collection metadata for '" + aName + "' with userId='" + sFinalMetadataUserId + "'");
                }
                mMetadataRepository.delete(sFinalMetadataUserId, aName);
                // Committing here also commits any other pending work on the connection.
                mConn.commit();
            } catch (SQLException sMetadataEx) {
                // Step 3: If metadata delete fails, rollback and log inconsistent state
                try {
                    // The rollback reverts the attempted metadata delete; the table is already
                    // gone, so the registration then points to a missing table.
                    mConn.rollback();
                } catch (SQLException sRollbackEx) {
                    sMetadataEx.addSuppressed(sRollbackEx);
                }
                if (TelvirelLog.isLoggingEnabled()) {
                    mLogger.severe(() -> "Table was dropped but metadata delete failed. " +
                        "Inconsistent state: metadata exists but table does not. " +
                        "Manual cleanup required for collection: " + aName);
                }
                // A TelvirelSchemaException is not an SQLException, so this passes through the
                // outer catch unchanged.
                throw new TelvirelSchemaException(
                    String.format(ErrorMessages.FAILED_TO_DELETE_METADATA, aName), sMetadataEx);
            }
        } catch (SQLException sDropEx) {
            throw new TelvirelSchemaException(
                String.format(ErrorMessages.FAILED_TO_DROP_TABLE, aName, sDropEx.getMessage()), sDropEx);
        }

        // Cleanup cache after successful drop
        TelvirelCollection sCol = mCollections.remove(aName);
        // Removed by bare name and its resources released only after both the drop and the delete
        // have committed.
        if (sCol != null) {
            sCol.closeResources();
        }

        if (TelvirelLog.isLoggingEnabled()) {
            mLogger.fine(() -> "Collection '" + aName + "' dropped and removed from cache.");
        }
    }

    @Override
    public void unregisterCollection(TelvirelCollection aCol) {
        // Removes only the cache entry under the collection's name; it neither closes resources
        // nor checks the closed state.
        mCollections.remove(aCol.getName());
    }

    @Override
    public void startTransaction() {
        // Only sets the flag: auto-commit is already off, and createCollection and dropCollection
        // still commit on their own.
        checkClosed();
        if (TelvirelLog.isLoggingEnabled()) {
            mLogger.fine(() -> "Starting manual transaction...");
        }
        mTransactionActive = true;
    }

    @Override
    public void abortTransaction() {
        checkClosed();
        try {
            if (TelvirelLog.isLoggingEnabled()) {
                mLogger.fine(() -> "Aborting manual transaction (rollback)...");
            }
            // Rolls back everything uncommitted on the shared connection, not only work done since
            // startTransaction.
            mConn.rollback();
        } catch (SQLException sEx) {
            throw new TelvirelTransactionException(
                String.format(ErrorMessages.FAILED_TO_ROLLBACK, sEx.getMessage()), sEx);
        } finally {
            // Cleared in finally, so a failed rollback still ends the manual transaction.
            mTransactionActive = false;
        }
    }

    @Override
    public void endTransaction() {
        checkClosed();
        try {
            if (TelvirelLog.isLoggingEnabled()) {
                mLogger.fine(() -> "Ending manual transaction (commit)...");
            }
            // Commits all pending work on the connection, whether or not startTransaction was
            // called.
            mConn.commit();
        } catch (SQLException sEx) {
            throw new TelvirelTransactionException(
                String.format(ErrorMessages.FAILED_TO_COMMIT, sEx.getMessage()), sEx);
        } finally {
            mTransactionActive = false;
        }
    }

    @Override
    public String getCharacterSetName() {
        // May be null if the character-set query returned no row.
        return mCharacterSetName;
    }

    @Override
    public String getQuoteStr() {
        return mQuoteStr;
    }

    @Override
    public List<String> listCollectionNames() {
        // Returns names only, without touching the cache; the user and shared lists are
        // concatenated without removing duplicates.
        checkClosed();

        List<String> sCollectionNames = new ArrayList<>();

        // Get regular collections for current userId only
        List<CollectionMetaData> sStoredMetaDataList = mMetadataRepository.findAll(mUserId);

        if (TelvirelLog.isLoggingEnabled()) {
            mLogger.fine(() -> "Retrieved " + sStoredMetaDataList.size() + " collection names from metadata repository for userId='" + mUserId + "'");
        }

        // Extract collection names from metadata
        for (CollectionMetaData sMetaInfo : sStoredMetaDataList) {
            sCollectionNames.add(sMetaInfo.collectionName());
        }

        // Get shared collections
        List<CollectionMetaData> sSharedMetaDataList = mMetadataRepository.findAllShared();
        if (TelvirelLog.isLoggingEnabled()) {
            mLogger.fine(() -> "Retrieved " + sSharedMetaDataList.size() + " shared collection names from metadata repository");
        }

        // Extract shared collection names from metadata
        for (CollectionMetaData sMetaInfo : sSharedMetaDataList) {
            sCollectionNames.add(sMetaInfo.collectionName());
        }

        return sCollectionNames;
    }

    @Override
    public List<CollectionMetaData> listCollectionMetadata() {
        checkClosed();

        // A single repository query returns both the user's and the shared metadata.
        List<CollectionMetaData> sMetaDataList = mMetadataRepository.findAllWithShared(mUserId);

        if (TelvirelLog.isLoggingEnabled()) {
            mLogger.fine(() -> "Retrieved " + sMetaDataList.size() + " collection metadata (including shared) for userId='" + mUserId + "'");
        }

        return sMetaDataList;
    }

    @Override
    public List<CollectionMetaData> listAllCollectionMetadataForAdmin() {
        checkClosed();

        // Not filtered by mUserId: the repository returns registrations for every user.
        List<CollectionMetaData> sAllMetaDataList = mMetadataRepository.findAllForAdmin();

        if (TelvirelLog.isLoggingEnabled()) {
            mLogger.fine(() -> "Retrieved " + sAllMetaDataList.size() + " collection metadata for admin (all users)");
        }

        return sAllMetaDataList;
    }

    @Override
    public List<CollectionMetaData> listCollectionMetadataByUserId(String aUserId) {
        checkClosed();

        // Queries an arbitrary user id with the same repository call listCollections uses for the
        // current user's own entries.
        List<CollectionMetaData> sMetaDataList = mMetadataRepository.findAll(aUserId);

        if (TelvirelLog.isLoggingEnabled()) {
            mLogger.fine(() -> "Retrieved " + sMetaDataList.size() + " collection metadata for userId='" + aUserId + "'");
        }

        return sMetaDataList;
    }
}
