package com.telvirel.document.util;

import com.telvirel.document.api.domain.CollectionMetaData;
import com.telvirel.document.api.domain.KeyTypeInfo;
import com.telvirel.document.exception.TelvirelSchemaException;
import com.telvirel.document.exception.ErrorMessages;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Helper class for validating table schemas.
 *
 */
public class TableSchemaValidator {

    /**
     * Helper class to store column information.
     */
    private static class ColumnInfo {
        /**
         * Holds names and type names already uppercased by getTableColumns.
         */
        String mName;
        String mTypeName;
        int mDataType;
        int mColumnSize;
        boolean mIsPrimaryKey;

        ColumnInfo(String aName, String aTypeName, int aDataType, int aColumnSize) {
            this.mName = aName;
            this.mTypeName = aTypeName;
            this.mDataType = aDataType;
            this.mColumnSize = aColumnSize;
            this.mIsPrimaryKey = false;
        }
    }

    private final DatabaseMetaData mMeta;
    private final String mUser;

    /**
     * DatabaseMetaData belongs to the connection, so the connection must stay open while this
     * validator is used.
     */
    public TableSchemaValidator(Connection aConn) throws SQLException {
        this.mMeta = aConn.getMetaData();
        // The user is used as the schema for every metadata lookup, and unquoted names are stored
        // uppercase.
        this.mUser = TelvirelIdentifierHelper.normalizeUserName(mMeta.getUserName());
    }

    /**
     * Checks if a table exists in the database.
     *
     * @param aTableName the table name to check
     * @return true if table exists, false otherwise
     * @throws SQLException if a database access error occurs
     */
    public boolean tableExists(String aTableName) throws SQLException {
        // Only objects of type TABLE count, so a view with this name gives false.
        try (ResultSet sRs = mMeta.getTables(null, mUser, aTableName, new String[]{"TABLE"})) {
            return sRs.next();
        }
    }

    /**
     * Validates that a table has the default schema.
     *
     * @param aTableName the table name to validate
     * @throws TelvirelSchemaException if the table doesn't exist or doesn't match default schema
     */
    public void validateDefaultSchema(String aTableName) {
        try {
            // A missing table gives an empty map, so the first failure reported is the missing _ID
            // column.
            Map<String, ColumnInfo> sColumns = getTableColumns(aTableName);
            // Checks below run in a fixed order and stop at the first mismatch; extra columns are
            // allowed.
            Set<String> sPrimaryKeys = getPrimaryKeys(aTableName);

            // Validate _ID column
            validateColumn(sColumns, "_ID", "VARCHAR", 40, sPrimaryKeys, aTableName);
            
            // Validate CREATED column
            validateDateColumn(sColumns, "CREATED", aTableName);

            // Validate CREATED_BY column
            validateVarcharColumn(sColumns, "CREATED_BY", 100, aTableName);

            // Validate LAST_MODIFIED column
            validateDateColumn(sColumns, "LAST_MODIFIED", aTableName);

            // Validate LAST_MODIFIED_BY column
            validateVarcharColumn(sColumns, "LAST_MODIFIED_BY", 100, aTableName);

            // Validate DOCUMENT column
            validateJsonColumn(sColumns, "DOCUMENT", aTableName);

        } catch (SQLException e) {
            // The table name and driver message go into the error, and the SQLException is kept as
            // the cause.
            throw new TelvirelSchemaException(String.format(ErrorMessages.TABLE_VALIDATION_FAILED, aTableName, e.getMessage()), e);
        }
    }

    /**
     * Validates that a table has the correct schema for custom key mode.
     *
     * @param aTableName the table name to validate
     * @param aMetadata the collection metadata holding the expected key column and document column types
     * @throws TelvirelSchemaException if the table doesn't exist or doesn't match custom schema
     */
    public void validateCustomSchema(String aTableName, CollectionMetaData aMetadata) {
        try {
            // Same common columns as the default schema; only the key column and DOCUMENT type
            // come from metadata.
            Map<String, ColumnInfo> sColumns = getTableColumns(aTableName);
            Set<String> sPrimaryKeys = getPrimaryKeys(aTableName);

            // Parse key type name to extract type and size
            KeyTypeInfo sKeyTypeInfo = parseKeyTypeName(aMetadata.keyTypeName());
            
            // Validate custom key column
            validateColumn(sColumns, aMetadata.keyColumnName().toUpperCase(),
                          sKeyTypeInfo.type(), sKeyTypeInfo.size(), sPrimaryKeys, aTableName);

            // Validate CREATED column
            validateDateColumn(sColumns, "CREATED", aTableName);

            // Validate CREATED_BY column
            validateVarcharColumn(sColumns, "CREATED_BY", 100, aTableName);

            // Validate LAST_MODIFIED column
            validateDateColumn(sColumns, "LAST_MODIFIED", aTableName);

            // Validate LAST_MODIFIED_BY column
            validateVarcharColumn(sColumns, "LAST_MODIFIED_BY", 100, aTableName);

            // Validate DOCUMENT column
            String sExpectedType = aMetadata.jsonColumnType().getDbType();
            // The expected DOCUMENT type comes from the metadata, unlike the default schema, which
            // requires exactly JSON.
            validateDocumentColumn(sColumns, "DOCUMENT", sExpectedType, aTableName);

        } catch (SQLException e) {
            // The table name and driver message go into the error, and the SQLException is kept as
            // the cause.
            throw new TelvirelSchemaException(String.format(ErrorMessages.TABLE_VALIDATION_FAILED, aTableName, e.getMessage()), e);
        }
    }

    /**
     * Gets all columns of a table as a map.
     *
     * @param aTableName the table name
     * @return map of column name to column info
     * @throws SQLException if a database access error occurs
     */
    private Map<String, ColumnInfo> getTableColumns(String aTableName) throws SQLException {
        Map<String, ColumnInfo> sColumns = new HashMap<>();
        try (ResultSet sRs = mMeta.getColumns(null, mUser, aTableName, null)) {
            while (sRs.next()) {
                // Uppercasing makes lookups case-insensitive; columns that differ only by case map
                // to one key, and the last one wins.
                String sColumnName = sRs.getString("COLUMN_NAME").toUpperCase();
                String sTypeName = sRs.getString("TYPE_NAME").toUpperCase();
                int sDataType = sRs.getInt("DATA_TYPE");
                // For character types COLUMN_SIZE is the declared maximum length, which the size
                // checks compare against.
                int sColumnSize = sRs.getInt("COLUMN_SIZE");
                sColumns.put(sColumnName, new ColumnInfo(sColumnName, sTypeName, sDataType, sColumnSize));
            }
        }
        return sColumns;
    }

    /**
     * Gets all primary key columns of a table.
     *
     * @param aTableName the table name
     * @return set of primary key column names
     * @throws SQLException if a database access error occurs
     */
    private Set<String> getPrimaryKeys(String aTableName) throws SQLException {
        Set<String> sPrimaryKeys = new HashSet<>();
        // With a composite key, every key column is added, and membership alone satisfies
        // validateColumn.
        try (ResultSet sRs = mMeta.getPrimaryKeys(null, mUser, aTableName)) {
            while (sRs.next()) {
                String sColumnName = sRs.getString("COLUMN_NAME").toUpperCase();
                sPrimaryKeys.add(sColumnName);
            }
        }
        return sPrimaryKeys;
    }

    /**
     * Validates a column exists with the specified type, size, and is a primary key.
     *
     * @param aColumns map of columns
     * @param aColumnName expected column name (case-insensitive)
     * @param aExpectedType expected column type name (case-insensitive)
     * @param aExpectedSize expected column size (can be null)
     * @param aPrimaryKeys set of primary key column names
     * @param aTableName table name for error messages
     * @throws TelvirelSchemaException if column doesn't match expectations or is not a primary key
     */
    private void validateColumn(Map<String, ColumnInfo> aColumns, String aColumnName,
                               String aExpectedType, Integer aExpectedSize,
                               Set<String> aPrimaryKeys, String aTableName) {
        String sUpperColumnName = aColumnName.toUpperCase();
        ColumnInfo sColumn = aColumns.get(sUpperColumnName);

        if (sColumn == null) {
            throw new TelvirelSchemaException(String.format(ErrorMessages.COLUMN_MISSING, aTableName, aColumnName));
        }

        // Check type (handle VARCHAR with size)
        String sExpectedTypeUpper = aExpectedType.toUpperCase();
        // A prefix match, so a type name such as "VARCHAR(40)" satisfies an expected "VARCHAR".
        if (!sColumn.mTypeName.startsWith(sExpectedTypeUpper)) {
            throw new TelvirelSchemaException(String.format(ErrorMessages.COLUMN_TYPE_MISMATCH, aTableName, aColumnName, aExpectedType, sColumn.mTypeName));
        }

        // Check size if specified
        if (aExpectedSize != null && sColumn.mColumnSize < aExpectedSize) {
            // Size is a minimum: a 60-character column passes an expected 40, and a null expected
            // size skips this check.
            throw new TelvirelSchemaException(String.format(ErrorMessages.COLUMN_SIZE_MISMATCH, aTableName, aColumnName, aExpectedSize, sColumn.mColumnSize));
        }

        // Check if column is a primary key
        if (!aPrimaryKeys.contains(sUpperColumnName)) {
            // The key column must appear among the table's primary key columns.
            throw new TelvirelSchemaException(String.format(ErrorMessages.KEY_COLUMN_MUST_BE_PRIMARY_KEY, aTableName, aColumnName));
        }
    }

    /**
     * Validates a VARCHAR column exists with at least the minimum size.
     *
     * @param aColumns map of columns
     * @param aColumnName expected column name (case-insensitive)
     * @param aMinSize minimum column size
     * @param aTableName table name for error messages
     * @throws TelvirelSchemaException if column doesn't match expectations
     */
    private void validateVarcharColumn(Map<String, ColumnInfo> aColumns, String aColumnName,
                                      int aMinSize, String aTableName) {
        String sUpperColumnName = aColumnName.toUpperCase();
        ColumnInfo sColumn = aColumns.get(sUpperColumnName);

        if (sColumn == null) {
            throw new TelvirelSchemaException(String.format(ErrorMessages.COLUMN_MISSING_WITH_TYPE_SIZE, aTableName, aColumnName, "VARCHAR", aMinSize));
        }

        // A prefix match, so reported names carrying a length still pass.
        if (!sColumn.mTypeName.startsWith("VARCHAR")) {
            throw new TelvirelSchemaException(String.format(ErrorMessages.COLUMN_TYPE_MISMATCH, aTableName, aColumnName, "VARCHAR", sColumn.mTypeName));
        }

        if (sColumn.mColumnSize < aMinSize) {
            // At least aMinSize, e.g. VARCHAR(200) passes a required 100, while VARCHAR(50) fails.
            throw new TelvirelSchemaException(String.format(ErrorMessages.COLUMN_SIZE_MISMATCH, aTableName, aColumnName, aMinSize, sColumn.mColumnSize));
        }
    }

    /**
     * Validates a DATE column exists.
     *
     * @param aColumns map of columns
     * @param aColumnName expected column name (case-insensitive)
     * @param aTableName table name for error messages
     * @throws TelvirelSchemaException if column doesn't match expectations
     */
    private void validateDateColumn(Map<String, ColumnInfo> aColumns, String aColumnName, String aTableName) {
        String sUpperColumnName = aColumnName.toUpperCase();
        ColumnInfo sColumn = aColumns.get(sUpperColumnName);

        if (sColumn == null) {
            throw new TelvirelSchemaException(String.format(ErrorMessages.COLUMN_MISSING_WITH_TYPE, aTableName, aColumnName, "DATE"));
        }

        // Exact match, so any other date or time type name is rejected.
        if (!sColumn.mTypeName.equals("DATE")) {
            throw new TelvirelSchemaException(String.format(ErrorMessages.COLUMN_TYPE_MISMATCH, aTableName, aColumnName, "DATE", sColumn.mTypeName));
        }
    }

    /**
     * Validates a JSON column exists.
     *
     * @param aColumns map of columns
     * @param aColumnName expected column name (case-insensitive)
     * @param aTableName table name for error messages
     * @throws TelvirelSchemaException if column doesn't match expectations
     */
    private void validateJsonColumn(Map<String, ColumnInfo> aColumns, String aColumnName, String aTableName) {
        String sUpperColumnName = aColumnName.toUpperCase();
        ColumnInfo sColumn = aColumns.get(sUpperColumnName);

        if (sColumn == null) {
            throw new TelvirelSchemaException(String.format(ErrorMessages.COLUMN_MISSING_WITH_TYPE, aTableName, aColumnName, "JSON"));
        }

        // Exact match on "JSON"; a VARCHAR document column fails here.
        if (!sColumn.mTypeName.equals("JSON")) {
            throw new TelvirelSchemaException(String.format(ErrorMessages.COLUMN_TYPE_MISMATCH, aTableName, aColumnName, "JSON", sColumn.mTypeName));
        }
    }

    /**
     * Validates a document column exists with the expected type.
     *
     * @param aColumns map of columns
     * @param aColumnName expected column name (case-insensitive)
     * @param aExpectedType expected column type ("VARCHAR" is matched as a prefix, other types exactly)
     * @param aTableName table name for error messages
     * @throws TelvirelSchemaException if column doesn't match expectations
     */
    private void validateDocumentColumn(Map<String, ColumnInfo> aColumns, String aColumnName,
                                        String aExpectedType, String aTableName) {
        String sUpperColumnName = aColumnName.toUpperCase();
        ColumnInfo sColumn = aColumns.get(sUpperColumnName);

        if (sColumn == null) {
            throw new TelvirelSchemaException(String.format(ErrorMessages.COLUMN_MISSING_WITH_TYPE, aTableName, aColumnName, aExpectedType));
        }

        // For VARCHAR, check if it starts with VARCHAR (could be VARCHAR(n))
        String sNormalizedExpectedType = aExpectedType.toUpperCase();
        String sNormalizedActualType = sColumn.mTypeName;
        
        // Only VARCHAR is prefix-matched; every other expected type needs an exact name.
        if (sNormalizedExpectedType.equals("VARCHAR")) {
            if (!sNormalizedActualType.startsWith("VARCHAR")) {
                throw new TelvirelSchemaException(String.format(ErrorMessages.COLUMN_TYPE_MISMATCH, aTableName, aColumnName, aExpectedType, sColumn.mTypeName));
            }
        } else {
            // Other types must match exactly
            if (!sNormalizedActualType.equals(sNormalizedExpectedType)) {
                throw new TelvirelSchemaException(String.format(ErrorMessages.COLUMN_TYPE_MISMATCH, aTableName, aColumnName, aExpectedType, sColumn.mTypeName));
            }
        }
    }

    /**
     * Parses a key type name string to extract the type and size.
     *
     * @param aKeyTypeName the key type name (e.g., "VARCHAR(100)", "INTEGER")
     * @return KeyTypeInfo containing type and size (size may be null)
     * @throws TelvirelSchemaException if the format is invalid
     */
    private KeyTypeInfo parseKeyTypeName(String aKeyTypeName) {
        // A null or empty type name is rejected before any parsing.
        if (aKeyTypeName == null || aKeyTypeName.isEmpty()) {
            throw new TelvirelSchemaException(ErrorMessages.KEY_TYPE_NAME_REQUIRED);
        }

        // Find the opening parenthesis
        int sParenIndex = aKeyTypeName.indexOf('(');

        // With no parenthesis the whole string is the type, untrimmed, with a null size, e.g.
        // "INTEGER" gives ("INTEGER", null).
        if (sParenIndex == -1) {
            // No size specified, just return the type name
            return new KeyTypeInfo(aKeyTypeName, null);
        }

        // Extract type name (before parenthesis)
        String sType = aKeyTypeName.substring(0, sParenIndex).trim();

        // Extract size (between parentheses)
        String sSizeStr = aKeyTypeName.substring(sParenIndex + 1, aKeyTypeName.length() - 1).trim();

        try {
            // "VARCHAR(100)" gives type "VARCHAR" and size 100; "VARCHAR()" leaves an empty size
            // string and fails here.
            Integer sSize = Integer.parseInt(sSizeStr);
            return new KeyTypeInfo(sType, sSize);
        } catch (NumberFormatException e) {
            // A non-numeric size is reported with the full key type name, and the parse error is
            // kept as the cause.
            throw new TelvirelSchemaException(String.format(ErrorMessages.INVALID_SIZE_IN_KEY_TYPE, aKeyTypeName), e);
        }
    }
}
