package com.telvirel.document.api;

import com.telvirel.document.exception.ErrorMessages;

/**
 * Type of the DOCUMENT column that holds the JSON text of a collection.
 */
public enum JsonColumnType {
    /** Native JSON column */
    JSON("JSON"),
    /** Character column; documents over 32000 bytes are refused */
    VARCHAR("VARCHAR");

    private final String mDbType;

    JsonColumnType(String aDbType) {
        mDbType = aDbType;
    }

    /**
     * Returns the column type used for the DOCUMENT column in CREATE TABLE.
     *
     * @return database column type
     */
    public String getDbType() {
        return mDbType;
    }

    /**
     * Parses a JSON column type name, ignoring case.
     *
     * @param aValue type name ("JSON" or "VARCHAR")
     * @return the matching type
     * @throws IllegalArgumentException if the name is null or unknown
     */
    public static JsonColumnType fromString(String aValue) {
        if (aValue == null) {
            throw new IllegalArgumentException(ErrorMessages.INVALID_JSON_COLUMN_TYPE_NULL);
        }
        for (JsonColumnType sType : values()) {
            if (sType.name().equalsIgnoreCase(aValue.trim())) {
                return sType;
            }
        }
        throw new IllegalArgumentException(String.format(ErrorMessages.INVALID_JSON_COLUMN_TYPE_STRING, aValue));
    }
}
